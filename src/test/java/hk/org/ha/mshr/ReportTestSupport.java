package hk.org.ha.mshr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stub.server.StubServer;
import stub.server.TestServer;

/** What the report, medication and clinical-alert tests share: sign-in, the home tiles, waiting, printing. */
public final class ReportTestSupport {

    private ReportTestSupport() {
    }

    /** Starts the server stand-in and signs in with English texts, as after the app's start. */
    public static StubServer signIn(Context context) throws Exception {
        StubServer server = TestServer.start(context);
        TestServer.logIn(context);
        AppUtils.getInstance(context).saveCloseAppTime();
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "IsActiviatedAndlaunched", true), 2, context);
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "UserPref", "en"), 2, context);
        return server;
    }

    public static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the activity to start a screen of the given class and returns its Intent. */
    public static Intent started(Activity from, Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Leaves the second password that the caller started with Back, and hands its answer back to the caller. */
    public static void backOnTheGate(Activity caller, Intent password) {
        SecondPwdActivity gate = Robolectric.buildActivity(SecondPwdActivity.class, password).setup().get();
        gate.onBackPressed();
        if (!gate.isFinishing()) {
            throw new AssertionError("Back left the second password open");
        }
        shadowOf(caller).receiveResult(password, shadowOf(gate).getResultCode(), shadowOf(gate).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen, not yet started, for running the tasks its tiles run. */
    public static MSHRViewActivity home() {
        return Robolectric.buildActivity(MSHRViewActivity.class).get();
    }

    /** The page count the print adapter reports to the print framework for an A4 page. */
    public static int printedPageCount(PrintDocumentAdapter adapter) {
        final int[] pages = {-1};
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                pages[0] = info.getPageCount();
            }
        }, null);
        return pages[0];
    }

    /** The host's PrintManager, keeping the adapter a screen hands it (there is no printer here). */
    @Implements(PrintManager.class)
    public static class CapturingPrintManager {
        public static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            return null;
        }
    }

    /** Types the password's characters at the stored positions (next2NdPwdPOS, e.g. "2@5@-1") into the sign-in fields. */
    public static void typeRequestedCharacters(Context context, String password) {
        for (String position : ((String) PreferenceStore.getSetting(2, "next2NdPwdPOS", 2, context).getValue()).split("@")) {
            int index = Integer.parseInt(position);
            index = index < 0 ? password.length() + index : index - 1;
            ((android.widget.TextView) MyApplication.keyedMap.get(position)).setText(password.substring(index, index + 1));
        }
    }
}
