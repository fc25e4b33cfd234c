/*
 * Builds the clinical alerts screen as one list: an allergy header, the allergy records or a
 * single placeholder row, an ADR header, then the ADR records or a placeholder. Records arrive in
 * the launch intent as lists of encrypted strings. Each is decrypted, deserialized with the static
 * deserialize helper and copied into the shared displayItems list that AllergyRecordAdapter
 * renders. allergyCount is set while loading and is later read by the row click handler to tell
 * the two sections apart. A tapped record first runs CheckAliveTask; in its callback the record is
 * serialized and encrypted again for ADROrAllergyRecordActivity, reversing the load path.
 */
package hk.org.ha.mshr.MyClinicalAlerts;

import app.analytics.model.AllergyItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AllergyRecordAdapter;
import app.analytics.model.FlaggedRecord;
import app.analytics.model.RecordSummary;
import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.IntentWrapper;
import app.core.LanguageSetting;
import app.task.CheckAliveTask;

import listener.AppointmentListener;
import app.callback.JsonCallback;
import app.drarevel.TimeoutActivity;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyClinicalAlertsActivity extends TimeoutActivity implements AppointmentListener {

	private Toolbar toolbar;
	MyApplication application;
	/**
	 * Holds the most recently deserialized allergy record; it is overwritten on each loop pass and
	 * only its fields are copied into the list.
	 */
	FlaggedRecord allergyRecord;
	RecordSummary adrRecord;
	String language;
	Context context;
	String errorMessage;
	List allergyItems = new ArrayList();
	List adrItems = new ArrayList();
	ListView listView = null;
	/**
	 * Rows in display order, mixing AllergyItem header and message rows with FlaggedRecord and
	 * RecordSummary records; the click handler indexes into it by list position.
	 */
	ArrayList displayItems = new ArrayList();
	private String prefLanguage;
	/**
	 * Number of allergy record rows; after loading it also fixes where the ADR header sits, at
	 * index allergyCount + 1.
	 */
	int allergyCount = 0;
	int adrCount = 0;
	ArrayList allergyList, adrList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clinicalalert);
		context = this;

		CryptoHelper cryptoHelper = new CryptoHelper();
		setupToolbar();

		Intent launchIntent = this.getIntent();
		// Sends the screen-open request with fixed codes before any list data is read.
		submitRequest("A7001", "00000", "");
		listView = (ListView)findViewById(R.id.clinicalAlertsList);

		HAScrollFrame scrollFrame = (HAScrollFrame) this.findViewById(R.id.scrollFrame);
		HAScrollFrame.addIconViews(this,scrollFrame);
		HAScrollFrame.attachToListView(listView);

		// The adapter and click listener are only set when the intent carries extras; without them
		// the list gets no adapter.
		if (launchIntent != null && getIntent().getExtras() != null) {
			// A present errorGeneralHandling extra takes the error path. Its decrypted,
			// NFKC-normalized value must equal "N" for both sections to be filled with the
			// decrypted error message, which is picked by whether the language is "en". Any other
			// value leaves displayItems empty.
			if(launchIntent.getStringExtra("errorGeneralHandling") != null){
				String errorGeneralHandling = cryptoHelper.decryptString(Normalizer.normalize(getIntent().getExtras().getString("errorGeneralHandling"), Normalizer.Form.NFKC));
				if(errorGeneralHandling.equals("N"))
				{
					if((language = new LanguageSetting(this).getLanguage()).equals("en")){
						errorMessage = cryptoHelper.decryptString(getIntent().getExtras().getString("EncryptErrMsg"));
					}else {
						errorMessage = cryptoHelper.decryptString(getIntent().getExtras().getString("EncryptErrMsgChi"));
					}
					displayItems.add(new AllergyItem((String) PreferenceStore.getSetting(2, "Allergy", 4, this).getValue()));
					displayItems.add(new AllergyItem(errorMessage));

					displayItems.add(new AllergyItem((String) PreferenceStore.getSetting(2, "AdverseDrugReactionADR", 4, this).getValue()));
					displayItems.add(new AllergyItem(errorMessage));
				}
			}else{
				// On the normal path the encrypted record lists are read from the extras; a
				// missing list leaves its count at 0, so that section gets the NoRecord row.
				IntentWrapper intentWrapper = new IntentWrapper(getIntent());
				intentWrapper.setWrappedIntent(getIntent());
				if(getIntent().hasExtra("EncryptAllergyList")){
					allergyList = (ArrayList)intentWrapper.requireExtra("EncryptAllergyList").getExtras().get("EncryptAllergyList");
				}
				allergyCount = allergyList != null ? allergyList.size() : 0;

				if(getIntent().hasExtra("EncryptADRList")){
					adrList = (ArrayList)intentWrapper.requireExtra("EncryptADRList").getExtras().get("EncryptADRList");
				}
				adrCount = adrList != null ? adrList.size() : 0;

				application = (MyApplication)getApplication();
				// Registers this activity with the application object.
				application.setClinicalAlertsActivity(this);

				// Allergy
				displayItems.add(new AllergyItem((String) PreferenceStore.getSetting(2, "Allergy", 4, this).getValue()));
				if(allergyCount > 0){
					try{
						String allergyRecord_additionInfo, allergyRecord_allergen, allergyRecord_certainty, allergyRecord_manifestation, allergyRecord_updateBy, allergyRecord_updateByChi, allergyRecord_updateDtm, allergyRecord_updateDtmFormat;

						// Each entry is a string that is decrypted to bytes and deserialized to a
						// FlaggedRecord, then rebuilt field by field into a new FlaggedRecord
						// before being added.
						for(int i=0;i<allergyCount; i++){
							allergyRecord = (FlaggedRecord)deserialize(cryptoHelper.decryptBytes((String) allergyList.get(i)));
							allergyRecord_additionInfo = allergyRecord.getAdditionInfo();
							allergyRecord_allergen = allergyRecord.getAllergen();
							allergyRecord_certainty = allergyRecord.getCertainty();
							allergyRecord_manifestation = allergyRecord.getManifestation();
							allergyRecord_updateBy = allergyRecord.getUpdateBy();
							allergyRecord_updateByChi = allergyRecord.getUpdateByChi();
							allergyRecord_updateDtm = allergyRecord.getUpdateDtm();
							allergyRecord_updateDtmFormat = allergyRecord.getUpdateDtmFormat();
							FlaggedRecord item = new FlaggedRecord(allergyRecord_additionInfo, allergyRecord_allergen, allergyRecord_certainty, allergyRecord_manifestation, allergyRecord_updateBy, allergyRecord_updateByChi, allergyRecord_updateDtm, allergyRecord_updateDtmFormat);
							displayItems.add(item);
						}
					}catch (IOException e) {
						AppUtils.logError(e.toString());
					} catch (ClassNotFoundException e) {
						AppUtils.logError(e.toString());
					}
					// Recomputed from the list so it counts the rows actually added: with the
					// header at index 0 and three records decoded, the size is 4 and allergyCount
					// becomes 3.
					allergyCount = displayItems.size() - 1;
				}else{
					displayItems.add(new AllergyItem((String) PreferenceStore.getSetting(2, "NoRecord", 4, this).getValue()));
				} //end allergyList.size() > 0

				// Adverse Drug Reaction
				displayItems.add(new AllergyItem((String) PreferenceStore.getSetting(2, "AdverseDrugReactionADR", 4, this).getValue()));
				// Same steps as the allergy section, giving RecordSummary rows; adrCount is not
				// recomputed after a failed decode.
				if(adrCount > 0){
					try{
						String adrRecord_additionInfo, adrRecord_drug, adrRecord_reaction, adrRecord_severity, adrRecord_updateBy, adrRecord_updateByChi, adrRecord_updateDtm, adrRecord_updateDtmFormat;

						for(int i=0;i<adrCount; i++){
							adrRecord = (RecordSummary)deserialize(cryptoHelper.decryptBytes((String) adrList.get(i)));
							adrRecord_additionInfo = adrRecord.getAdditionInfo();
							adrRecord_drug = adrRecord.getDrug();
							adrRecord_reaction = adrRecord.getReaction();
							adrRecord_severity = adrRecord.getSeverity();
							adrRecord_updateBy = adrRecord.getUpdateBy();
							adrRecord_updateByChi = adrRecord.getUpdateByChi();
							adrRecord_updateDtm = adrRecord.getUpdateDtm();
							adrRecord_updateDtmFormat = adrRecord.getUpdateDtmFormat();
							RecordSummary item = new RecordSummary(adrRecord_additionInfo, adrRecord_drug, adrRecord_reaction, adrRecord_severity, adrRecord_updateBy, adrRecord_updateByChi, adrRecord_updateDtm, adrRecord_updateDtmFormat);
							displayItems.add(item);
						}
					}catch (IOException e) {
						AppUtils.logError(e.toString());
					} catch (ClassNotFoundException e) {
						AppUtils.logError(e.toString());
					}
				}else{
					displayItems.add(new AllergyItem((String) PreferenceStore.getSetting(2, "NoRecord", 4, this).getValue()));
				} //end adrList.size() > 0
			}

			AllergyRecordAdapter adapter = new AllergyRecordAdapter(this, displayItems);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(  new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, final View clickedView,
										final int clickedPosition, long id) {
					clickedView.setSelected(true); // highlight the clicked row as selected

					// The record only opens after CheckAliveTask calls back; the task runs on the
					// shared thread pool executor rather than the serial default.
					new CheckAliveTask((Activity) clickedView.getContext(), new JsonCallback() {
						@Override
						public void onResult(JSONObject json) {
							final int position = clickedPosition;
							// Stays 0 when there are no allergy records, so the allergy branch can
							// never match and any position above 0 is checked as ADR.
							int position_allergy_border = 0;
							if(allergyCount > 0){
								position_allergy_border = allergyCount + 1; // index of the ADR header row
							}

							CryptoHelper cryptoHelper = new CryptoHelper();
							// With three allergies the border is 4, so rows 1 to 3 open as Allergy
							// and rows 5 onward open as ADR. Headers and placeholder rows fail the
							// instanceof checks and do nothing.
							if(position < position_allergy_border && displayItems.get(position) instanceof FlaggedRecord){
								FlaggedRecord item = (FlaggedRecord)displayItems.get(position);
								submitRequest("A7001", "00002", "Allergy=" + item.getAllergen());
								Intent intent = new Intent(clickedView.getContext(), ADROrAllergyRecordActivity.class);
								try {
									// The record is serialized and encrypted the same way the
									// incoming lists were, so the detail screen can decode it with
									// the reverse steps. On an IOException the intent still
									// starts, without that extra.
									intent.putExtra("groupOfList", cryptoHelper.encryptString("Allergy"));
									intent.putExtra("allergyItem", cryptoHelper.encryptBytes(serialize(item)));
								} catch (IOException e) {
									AppUtils.logError(e.toString());
								}
								clickedView.getContext().startActivity(intent);
							}
							else if(position > position_allergy_border && displayItems.get(position) instanceof RecordSummary){
								RecordSummary item = (RecordSummary)displayItems.get(position);

								// The drug name goes into the request detail after "ADR=".
								submitRequest("A7001", "00002", "ADR=" + item.getDrug());
								Intent intent = new Intent(clickedView.getContext(), ADROrAllergyRecordActivity.class);
								try {
									intent.putExtra("groupOfList", cryptoHelper.encryptString("ADR"));
									intent.putExtra("adrItem", cryptoHelper.encryptBytes(serialize(item)));
								} catch (IOException e) {
									AppUtils.logError(e.toString());
								}
								clickedView.getContext().startActivity(intent);
							}
						}
					}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});
		}
		prefLanguage = new LanguageSetting(this).getLanguage();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int DensityDpi =  dm.densityDpi;
	}

	/**
	 * Shows an up arrow, hides the default title and puts the MyClinicalAlerts text into the
	 * custom title view.
	 */
	private void setupToolbar(){
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		TextView toolbarTitle = (TextView)toolbar.findViewById(R.id.toolbarTitleStack);
		new LanguageSetting(this).getLanguage();
		toolbarTitle.setText((String) PreferenceStore.getSetting(2, "MyClinicalAlerts", 4, this).getValue());

		toolbar.setNavigationIcon(R.drawable.ha_back_white_icon_svg);
		toolbar.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.ha_blue));
		toolbarTitle.setTextColor(androidx.core.content.ContextCompat.getColor(getApplicationContext(), R.color.Text_struct_title_grayscale_100));

	}

	/**
	 * Reads one object from a Java serialization byte stream held in memory; the caller casts it
	 * to the expected record type.
	 */
	public static Object deserialize(byte[] buf) throws IOException, ClassNotFoundException{
		ByteArrayInputStream b = new ByteArrayInputStream(buf);
		ObjectInputStream o = new ObjectInputStream(b);
		return o.readObject();
	}

	/**
	 * Writes the object with Java serialization into a byte array, the form deserialize reads
	 * back.
	 */
	public static byte[] serialize(Object a) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream o = new ObjectOutputStream(b);
		o.writeObject(a);
		return b.toByteArray();
	}

	@Override
	public void showMessage(String message) {
		message.isEmpty();
	}

	@Override
	public void submitDefaults(String[] ssArray) {
		super.submitDefaults(new String[]{"A7001", "00001", ""});
	}

	/**
	 * Sets its height to the first row's measured height times spanCount and uses the full width
	 * from widthSpec; for example, a 48-pixel row with spanCount 3 gives 144 pixels.
	 */
	public class MyLayoutManager extends LinearLayoutManager {

		int spanCount;

		protected MyLayoutManager(){
			super(null);
		}

		@Override
		public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state,
					   int widthSpec, int heightSpec) {
			// Only position 0 is measured, so every row is assumed to be as tall as the first.
			View view = recycler.getViewForPosition(0);
			if(view != null) {
				measureChild(view, widthSpec, heightSpec);
				int width = View.MeasureSpec.getSize(widthSpec);
				int height = view.getMeasuredHeight() * spanCount;
				setMeasuredDimension(width,height);
			}

		}

	}

}
