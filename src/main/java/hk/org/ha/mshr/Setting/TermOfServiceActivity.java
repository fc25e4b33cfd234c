/*
 * Shows the terms of service, read as HTML from PreferenceStore, in a scrollable TextView with
 * clickable links that are drawn without underline. Ampersands are escaped before parsing. Leaving
 * by the toolbar arrow, the Back key or onBackPressed sends the same request and then finishes.
 */
package hk.org.ha.mshr.Setting;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.config.PreferenceStore;

import app.core.LanguageSetting;

import app.drarevel.TimeoutActivity;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.text.Normalizer;

public class TermOfServiceActivity extends TimeoutActivity {

	String content;
	MyApplication application;
	private ScrollView scrollView;
	private LanguageSetting tracker;


	private void setupToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.term_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.back_icon);
		TextView title = toolbar.findViewById(R.id.title);
		toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.myblue));
		title.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
		String terms_title = (String) PreferenceStore.getSetting(2, "MSHRAboutItem_Terms_Name", 4, this).getValue();
		title.setText(terms_title);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRequest("A4006", "00003", "");
				finish();
			}
		});
	}


	/**
	 * setMovementMethod must come before replaceUrlSpans, since a TextView with a movement method
	 * keeps its text as a Spannable, which that cast requires.
	 */
	private void showContent(String content) {
		TextView textView = (TextView) findViewById(R.id.tv_content);
		textView.setText(Html.fromHtml(content));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setLinkTextColor(ContextCompat.getColor(getApplicationContext(), R.color.myaccent));
		replaceUrlSpans(textView);
	}

	/**
	 * Keeps the URL and click handling of URLSpan; it clears the underline after the parent has
	 * applied link color and underline.
	 */
	private class NoUnderlineURLSpan extends URLSpan {
		public NoUnderlineURLSpan(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}

	/**
	 * Swaps every URLSpan over the same start and end range for the no-underline subclass, then
	 * sets the text again so the change is redrawn.
	 */
	private void replaceUrlSpans(TextView tv) {
		Spannable spannable = (Spannable) tv.getText();
		URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			spannable.setSpan(new NoUnderlineURLSpan(span.getURL()), start, end, 0);
		}
		tv.setText(spannable);
	}

	/**
	 * Ignores the given params and always passes this screen's fixed values.
	 */
	@Override
	public void submitDefaults(String[] params) {
		super.submitDefaults(new String[]{"A4006", "00001", ""});
	}

	@Override
	public void onBackPressed() {
		submitRequest("A4006", "00003", "");
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_term_of_service);
		application = (MyApplication) getApplication();
		super.submitRequest("A4006", "00000", "");
		tracker = new LanguageSetting(this);
		setupToolbar();
		content = (String) PreferenceStore.getSetting(2, "MSHRAboutItem_Terms_Content", 4, this).getValue();
		// Every "&" becomes "&amp;" before HTML parsing, so "A & B" shows as "A & B". An existing
		// entity such as "&lt;" becomes "&amp;lt;" and shows as the literal text "&lt;".
		showContent(containsAmpersand(content) ? escapeAmpersand(content) : content);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		HAScrollFrame scrollview = (HAScrollFrame) findViewById(R.id.scrollFrame);
		HAScrollFrame.addIconViews(TermOfServiceActivity.this, scrollview);
		HAScrollFrame.attachToScrollView(scrollView);
	}

	/**
	 * Handles Back here and returns true so the key is consumed; other keys go to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			submitRequest("A4006", "00003", "");
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Checks NFKC-normalized text, so a full-width ampersand also returns true.
	 */
	public boolean containsAmpersand(String content) {
		String normalizeAmpersand = Normalizer.normalize("&", Normalizer.Form.NFKC);
		if (Normalizer.normalize(content, Normalizer.Form.NFKC).contains(normalizeAmpersand)) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces only plain "&" in the raw text, so a full-width ampersand that made
	 * containsAmpersand true is left as it is.
	 */
	public String escapeAmpersand(String content) {
		return content.replace(Normalizer.normalize("&", Normalizer.Form.NFKC), Normalizer.normalize("&amp;", Normalizer.Form.NFKC));
	}
}
