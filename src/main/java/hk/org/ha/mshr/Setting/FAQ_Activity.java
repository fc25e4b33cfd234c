/*
 * Lists FAQ entries loaded by FaqLoader in a searchable ListView and opens FAQ_Detail_Activity for
 * a tapped entry. Typing in the SearchView stores the text in filterText and filters the adapter.
 * Tapping an entry logs it and sends its title, question and answer plus the encrypted filter
 * text, starting the detail screen with request code 1000. When that screen returns,
 * onActivityResult decrypts the filter text and puts it back in the search box, so the search
 * survives the round trip. faqList is static, so it is shared by every instance and replaced each
 * time onCreate runs.
 */
package hk.org.ha.mshr.Setting;

import app.adapters.FaqListAdapter;
import analytics.Analytics;
import app.analytics.model.FaqItem;
import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.config.StringPassthrough;
import app.drarevel.TimeoutActivity;
import app.listeners.FaqListener;

import data.FaqLoader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.util.List;

public class FAQ_Activity extends TimeoutActivity implements FaqListener {

	private FaqListAdapter adapter;
	private Context context;
	private static List faqList;
	private Toolbar toolbar;
	private SearchView searchView;
	private ListView listView;
	private String filterText = "";

	/**
	 * These keys must match the literals FAQ_Detail_Activity reads in readExtras: "TITLE",
	 * "Question" and "Answer".
	 */
	private static String titleKey = "TITLE";
	private static String questionKey = "Question";
	private static String answerKey = "Answer";

	private void setupToolbar()
	{
		toolbar = (Toolbar) findViewById(R.id.toolbar_faq);
		setSupportActionBar(toolbar);
		toolbar.clearFocus();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.drawable.ic_icon_back);
		TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
		mTitle.setText((String) PreferenceStore.getSetting(2, "FAQ", 4, FAQ_Activity.this)
				.getValue());
		mTitle.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FAQ_Activity.this.submitRequest("A4005", "00001", "");

				finish();

			}
		});
	}


	@Override
	public void submitDefaults(String[] args) {
		// Sends the fixed closing triple and also takes focus off the search box.
		super.submitDefaults(new String[]{"A4005", "00001", ""});
		searchView.clearFocus();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1000 is the request code used when starting FAQ_Detail_Activity, so only that screen's
		// result is handled here.
		if (requestCode == 1000) {

			// FAQ_Detail_Activity returns its filter extra with RESULT_CANCELED, which is the case
			// the first test matches.
			if (resultCode == RESULT_CANCELED || !data.equals(null)) {

				String filterText = data.getStringExtra("FilterText");


				CryptoHelper cs = new CryptoHelper();

				String dec = cs.decryptString(filterText);

				// An empty decrypted filter is not restored, so the box is only refilled when a
				// search was active.
				if (dec.length() > 0) {
					setSearchQuery(dec);

				}
			}
		}
	}


	@Override
	public void onBackPressed() {
		super.submitRequest("A4005", "00001", "");
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fa_q);
		context = this;
		// Keeps the soft keyboard hidden when the window gains focus. Together with clearFocus on
		// the search view, the keyboard does not open on entry.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.submitRequest("A4005", "00000", "");
		setupToolbar();
		listView = findViewById(R.id.listView);
		searchView = findViewById(R.id.search_view);
		searchView.setBackgroundResource(R.drawable.cur);
		searchView.setQueryHint((String) PreferenceStore.getSetting(2, "Search", 4, FAQ_Activity.this)
				.getValue());
		searchView.setIconifiedByDefault(false);
		searchView.clearFocus();
		faqList = FaqLoader.loadFaqs(this);
		// The adapter wraps the same list object the click handler indexes, so rows are looked up
		// in the list loaded here.
		adapter = new FaqListAdapter(this, faqList, this);
		listView.setAdapter(adapter);
		HAScrollFrame.addIconViews(this, (HAScrollFrame) findViewById(R.id.fixed_ha_icon));
		HAScrollFrame.attachToListView(listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.setSelected(true);
				TextView faqTitle = view.findViewById(R.id.question_number);
				String titleText = (String) faqTitle.getText();
				// The title reads "Q<number>)", the number being 1-based
				int titleNumber = Integer.parseInt(titleText.substring(titleText.indexOf("Q") + 1, titleText.indexOf(")")));

				// For a row shown as "Q12)", the parsed number is 12 and the index is 11. The
				// shown number is used rather than position because, once the adapter is filtered,
				// a row's position no longer matches its index in the full faqList.
				final int QUESTION_NO = titleNumber - 1;
				CryptoHelper cs = new CryptoHelper();
				FaqItem faq = (FaqItem) faqList.get(QUESTION_NO);
				String title = faq.getTitle();
				Analytics.logEvent("A4005", "00002", "Q=" + title);
				Intent FaqDetailIntent = new Intent();
				FaqDetailIntent.setClass(context, FAQ_Detail_Activity.class);

				String rawTitleString = faq.getTitle();
				String rawQuestionString = faq.getQuestion();
				String rawAnswerString = faq.getAnswer();

				// Each field is passed through StringPassthrough.passthrough before going into the
				// Intent; the detail screen reads them back through StringPassthrough.identity.
				new StringPassthrough();
				rawTitleString = StringPassthrough.passthrough(rawTitleString);
				rawQuestionString = StringPassthrough.passthrough(rawQuestionString);
				rawAnswerString = StringPassthrough.passthrough(rawAnswerString);

				// The current search text travels encrypted under "FilterText".
				// FAQ_Detail_Activity sends it back in its result so onActivityResult can restore
				// the search.
				String filtertext = cs.encryptString(filterText);

				FaqDetailIntent.putExtra(titleKey,
						rawTitleString);
				FaqDetailIntent.putExtra(questionKey,
						rawQuestionString);
				FaqDetailIntent.putExtra(answerKey,
						rawAnswerString);
				FaqDetailIntent.putExtra("FilterText", filtertext);

				startActivityForResult(FaqDetailIntent, 1000);

			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String s) {
				// The text is kept in filterText so it can be sent to the detail screen. It is
				// also applied to the adapter's filter and handed to setFilterQuery.
				filterText = s;
				adapter.getFilter().filter(s);
				adapter.setFilterQuery(s);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String s) {
				// Returning false leaves submission to the SearchView's default handling, since
				// filtering already happens on every change.
				return false;
			}
		});
		// A "SearchKey" extra preloads the search box at launch; submit false fills the box
		// without triggering onQueryTextSubmit.
		if (getIntent().hasExtra("SearchKey") == true) {

			final Bundle extras = getIntent().getExtras();
			final String searchKey = extras.getString("SearchKey");
			searchView.setQuery(searchKey, false);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			super.submitRequest("A4005", "00001", "");
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}


	@Override
	protected void onResume() {
		super.onResume();

	}

	public void setSearchQuery(String string) {
		// Fills the search box without submitting; onActivityResult uses this to restore the query
		// from the detail screen.
		searchView.setQuery(string, false);

	}
}
