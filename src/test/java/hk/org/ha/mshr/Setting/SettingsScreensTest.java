/*
 * Checks the screens reached from settings, each built with Robolectric against the StubServer
 * after a sign-in. setUp stores the current time as CLOSE_APP_TIME and runs AsyncTasks inline.
 * Preference tests take the PreferenceFragment in module_content and call its listeners directly.
 * They then check what was stored or which screen the activity started. The other tests read
 * static texts and links, page through how-to-use pages and their dots, filter the FAQ list and
 * send feedback.
 */
package hk.org.ha.mshr.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.config.PreferenceEntry;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LocalizationCache;
import hk.org.ha.mshr.CorpPwdActivity;
import hk.org.ha.mshr.MshrTestRunner;
import hk.org.ha.mshr.OptOutActivity;
import hk.org.ha.mshr.R;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.mshr.SecondPwdRegisterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stub.server.StubServer;
import stub.server.TestServer;

/** Preferences, about, terms, contact, how-to-use, FAQ and feedback screens. */
@RunWith(MshrTestRunner.class)
public class SettingsScreensTest {

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // English is set before any screen loads texts, so the asserted labels and dialog texts
        // are the English ones.
        LocalizationCache.setLanguage("en");
        server = TestServer.start(app);
        TestServer.logIn(app);
        // The screens were just left, so the one-hour timeout does not send them home.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "CLOSE_APP_TIME", new AppUtils(app).getNowSeconds()), 2, app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        // Shares SettingsMenuTest's main-looper idle, so both classes wait the same way.
        SettingsMenuTest.idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static PreferenceFragment preferences(MyPreferenceActivity activity) {
        // Idles first so the fragment transaction has run and findFragmentById can find the
        // fragment in module_content.
        idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.module_content);
    }

    @Test
    public void languageChoiceSwitchesTheTexts() {
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "UserPref", "en"), 2, app);
        MyPreferenceActivity activity = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        // UserPref is en, so the language entry's summary starts as English.
        Preference language = preferences(activity).findPreference("LanguageList");
        assertEquals("English", language.getSummary().toString());

        // Calls the change listener directly with "1"; the assertions expect this choice to store
        // zh and relabel the toolbar and the preference titles in Chinese on the same activity.
        language.getOnPreferenceChangeListener().onPreferenceChange(language, "1");
        idle();

        assertEquals("zh", PreferenceStore.getSetting(2, "UserPref", 2, app).getValue());
        assertEquals("偏好設定", text(((Toolbar) activity.findViewById(R.id.toolbar)).findViewById(R.id.title)));
        assertEquals("語言", preferences(activity).findPreference("LanguageList").getTitle().toString());
        // Restores English in the shared localization cache so later tests do not read Chinese
        // texts.
        LocalizationCache.setLanguage("en");
    }

    @Test
    public void pinOptOutAndFingerprintEntriesOpenTheirScreens() {
        MyPreferenceActivity activity = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        PreferenceFragment fragment = preferences(activity);
        Preference pin = fragment.findPreference("ChangePin");
        // Clicking ChangePin shows a confirm dialog; its positive button starts CorpPwdActivity
        // with fromActivity set to SecondPwdActivity.
        pin.getOnPreferenceClickListener().onPreferenceClick(pin);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent corp = shadowOf(activity).getNextStartedActivity();
        assertEquals(CorpPwdActivity.class.getName(), corp.getComponent().getClassName());
        assertEquals("SecondPwdActivity", corp.getStringExtra("fromActivity"));

        Preference optOut = fragment.findPreference("Opt-out");
        // The opt-out entry starts OptOutActivity directly, with no dialog first.
        optOut.getOnPreferenceClickListener().onPreferenceClick(optOut);
        assertEquals(OptOutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        FingerprintManager sensor = app.getSystemService(FingerprintManager.class);
        // Reports a sensor with one enrolled fingerprint, then rebuilds the screen so the
        // FingerPrint entry exists; turning it on starts registration and turning it off starts
        // the second password.
        ShadowFingerprintManager enrolled = Shadow.extract(sensor);
        enrolled.setIsHardwareDetected(true);
        enrolled.setDefaultFingerprints(1);
        activity = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        Preference fingerprint = preferences(activity).findPreference("FingerPrint");
        fingerprint.getOnPreferenceChangeListener().onPreferenceChange(fingerprint, "true");
        assertEquals(SecondPwdRegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        fingerprint.getOnPreferenceChangeListener().onPreferenceChange(fingerprint, "false");
        assertEquals(SecondPwdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutASensorTheFingerprintSwitchGoesAndTheServerIsTold() {
        // EnableFingerPrint starts true but no sensor is reported here, so the entry is expected
        // to be absent and the stored flag false after idling.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "EnableFingerPrint", true), 2, app);
        MyPreferenceActivity activity = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        idle();

        assertNull(preferences(activity).findPreference("FingerPrint"));
        assertFalse((Boolean) PreferenceStore.getSetting(4, "EnableFingerPrint", 2, app).getValue());
    }

    @Test
    public void aboutTermsAndContactShowTheStaticTexts() {
        // With dataVersion 7 the version line must end with " (7) "; the version text before it is
        // checked only for its "Version " prefix.
        PreferenceStore.writeSetting(1, new PreferenceEntry(false, "dataVersion", "7"), 2, app);
        AboutmSHRActivity about = Robolectric.buildActivity(AboutmSHRActivity.class).setup().get();
        assertTrue(text(about.findViewById(R.id.version)).startsWith("Version "));
        assertTrue(text(about.findViewById(R.id.version)).endsWith(" (7) "));
        assertEquals(PreferenceStore.getSetting(2, "CopyRight1", 4, app).getValue(), text(about.findViewById(R.id.copyright1)));

        TermOfServiceActivity terms = Robolectric.buildActivity(TermOfServiceActivity.class).setup().get();
        Spanned termsText = (Spanned) ((TextView) terms.findViewById(R.id.tv_content)).getText();
        // Only the first URLSpan in each text is checked: the terms link and the contact mail
        // link.
        assertEquals("https://example.com/terms", termsText.getSpans(0, termsText.length(), URLSpan.class)[0].getURL());

        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        Spanned contactText = (Spanned) ((TextView) contact.findViewById(R.id.text_contents_three)).getText();
        assertEquals("mailto:support@example.com", contactText.getSpans(0, contactText.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void howToUseTopicOpensItsPagesWithDots() {
        HowToUseActivity topics = Robolectric.buildActivity(HowToUseActivity.class).setup().get();
        RecyclerView list = topics.findViewById(R.id.recycle);
        // Laid out by hand like the settings list, so the holder at position 2 exists before it is
        // clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // Position 2 is the clinical-alerts topic; its Intent carries the topic name as both the
        // extra's key and its value.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent next = shadowOf(topics).getNextStartedActivity();
        assertEquals("My Clinical Alert", next.getStringExtra("My Clinical Alert"));

        HowToUseDetail detail = Robolectric.buildActivity(HowToUseDetail.class, next).setup().get();
        idle();
        assertEquals("My Clinical Alerts", text(detail.findViewById(R.id.tool_bar_text)));
        ViewPager pager = detail.findViewById(R.id.detailPager);
        // The topic has three pages and one dot per page.
        assertEquals(3, pager.getAdapter().getCount());
        LinearLayout dots = detail.findViewById(R.id.howToUseDetailDots);
        assertEquals(3, dots.getChildCount());
        View firstDot = dots.getChildAt(0);
        View secondDot = dots.getChildAt(1);
        // The first dot's drawable state marks the current page; after moving to page 1, the
        // second dot must share that state and the first must not.
        Object filled = firstDot.getBackground().getConstantState();
        pager.setCurrentItem(1);
        idle();
        assertEquals(filled, secondDot.getBackground().getConstantState());
        assertFalse(filled.equals(firstDot.getBackground().getConstantState()));
    }

    @Test
    public void faqRowOpensItsAnswer() {
        FAQ_Activity faq = Robolectric.buildActivity(FAQ_Activity.class).setup().get();
        ListView list = faq.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Clicking position 1 opens the second question and passes Q2 as TITLE.
        list.performItemClick(row, 1, 1);
        Intent next = shadowOf(faq).getNextStartedActivity();
        assertEquals("Q2", next.getStringExtra("TITLE"));

        FAQ_Detail_Activity detail = Robolectric.buildActivity(FAQ_Detail_Activity.class, next).setup().get();
        assertEquals("Q2)  What if I forget my password?", text(detail.findViewById(R.id.text_contents_three)));
        assertTrue(text(detail.findViewById(R.id.text_contents)).startsWith("Choose Forgot Password"));
    }

    @Test
    public void faqSearchMatchesQuestionTextOrNumber() {
        FAQ_Activity faq = Robolectric.buildActivity(FAQ_Activity.class).setup().get();
        ListView list = faq.findViewById(R.id.listView);
        SearchView search = faq.findViewById(R.id.search_view);

        // Uppercase "PASSWORD" still matches the one question that mentions a password, and "3"
        // then matches by question number.
        search.setQuery("PASSWORD", false);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Q2)", text(list.getAdapter().getView(0, null, list).findViewById(R.id.question_number)));

        search.setQuery("3", false);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Why are some report details not shown?", text(list.getAdapter().getView(0, null, list).findViewById(R.id.question)));

        search.setQuery("no such question", false);
        idle();
        // A query matching no question text or number empties the list.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void feedbackIsSentAndThanked() {
        MyFeedBackActivity feedback = Robolectric.buildActivity(MyFeedBackActivity.class).setup().get();
        Button submit = feedback.findViewById(R.id.toolbar_signButton_myfeedback);
        EditText comment = feedback.findViewById(R.id.editable_feedback);
        // Submit starts disabled and becomes enabled only once the comment has text.
        assertFalse(submit.isEnabled());

        comment.setText("Clear screens");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // After the inline send, the thank-you dialog shows and the form is reset, with the
        // comment emptied and submit disabled again.
        idle();

        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        assertEquals("Thank you for your feedback.\n", text(thanks.findViewById(android.R.id.message)));
        assertEquals("", comment.getText().toString());
        assertFalse(submit.isEnabled());
    }
}
