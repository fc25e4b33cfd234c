/*
 * Stand-in for MuPDF's tap hit result (the renderer is not available, see MuPDFCore). The screens
 * only receive it in their onHit override and ignore it.
 */
package com.artifex.mupdfdemo;

public class Hit {
}
