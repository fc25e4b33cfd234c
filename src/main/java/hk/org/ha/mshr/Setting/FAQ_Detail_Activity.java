/*
 * Shows one FAQ entry passed in by FAQ_Activity: the title and question on one line, the answer as
 * HTML with tappable links in the link color and no underline, and a last-update label picked by
 * language. readExtras must run before prepareContent, which escapes ampersands in each value and
 * keeps the title form used in the submitted "QuestionNo=" detail. The toolbar icon, action bar
 * Home and back all leave through finishWithFilter. It returns the caller's encrypted search text
 * with RESULT_CANCELED so FAQ_Activity can restore its search. The screen submits "A4005" with
 * "00004" on open and "00003" on leaving.
 */
package hk.org.ha.mshr.Setting;

import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.config.StringPassthrough;
import app.core.LanguageSetting;
import app.drarevel.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.text.Normalizer;

public class FAQ_Detail_Activity extends BaseActivity {

	TextView answerView, titleView;
	Context context;
	MyApplication app;

	String rawQuestion, rawAnswer, rawTitle;
	String questionText, answerHtml;
	CharSequence titleNo;
	Intent intent;
	ScrollView scrollView;

	LanguageSetting language;

	/**
	 * Decrypts the incoming "FilterText" and encrypts it again before sending it back under the
	 * same key. When the extra is absent, no result is set and the screen only finishes. setResult
	 * comes before finish, which the result needs in order to reach FAQ_Activity.
	 */
	private void finishWithFilter() {
		String filterText = intent.getStringExtra("FilterText");

		if (filterText != null) {
			CryptoHelper cs = new CryptoHelper();

			String dec = cs.decryptString(filterText);
			filterText = cs.encryptString(dec);

			Intent result = new Intent();
			result.putExtra("FilterText", filterText);
			setResult(RESULT_CANCELED, result);
		}
		finish();
	}

	private void readExtras() {
		// The launching Intent is kept in a field because finishWithFilter reads its "FilterText"
		// extra later.
		intent = getIntent();

		// getStringExtra returns null for a missing extra, and these keys must match the ones
		// FAQ_Activity writes.
		String rawTitle_e =  intent.getStringExtra("TITLE");
		String rawQuestion_e =  intent.getStringExtra("Question");
		String rawAnswer_e =  intent.getStringExtra("Answer");

		new StringPassthrough();
		rawTitle = StringPassthrough.identity(rawTitle_e);
		rawQuestion = StringPassthrough.identity(rawQuestion_e);
		rawAnswer = StringPassthrough.identity(rawAnswer_e);
	}

	/**
	 * All three values must be non-null; a null title or text throws. Each value containing "&" is
	 * rewritten with "&amp;" independently.
	 */
	private void prepareContent(String rawQuestion, String rawAnswer, CharSequence rawTitle) {

		// The title is tested on its string form. When escaped, titleNo becomes a String;
		// otherwise it keeps the CharSequence passed in.
		if (hasEncodedAmpersand(rawTitle.toString())) {
			String processed = escapeAmpersand(rawTitle.toString());
			titleNo = processed;
		} else {
			titleNo = rawTitle;
		}

		if (hasEncodedAmpersand(rawQuestion)) {
			String processed = escapeAmpersand(rawQuestion);
			questionText = processed;
		} else {
			questionText = rawQuestion;
		}

		if (hasEncodedAmpersand(rawAnswer)) {
			String processed = escapeAmpersand(rawAnswer);
			answerHtml = processed;
		} else {
			answerHtml = rawAnswer;
		}
	}


