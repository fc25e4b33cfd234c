/*
 * Stand-in for the AsyncTask copy bundled with the MuPDF viewer (not available, see MuPDFCore):
 * the platform AsyncTask under this name, with its THREAD_POOL_EXECUTOR.
 */
package com.artifex.mupdfdemo;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
