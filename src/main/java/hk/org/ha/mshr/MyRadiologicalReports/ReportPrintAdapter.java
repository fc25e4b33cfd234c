/*
 * Feeds the on-screen MuPDF pages to the Android print framework. onLayout stores the print
 * attributes, takes the content width and height from the activity's reader view and reports its
 * child count as the page count. onWrite uses those stored values to build a PrintedPdfDocument:
 * it moves the reader view to each requested page, draws the displayed view onto a scaled canvas,
 * adds a dated footer box and writes the result to the destination. The document field is shared
 * with WriteCancelListener, which closes it on cancellation, and onWrite relies on onLayout having
 * run first.
 */
package hk.org.ha.mshr.MyRadiologicalReports;

import app.drarevel.BaseActivity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.DisplayMetrics;
import android.view.View;

import app.core.LanguageSetting;
import app.core.AppUtils;

import app.config.PreferenceStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

class ReportPrintAdapter extends PrintDocumentAdapter{
    final MyRadiologicalReportDetailActivity activity;
    /**
     * Created fresh in each onWrite; WriteCancelListener sets it to null when a write is
     * cancelled.
     */
    private PrintedPdfDocument document;
    private PrintAttributes printAttributes;
    /**
     * Set by onLayout from the reader view's child count and used as the loop bound in onWrite.
     */
    private int pageCount;
    /**
     * Both start at 0, so the first onLayout always takes the reader view's width and height.
     */
    private int contentWidth;
    private int contentHeight;

    ReportPrintAdapter(MyRadiologicalReportDetailActivity resultactivity){
        super();
        activity = resultactivity;
    }

    static PrintedPdfDocument getDocument(ReportPrintAdapter adapter){
        return adapter.document;
    }

    static void setDocument(ReportPrintAdapter adapter, PrintedPdfDocument pdfDocument){
        adapter.document = pdfDocument;
    }