	/**
	 * context must already hold the application context, since it is used for the title setting
	 * and the colors; onCreate assigns it just before calling this.
	 */
	private void setupToolbar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_faq_details);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.drawable.ic_icon_back);
		TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText((String) PreferenceStore.getSetting(2, "FAQ", 4, context)
				.getValue());
		toolbar.setBackgroundColor(ContextCompat.getColor(context,
				R.color.collapsingtoolbar_backgroung_color));
		mTitle.setTextColor(ContextCompat.getColor(context, R.color.white));

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Submits "00003" first, then leaves through finishWithFilter so the search text
				// goes back to the caller.
				FAQ_Detail_Activity.this.submitRequest("A4005", "00003", "");

				finishWithFilter();

			}
		});
	}

	/**
	 * Copies the text into a new SpannableString, so it works whatever text type the TextView
	 * holds. Each URLSpan is swapped for an UnderlinelessUrlSpan over the same range, and the copy
	 * is set back.
	 */
	private void stripLinkUnderline(TextView textView) {
		SpannableString s = new SpannableString(textView.getText());
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new UnderlinelessUrlSpan(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		textView.setText(s);
	}

	public class UnderlinelessUrlSpan extends URLSpan {
		public UnderlinelessUrlSpan(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	@Override
	public void onBackPressed() {
		// The result is set and finish is called first, so the result is in place before the code
		// is submitted and the superclass's back handling runs.
		finishWithFilter();
		super.submitRequest("A4005", "00003", "");
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_details);
		app = (MyApplication) getApplication();
		language = new LanguageSetting (this);
		context = this.getApplicationContext();
		setupToolbar();
		titleView = (TextView) findViewById(R.id.text_contents_three);
		answerView = (TextView) findViewById(R.id.text_contents);
		scrollView = (ScrollView) findViewById(R.id.scroller2);
		TextView lastUpdate = (TextView) findViewById(R.id.lastUpdateDate);

		readExtras();

		// The language code is NFKC-normalized before being compared with "en"; any other value
		// gets mshr_last_update.
		String languageNormal = Normalizer.normalize(language.getLanguage(), Normalizer.Form.NFKC);

		if (languageNormal.equals("en")) {
			lastUpdate.setText(getString(R.string.mshr_last_update_2));
		} else {
			lastUpdate.setText(getString(R.string.mshr_last_update));
		}

		prepareContent(rawQuestion, rawAnswer, rawTitle);

		// The plain title is followed by ")" and two spaces, then the plain question text.
		titleView.setText(rawTitle + ")  " + rawQuestion);

		// answerHtml is the escaped answer, so an "&" in it shows as text instead of starting an
		// entity.
		answerView.setText(Html.fromHtml(answerHtml));
		answerView.setLinkTextColor(ContextCompat.getColor(context, R.color.mshr_link_blue));
		answerView.setMovementMethod(LinkMovementMethod.getInstance());
		answerView.setLinkTextColor(ContextCompat.getColor(context, R.color.mshr_link_blue));
		// Runs after the text and movement method are set, since it copies whatever spans the
		// current text holds.
		stripLinkUnderline(answerView);

		HAScrollFrame.addIconViews(this, (HAScrollFrame) findViewById(R.id.fixed_ha_icon));
		HAScrollFrame.attachToScrollView(scrollView);
		// titleNo is the title as prepareContent left it, so the submitted detail reads
		// "QuestionNo=" followed by that title.
		super.submitRequest("A4005", "00004", "QuestionNo=" + titleNo);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Home is handled like back, except that finishWithFilter runs before the code is
				// submitted.
				finishWithFilter();
				super.submitRequest("A4005", "00003", "");
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/*
     * Returns true if the text contains an ampersand
     */
	public boolean hasEncodedAmpersand(String rawString) {
		// NFKC folds compatibility forms, so a fullwidth ampersand in the text also counts as a
		// match.
		String normalized = Normalizer.normalize(rawString, Normalizer.Form.NFKC);
		String amp = Normalizer.normalize("&",
				Normalizer.Form.NFKC);

		if (normalized.contains(amp)) {
			return true;
		}
		return false;
	}

	/*
     * Replaces every ampersand with &amp;
     */
	public String escapeAmpersand(String rawString) {
		String amp = Normalizer.normalize("&",
				Normalizer.Form.NFKC);
		String amp_esp = Normalizer.normalize("&amp;",
				Normalizer.Form.NFKC);
		// String.replace changes every occurrence; for "A & B" the result is "A &amp; B".
		return rawString.replace(amp, amp_esp);
	}
}
