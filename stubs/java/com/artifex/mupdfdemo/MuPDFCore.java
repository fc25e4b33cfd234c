/*
 * Stand-in for the MuPDF document core, a native PDF renderer that no package registry serves.
 * It does not render: it checks that the bytes are a PDF, counts its page objects (/Type /Page)
 * and reads the first /MediaBox for the page size, so the screens that show, page through and
 * print a report get the real page count of the document the server sent.
 */
package com.artifex.mupdfdemo;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s+([-0-9.]+)\\s*\\]");

    private final int pageCount;
    private float pageWidth = 595f;
    private float pageHeight = 842f;

    public MuPDFCore(Context context, byte[] buffer, String magic) throws IOException {
        if (buffer == null) {
            throw new IOException("No document");
        }
        String text = new String(buffer, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("Not a PDF document");
        }
        int count = 0;
        Matcher pages = PAGE.matcher(text);
        while (pages.find()) {
            count++;
        }
        pageCount = count;
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            pageWidth = Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1));
            pageHeight = Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2));
        }
    }

    public int countPages() {
        return pageCount;
    }

    public float getPageWidth() {
        return pageWidth;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    /** Frees the document; this stand-in holds no native memory, so there is nothing to free. */
    public void onDestroy() {
    }
}