    /**
     * scale is the one already applied to the canvas. Dividing the canvas size by it gives the page
     * size in the scaled coordinates used for drawing.
     */
    private void drawFooter(Canvas canvas, float scale) {
        // A 595 by 842 canvas at scale 0.5 gives 1190 by 1684 in drawing units, so the box spans y
        // 1624 to 1654 and x 50 to 1140, and English text starts at x 610 on baseline 1644.
        float pageWidth = canvas.getWidth() / scale;
        float pageHeight = canvas.getHeight() / scale;
        Paint paint = new Paint();

        paint.setColor(Color.BLACK);

        // Text size is in scaled canvas units, so its printed size follows the scale.
        paint.setTextSize(18);
        paint.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));

        String language=new LanguageSetting(activity.getApplicationContext()).getLanguage();
        Resources resources = activity.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        final Configuration config = resources.getConfiguration();
        // Sets the app resources' locale and the JVM default locale to match the language setting
        // before the date is formatted, and the change stays in effect after printing. zh uses
        // Locale.TAIWAN as the default and anything else uses Locale.US.
        if (language.equals("zh")) {
            config.locale = new Locale("zh");
            resources.updateConfiguration(config, dm);
            java.util.Locale.setDefault(Locale.TAIWAN);

        }else{

            config.locale = new Locale("en");
            resources.updateConfiguration(config, dm);
            java.util.Locale.setDefault(Locale.US);

        }
        java.util.Date dateTime = new java.util.Date();
        String date=BaseActivity.formatDate(MyRadiologicalReportDetailActivity.contextOf(activity),dateTime,(String) PreferenceStore.getSetting(2, "DateTime_Radi_Full_Format", 4, MyRadiologicalReportDetailActivity.contextOf(activity)).getValue());
        // Each %@ in the PrintedFrommSHR template is replaced by the current date and time.
        String footerText = ((String) PreferenceStore.getSetting(2, "PrintedFrommSHR", 4, MyRadiologicalReportDetailActivity.contextOf(activity)).getValue()).replace("%@", date);
        if(language.equals("zh")){
            // The text's x offset depends on the language: 520 in from the right edge for zh, 580
            // otherwise.
            canvas.drawText(footerText, pageWidth -520 , pageHeight -40, paint);
        }else {
            canvas.drawText(footerText, pageWidth - 580, pageHeight - 40, paint);
        }



        // Draw a box around the footer text
        paint.setStrokeWidth(2);

        canvas.drawLine(50, pageHeight - 60, pageWidth -50, pageHeight -60, paint);// top
        canvas.drawLine(50, pageHeight -60, 50, pageHeight -30, paint);// left
        canvas.drawLine(50, pageHeight -30, pageWidth - 50, pageHeight -30, paint);// bottom
        canvas.drawLine(pageWidth -50, pageHeight -60, pageWidth - 50, pageHeight -30, paint);// right

    }
    /**
     * Ranges are inclusive at both ends: with ranges 0-2 and 5-5, indexes 2 and 5 match while 3
     * does not.
     */
    private boolean isPageInRange(int pageIndex, PageRange[] ranges){
        for(PageRange  page : ranges) {

            if(pageIndex >= page.getStart() && pageIndex <= page.getEnd() ) return true;
        }

        return false;
    }
    @Override
    public void onLayout(final PrintAttributes oldAttributes, final PrintAttributes newAttributes, final CancellationSignal cancellationsignal, final LayoutResultCallback layoutResultCallback, final Bundle bundle){
        // Registered first, so a cancellation during layout reports onLayoutCancelled.
        cancellationsignal.setOnCancelListener(new LayoutCancelListener(this,layoutResultCallback));
        printAttributes=newAttributes;
        // Mils are thousandths of an inch, so mils times dpi over 1000 gives pixels: A4 at 8268
        // mils and 300 dpi is 2480.4, truncated to 2480 before the margins are subtracted.
        float physicalDpi = (float) Math.max(newAttributes.getResolution().getHorizontalDpi(), newAttributes.getResolution().getVerticalDpi());
        float leftMarginDpi=newAttributes.getMinMargins().getLeftMils() * physicalDpi / 1000.0f;
        float rightMarginDpi=newAttributes.getMinMargins().getRightMils() * physicalDpi / 1000.0f;

        float physicalPageWidth=newAttributes.getMediaSize().getWidthMils() * physicalDpi / 1000.0f;
        int pageWidth=(int) physicalPageWidth - (int)leftMarginDpi - (int)rightMarginDpi;
        // When the computed printable width differs from the stored one, contentWidth takes the
        // reader view's on-screen width; contentHeight is refreshed the same way from its height.
        if(contentWidth != pageWidth) {
            contentWidth = MyRadiologicalReportDetailActivity.readerViewOf(activity).getWidth();
        }
        float topMarginDpi=newAttributes.getMinMargins().getTopMils() * physicalDpi / 1000.0f;
        float bottomMarginDpi=newAttributes.getMinMargins().getBottomMils() * physicalDpi / 1000.0f;

        float physicalPageHeight=physicalDpi * newAttributes.getMediaSize().getHeightMils() / 1000.0f;
        int pageHeight=(int) physicalPageHeight - (int)topMarginDpi - (int)bottomMarginDpi;
        if(contentHeight !=pageHeight) {
            contentHeight = MyRadiologicalReportDetailActivity.readerViewOf(activity).getHeight();
            View view=MyRadiologicalReportDetailActivity.readerViewOf(activity).getDisplayedView();
            int b=view.getHeight();
        }

        // The page count is the reader view's current child count, refreshed on each layout.
        pageCount=MyRadiologicalReportDetailActivity.updateChildCountOf(activity);
        if(pageCount>0){
            // The true flag tells the framework the layout changed, so it requests a new write.
            layoutResultCallback.onLayoutFinished(new PrintDocumentInfo.Builder("print_output.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount).build(),true );
            return;
        }else{
            // Zero children, as when the reader view holds no pages yet, fails the layout.
            layoutResultCallback.onLayoutFailed("Page count calculation failed.");
            return;
        }

    }

    @Override
    public void onWrite(final PageRange[] ranges, final ParcelFileDescriptor destination, final CancellationSignal cancellationsignal,final WriteResultCallback writeResultCallback){
        // A new document for each write, built from the attributes stored by onLayout.
        document=new PrintedPdfDocument(MyRadiologicalReportDetailActivity.readerViewOf(activity).getContext(),printAttributes);
        cancellationsignal.setOnCancelListener(new WriteCancelListener(this,writeResultCallback));

        // scale becomes the core page width over the activity's pageWidth, raised to at least 1.0:
        // 2380 over 1190 gives 2.0, while 595 over 1190 gives 0.5 and is raised to 1.0. pageHeight
        // is replaced by the core page height divided by its current value.
        MyRadiologicalReportDetailActivity.setScale(activity, Math.max(MyRadiologicalReportDetailActivity.coreOf(activity).getPageWidth() / MyRadiologicalReportDetailActivity.pageWidthOf(activity), 1.0f));
        MyRadiologicalReportDetailActivity.setPageHeight(activity, MyRadiologicalReportDetailActivity.coreOf(activity).getPageHeight() / MyRadiologicalReportDetailActivity.pageHeightOf(activity));
        // pageScale fits the content into the page's content rectangle on its tighter axis, then
        // multiplies by scale: a 540 by 780 rectangle for 1080 by 1920 content gives min(0.5,
        // 0.406) = 0.406 at scale 1.0.
        float pageScale = Math.min((float)document.getPageContentRect().width()/(float)contentWidth,(float)document.getPageContentRect().height()/(float)contentHeight)*MyRadiologicalReportDetailActivity.scaleOf(activity);
        float widthScale = (float)document.getPageContentRect().width()/(float)contentWidth*MyRadiologicalReportDetailActivity.scaleOf(activity);
        float heightScale = (float)document.getPageContentRect().height()/(float)contentHeight*MyRadiologicalReportDetailActivity.pageHeightOf(activity);
        // Pages outside the requested ranges are skipped but keep their index, so startPage
        // receives the original page number.
        for (int pageNumber=0; pageNumber<pageCount;pageNumber++) {
            if (isPageInRange(pageNumber, ranges)) {
                PdfDocument.Page page = document.startPage(pageNumber);
                // Moving the reader view to this page makes it the displayed view that is drawn
                // next.
                MyRadiologicalReportDetailActivity.readerViewOf(activity).setDisplayedViewIndex(pageNumber);
                View viewToPrint = MyRadiologicalReportDetailActivity.readerViewOf(activity).getDisplayedView();
                Canvas canvas=page.getCanvas();
                // The canvas scale is 97 percent of pageScale, divided by the reader view's
                // getmScale() value.
                float printScale = 0.97f * pageScale;
                canvas.scale(printScale/MyRadiologicalReportDetailActivity.readerViewOf(activity).getmScale(), printScale/MyRadiologicalReportDetailActivity.readerViewOf(activity).getmScale());
                // The offset is 5 percent of the page width, 29.75 on a 595-point page, applied
                // together with a fixed 50 downward in scaled units.
                float xOffset = (float) (page.getInfo().getPageWidth() - page.getInfo().getPageWidth() * 0.95);

                canvas.translate(xOffset, 50);
                viewToPrint.draw(canvas);
                // The footer receives pageScale over getmScale(), without the 0.97 factor applied
                // to the canvas.
                drawFooter(canvas, pageScale/MyRadiologicalReportDetailActivity.readerViewOf(activity).getmScale());
                document.finishPage(page);

            }
        }
        FileOutputStream fos = null;
        try {
            // On IOException the failure is reported and the method returns; the finally block
            // still closes the stream and the document.
            fos = new FileOutputStream(destination.getFileDescriptor());
            document.writeTo(fos);
        } catch (IOException e) {
            writeResultCallback.onWriteFailed(e.toString());AppUtils.logError(e.toString());
            return;
        }finally {
            MyRadiologicalReportDetailActivity.closeStream(fos);
            document.close();
        }
        // Reports exactly the requested ranges as written.
        writeResultCallback.onWriteFinished(ranges);

    }

    @Override
    public void onFinish(){

    }
    @Override
    public void onStart(){

    }

}
