/*
 * Checks the home screen's advert panel and the advert PDF screen. setUp sets the language to
 * English and signs in through ReportTestSupport, which returns a StubServer that tearDown stops.
 * pageData builds the home activity, waits for the advert lists and returns the script handed to
 * the page. The date tests first write their own Advertisement/JSON.txt and store an AdvVersion
 * equal to its VersionNo. One test follows an advert tap to the PDF screen and saves the file;
 * another saves after a failed download.
 */
package hk.org.ha.mshr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.LocalizationCache;

import hk.org.ha.mshr.Advertisement.AdvertisementPdfActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** The advert panel of the home screen and the advert PDF screen against the server stand-in. */
@RunWith(MshrTestRunner.class)
public class AdvertisementTest {
    /**
     * Each test gets a fresh server from signIn in setUp, and tearDown stops it.
     */
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The assertions compare English texts, such as the "Download complete" toast, so the
        // language is fixed before any screen is built.
        LocalizationCache.setLanguage("en");
        server = ReportTestSupport.signIn(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens home, waits for the advert lists and returns them as the script call the page gets. */
    private String pageData(MSHRViewActivity[] home) throws Exception {
        // The caller passes a one-element array so it gets the built activity back as well as the
        // returned script.
        home[0] = Robolectric.buildActivity(MSHRViewActivity.class).setup().get();
        final WebView web = home[0].findViewById(R.id.webview);
        // The page never finishes loading on its own under Robolectric, so each poll fires
        // onPageFinished by hand. Polling stops once the evaluated script no longer starts with
        // two empty lists. For example, getDataFromNative("[]", "[{...}]") ends the wait.
        ReportTestSupport.idleUntil(() -> {
            shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
            return !shadowOf(web).getLastEvaluatedJavascript().startsWith("getDataFromNative(\"[]\", \"[]\"");
        });
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void advertsDownloadShowAndOpenTheirPdf() throws Exception {
        MSHRViewActivity[] home = new MSHRViewActivity[1];
        String script = pageData(home);
        // The downloaded advert set is kept as files/Advertisement/JSON.txt.
        assertTrue(new File(app.getFilesDir(), "Advertisement/JSON.txt").exists());
        assertTrue(script.startsWith("getDataFromNative("));
        assertTrue(script.contains("Seasonal vaccination"));
        assertEquals("file:///android_asset/Advertisement/index.html",
                shadowOf((WebView) home[0].findViewById(R.id.webview)).getLastLoadedUrl());

        WebView web = home[0].findViewById(R.id.webview);
        ((MSHRViewActivity.AdvertisementBridge) shadowOf(web).getJavascriptInterface("Android")).advListClick("0");
        // Home may have started other screens first, so intents are taken from the queue until the
        // one for the PDF screen turns up.
        Intent open = shadowOf(app).getNextStartedActivity();
        while (!AdvertisementPdfActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(app).getNextStartedActivity();
        }
        AdvertisementPdfActivity pdf = Robolectric.buildActivity(AdvertisementPdfActivity.class, open).setup().get();
        final RelativeLayout pages = pdf.findViewById(R.id.MuCardMainRelLayout);
        // The PDF pages are added to the layout asynchronously, so the test waits for a first
        // child before pressing share.
        ReportTestSupport.idleUntil(() -> pages.getChildCount() > 0);

        pdf.findViewById(R.id.my_card_share_btn).performClick();
        // Sharing writes into the public Downloads folder. Exactly one file is expected, named
        // after the advert title followed by an underscore.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("Seasonal vaccination_"));
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyAdvertsWithinTheirDatesShow() throws Exception {
        File folder = new File(app.getFilesDir(), "Advertisement");
        folder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(folder, "JSON.txt"))) {
            writer.write("{\"VersionNo\":\"3\",\"Advertisements\":["
                    + ad("Current", "2020-01-01 00:00", null, "") + ","
                    + ad("Future", "2999-01-01 00:00", null, "") + ","
                    + ad("Expired", "2020-01-01 00:00", "2020-06-30 23:59", "") + ","
                    + ad("BannerNow", "2020-01-01 00:00", null, ",\"BannerEffectiveDtm\":\"2020-01-01 00:00\"") + ","
                    + ad("BannerOver", "2020-01-01 00:00", null,
                            ",\"BannerEffectiveDtm\":\"2020-01-01 00:00\",\"BannerExpiryDtm\":\"2020-02-01 00:00\"") + "]}");
        }
        // Stores an AdvVersion equal to the file's VersionNo of 3, next to the hand-written file.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "AdvVersion", "3"), 4, app);
        String script = pageData(new MSHRViewActivity[1]);
        // The script has the form getDataFromNative("<banners>", "<list>"...). The first
        // quote-comma-space-quote marks the end of the banner argument, and adding 4 skips those
        // four characters. For getDataFromNative("[B]", "[L]"), banners is everything up to and
        // including the opening quote of "[L]", and list starts at [L].
        int listStart = script.indexOf("\", \"") + 4;
        String banners = script.substring(0, listStart);
        String list = script.substring(listStart);
        // BannerNow has a past BannerEffectiveDtm and no banner expiry, so it is a banner.
        // BannerOver's banner expired on 2020-02-01, and Current has no banner dates, so neither
        // is a banner.
        assertTrue(banners.contains("BannerNow"));
        assertFalse(banners.contains("BannerOver") || banners.contains("Current"));
        // The list ignores banner dates: all three adverts that are in effect show. Future starts
        // in 2999 and Expired ended on 2020-06-30, so both stay out.
        assertTrue(list.contains("Current") && list.contains("BannerNow") && list.contains("BannerOver"));
        assertFalse(list.contains("Future") || list.contains("Expired"));
    }

    @Test
    public void advertWithAnUnreadableDateIsLeftOut() throws Exception {
        File folder = new File(app.getFilesDir(), "Advertisement");
        folder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(folder, "JSON.txt"))) {
            writer.write("{\"VersionNo\":\"3\",\"Advertisements\":["
                    + ad("Current", "2020-01-01 00:00", null, "") + ","
                    + ad("Misdated", "1 Jan 2020", null, ",\"BannerEffectiveDtm\":\"1 Jan 2020\"") + "]}");
        }
        // The version matches the file's VersionNo, as in the previous test.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "AdvVersion", "3"), 4, app);
        String script = pageData(new MSHRViewActivity[1]);
        // "1 Jan 2020" does not fit the declared yyyy-MM-dd HH:mm pattern. Only that advert is
        // dropped; the correctly dated one still reaches the page.
        assertTrue(script.contains("Current"));
        assertFalse(script.contains("Misdated"));
    }

    @Test
    public void saveAfterAFailedDownloadSavesNothing() throws Exception {
        // The test expects the download from this URL to fail.
        Intent open = new Intent(app, AdvertisementPdfActivity.class)
                .putExtra("pdfUrl", "https://example.org/missing.pdf").putExtra("pdfTitle", "Missing");
        AdvertisementPdfActivity pdf = Robolectric.buildActivity(AdvertisementPdfActivity.class, open).setup().get();
        // The progress dialog stops being the latest dialog once the download attempt has ended.
        ReportTestSupport.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        pdf.findViewById(R.id.my_card_share_btn).performClick();
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // listFiles gives null when the Downloads folder does not exist, so both null and an empty
        // array count as nothing saved.
        assertTrue(saved == null || saved.length == 0);
    }

    /**
     * Builds one advert JSON object with the same English and Chinese name. A null expiry leaves
     * out ExpiryDtm. The more argument is raw text inserted before the closing brace, so it must
     * begin with a comma. Dates must use the pattern given in DatetimeFormat.
     */
    private static String ad(String name, String effective, String expiry, String more) {
        return "{\"AdvEngName\":\"" + name + "\",\"AdvChiName\":\"" + name + "\",\"Type\":\"L\",\"PathEng\":\"https://example.org/"
                + name + "\",\"PathChi\":\"https://example.org/" + name + "\",\"DatetimeFormat\":\"yyyy-MM-dd HH:mm\",\"EffectiveDtm\":\""
                + effective + "\"" + (expiry == null ? "" : ",\"ExpiryDtm\":\"" + expiry + "\"") + more + "}";
    }
}
