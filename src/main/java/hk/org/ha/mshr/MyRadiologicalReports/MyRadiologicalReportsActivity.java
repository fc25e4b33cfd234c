/*
 * Shows a list of encrypted radiology report entries taken from ListCache and, when one is tapped,
 * opens a detail screen whose extras depend on the kind of report. onCreate reads an encrypted
 * "isSuccess" extra and fills the ListView only when it decrypts to "Y". It then wires an item
 * listener that runs a CheckAliveTask and, in that task's callback, decrypts the tapped entry into
 * the shared reportData field. The callback starts the detail screen directly when
 * session.isLoggedIn is true; otherwise it starts SecondPwdActivity with a clickEvent code, and
 * onActivityResult uses the same reportData to finish that branch. The back key, onBackPressed and
 * the toolbar navigation each call submitRequest with "00001" before finish.
 */
package hk.org.ha.mshr.MyRadiologicalReports;

import app.adapters.RadiologyReportAdapter;

import app.analytics.model.ListCache;
import app.analytics.model.Location;
import app.analytics.model.ReportRecord;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.callback.JsonCallback;
import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.dialogs.DialogHandler;
import app.drarevel.TimeoutActivity;
import app.task.CheckAliveTask;

import hk.org.ha.mshr.R;
import hk.org.ha.mshr.SecondPwdActivity;
import hk.org.ha.view.HAScrollFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class MyRadiologicalReportsActivity extends TimeoutActivity {

	private Toolbar toolbar;
	/**
	 * Static, so it is shared by every instance of this screen; onCreate overwrites it with the
	 * current display density each time.
	 */
	private static int screenDensityDpi;
	
	private ListView reportList = null;
	private int reportCount;
	private String spareText01 = "";
	private String spareText02 = "";
	private String spareText03 = "";
	private String spareText04 = "";
	private String spareText05 = "";
	private String spareText06 = "";
	private String spareText07 = "";
	private String spareText08 = "";
	private String spareText09 = "";
	private String spareText10 = "";
	private String spareText11 = "";
	private String spareText12 = "";
	private String spareText13 = "";
	private String spareText14 = "";
	private String spareText15 = "";
	private String spareText16 = "";
	private String spareText17 = "";
	
	private Context activityContext;
	private String language;
	private ImageView headerImage, footerImage;
	/**
	 * Each element is a String that decryptBytes turns into bytes, which deserialize turns into a
	 * ReportRecord. Elements are looked up by the tapped row position, so the adapter must show
	 * them in the same order as this list.
	 */
	private ArrayList encryptedReports = null;
	/**
	 * Holds the report decrypted on the last tap. The click callback writes it and
	 * onActivityResult reads it, so the result from the second password screen acts on the most
	 * recently tapped report.
	 */
	private ReportRecord reportData;
	private ArrayList pendingItems = new ArrayList();
	private int pendingCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radiological_reports);
		activityContext = this;

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		screenDensityDpi = displayMetrics.densityDpi;
		
		// Must be read before applyLocale, which switches on this field.
		language = (new LanguageSetting(this)).getLanguage();
		applyLocale();
		
		// Set toolbar
		setupToolbar();
		
		Intent intent = getIntent();
		reportList = (ListView) findViewById(R.id.my_reports_list);
		CryptoHelper cryptoHelper = new CryptoHelper();
		
		// Sent on each creation of the screen, before the list is filled.
		submitRequest("A8001", "00000", "");

        HAScrollFrame.addIconViews(this, (HAScrollFrame) findViewById(R.id.scrollcontainer));
        HAScrollFrame.attachToListView(reportList);
		
		headerImage = (ImageView)findViewById(R.id.my_reports_header_image);
		footerImage = (ImageView)findViewById(R.id.my_reports_footer_image);

		// The list is filled only when extras exist and the flag decrypts to "Y". Any other value
		// leaves the list empty and also leaves the empty-state text hidden, because that text is
		// set only inside the "Y" branch.
		if(intent != null && getIntent().getExtras() != null){
			
			String stringIntent = getIntent().getExtras().getString("isSuccess");
			// The extra is normalized to NFKC before decryption, so compatibility forms of the
			// same characters reach decryptString as one form.
			String decryptedStringIntent = cryptoHelper.decryptString(Normalizer.normalize(stringIntent, Normalizer.Form.NFKC));
			if(decryptedStringIntent.equals("Y")){
 
			    encryptedReports = new ArrayList();
				encryptedReports = ListCache.getItems();
				reportCount = encryptedReports.size();
				// An empty cached list goes to the else branch, which shows the
				// "NoRecordFoundForRadiologyReport" text from PreferenceStore in place of rows.
				if (!encryptedReports.isEmpty() && !encryptedReports.equals("")) {
					RadiologyReportAdapter adapter = new RadiologyReportAdapter(this, encryptedReports);
					reportList.setAdapter(adapter);

					reportList.setSelector(R.drawable.selector_reportlist);
					reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> list, View view, final int reportIdx, long id) {
							// Marks the row so the selector drawable set above keeps it
							// highlighted while the task runs.
							view.setSelected(true);
							
							// Check request
							new CheckAliveTask((Activity) activityContext, new JsonCallback() {
								// The JSON passed in is not read here; the callback itself is the
								// trigger for opening the report.
								@Override
								public void onResult(JSONObject json) {
									String modality;
									String examNames;
									String instName;
									String instNameZh;
									String registrationDtm;
									
									// Decrypt data
									CryptoHelper cryptoHelper = new CryptoHelper();
									try {
										// If decryption or deserialization throws, the exception
										// is only logged and reportData keeps whatever value it
										// had before.
										reportData = (ReportRecord) deserialize(cryptoHelper.decryptBytes((String) encryptedReports.get(reportIdx)));
									} catch (IOException e) {
										AppUtils.logError(e.toString());
									} catch (ClassNotFoundException e) {
										AppUtils.logError(e.toString());
									}
									
									modality = reportData.getModality();
									examNames = reportData.getExamNames();
									instName = reportData.getInstName();
									instNameZh = reportData.getInstNameZh();
									registrationDtm = reportData.getRegistrationDtm();
									
									// For "zh" the Chinese institution name replaces the English
									// one, but only in the text sent through submitRequest.
									if(language.equals("zh"))  {
										instName = instNameZh;
									} 
									
									// Three branches are chosen here. A pdfFlag of "1" is the PDF
									// case (Reports=1, clickEvent "1"). Otherwise a reportStatus
									// other than "1" and "2" means no report (Reports=0,
									// clickEvent "3"). Anything else is a text report (Reports=2,
									// clickEvent "2"). For example, pdfFlag "0" with status "2"
									// takes the text branch.
									if((reportData.getPdfFlag()).equals("1")) {
										// With PDF report
	        							if (session.isNetworkConnected()) {
	 		        						// In the PDF branch this request is sent before the
	 		        						// login check. The other two branches send it only
	 		        						// when already logged in. The detail text has the form
	 		        						// "Modality=<m>;ExamNames=<e>;InstName=<i>;RegistrationDtm=<d>;Reports=1".
	 		        						submitRequest("A8001", "00002", "Modality=" + modality + ";" + "ExamNames=" + examNames + ";" + "InstName=" + instName + ";" + "RegistrationDtm=" + registrationDtm + ";" + "Reports=1");
	 		        						
	        								// Check if second password is required or not
	        								if(session.isLoggedIn(getBaseContext())) {
	        									// No second password required
	        									Intent intent = new Intent(activityContext, MyRadiologicalReportDetailActivity.class);
	        									// The path is encrypted before it goes into the
	        									// "PdfPath" extra, so the detail screen receives
	        									// ciphertext.
	        									String pdfPath = cryptoHelper.encryptString(reportData.getPdfPath());
	        									intent.putExtra("PdfPath", pdfPath);
	        									startActivity(intent);
	        								} else {
	        									// Go to second password
	        									final String clickEvent = "1";
	        									Intent intent = new Intent(activityContext, SecondPwdActivity.class);
	        									intent.putExtra("MyRadiologicalReportsDetailActivity", "MyRadiologicalReportsDetailActivity");
	        									intent.putExtra("clickEvent", clickEvent);
	        									// Request code 200 is given here, but
	        									// onActivityResult switches on the result code, not
	        									// on this value.
	        									startActivityForResult(intent, 200);
	        								}
	        							} else {
	        								// The offline message is read from PreferenceStore and
	        								// wrapped in a Location whose detail is
	        								// "ErrorCde=E90001;ErrorMsg=<msg>". The other two
	        								// branches handle being offline the same way.
	        								String msg = (String) (PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext())).getValue();
	        								Location errorLoc = new Location("A8001", "00003", msg, "00004", "ErrorCde=E90001;ErrorMsg=" + msg);
	        								
	        								DialogHandler dialog = new DialogHandler((Activity) activityContext);
	        								dialog.showErrorDialog(errorLoc, "mSHRView");
	        							}
									} else if (!(reportData.getReportStatus().equals("1")) && !(reportData.getReportStatus().equals("2"))) {
										// With no PDF Report
										if(session.isNetworkConnected()) {
											if(session.isLoggedIn(getBaseContext())) {
												// No second password required
		        								submitRequest("A8001", "00002", "Modality=" + modality + ";" + "ExamNames=" + examNames + ";" + "InstName=" + instName + ";" + "RegistrationDtm=" + registrationDtm + ";" + "Reports=0");
												
	 	 	 	 	 	 	 	 				// Sent right after the detailed request, with an
	 	 	 	 	 	 	 	 				// empty detail.
	 	 	 	 	 	 	 	 				submitRequest("A8001","00002","");
	 	 	 	 	 	 	 	 				Intent intent = new Intent(MyRadiologicalReportsActivity.this, MyRadiologicalReportDetailActivity.class);
	 	 	 	 	 	 	 	 				intent.putExtra("noAvailableReport", "Y");
	 	 	 	 	 	 	 	 				startActivity(intent);
											} else {
												final String clickEvent = "3";
												Intent intent = new Intent(activityContext, SecondPwdActivity.class);
												intent.putExtra("MyRadiologicalReportsDetailActivity", "MyRadiologicalReportsDetailActivity");
												intent.putExtra("clickEvent", clickEvent);
												startActivityForResult(intent, 200);
											}
										} else {
											String msg = (String) PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext()).getValue();
											Location errorLoc = new Location("A8001", "00003" , msg, "00004", "ErrorCde=E90001;ErrorMsg=" + msg);
											
											DialogHandler dialog = new DialogHandler((Activity) activityContext);
											dialog.showErrorDialog(errorLoc, "mSHRView");
										}
									} else {
										// With text report
	        							if (session.isNetworkConnected()) {
											if (session.isLoggedIn(getBaseContext())){
												//No second password required
		        								submitRequest("A8001", "00002", "Modality=" + modality + ";" + "ExamNames=" + examNames + ";" + "InstName=" + instName + ";" + "RegistrationDtm=" + registrationDtm + ";" + "Reports=2");
		 	 	 	 	 	 	 				Intent intent = new Intent(MyRadiologicalReportsActivity.this, MyRadiologicalReportDetailActivity.class);
		 	 	 	 	 	 	 				intent.putExtra("textReport", "Y");
		 	 	 	 	 	 	 				
		 	 	 	 	 	 	 				// Encrypt data and transfer
		 	 	 	 	 	 	 				try {
												// The whole ReportRecord goes through Java
												// serialization and is then encrypted. If
												// serialization throws an IOException, it is logged
												// and the detail screen still starts, without the
												// "EncryptRadioList" extra.
												intent.putExtra("EncryptRadioList", cryptoHelper.encryptBytes(serialize(reportData)));
											} catch (IOException e) {
												AppUtils.logError(e.toString());
											}
		 	 	 	 	 	 	 				
		 	 	 	 	 	 				startActivity(intent);
											} else {
												final String clickEvent = "2";
												Intent intent = new Intent(activityContext, SecondPwdActivity.class);
												intent.putExtra("MyRadiologicalReportsDetailActivity", "MyRadiologicalReportsDetailActivity");
												intent.putExtra("clickEvent", clickEvent);
												startActivityForResult(intent, 200);
											}
	        							} else {
	        								String msg = (String) (PreferenceStore.getSetting(2, "InternetConnectionFailedMessage", 4, getBaseContext())).getValue();
	        								Location errorLoc = new Location("A8001", "00003", msg, "00004", "ErrorCde=E90001;ErrorMsg=" + msg);
	        								
	        								DialogHandler dialog = new DialogHandler((Activity) activityContext);
	        								dialog.showErrorDialog(errorLoc, "mSHRView");
	        							}
									}
								}
							}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					});
					
				} else {
					// No reports to display
					TextView noRecordFound = (TextView) findViewById(R.id.my_reports_empty);
					noRecordFound.setText((String) (PreferenceStore.getSetting(2, "NoRecordFoundForRadiologyReport", 4, this)).getValue());
					noRecordFound.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each case below repeats the logged-in path of the matching click branch, but without the
        // submitRequest calls made there.
        final CryptoHelper cryptoHelper = new CryptoHelper();
        switch (resultCode) {
            case 200:
                // 200 is what SecondPwdActivity answers once signed in for this screen (Back gives
                // RESULT_CANCELED and no data). Relies on it returning the clickEvent it was given.
                // An unknown code does nothing.
                final String clickEvent = intent.getExtras().getString("clickEvent");
        		// Each case matches the clickEvent code set by one click branch: "1" is PDF, "2"
        		// is text and "3" is no report.
        		switch (clickEvent) {
        			case "1":
        				// With PDF report
				    	Intent pdfIntent = new Intent(activityContext, MyRadiologicalReportDetailActivity.class);
    					String pdfPath = cryptoHelper.encryptString(reportData.getPdfPath());
    					pdfIntent.putExtra("PdfPath", pdfPath);
    					startActivity(pdfIntent);
        				break;
        			case "3":
        				// With no PDF report
        				Intent noReportIntent = new Intent(MyRadiologicalReportsActivity.this, MyRadiologicalReportDetailActivity.class);
        				noReportIntent.putExtra("noAvailableReport", "Y");
        				startActivity(noReportIntent);
						break;
        			case "2":
        				// With text report
        				Intent textReportIntent = new Intent(MyRadiologicalReportsActivity.this, MyRadiologicalReportDetailActivity.class);
        				textReportIntent.putExtra("textReport", "Y");
        				
        				// Encrypt and transfer
        				try {
							// Same serialization as the logged-in text branch; on IOException the
							// screen opens without this extra.
							textReportIntent.putExtra("EncryptRadioList", cryptoHelper.encryptBytes(serialize(reportData)));
						} catch (IOException e) {
							AppUtils.logError(e.toString());
						}
    					
        				startActivity(textReportIntent);
        				break;
        		}
                break;
        }
    }
    
    // Apply the saved language to the resources
    private void applyLocale() {
        // "en" and any unknown value are handled the same way. "zh" sets the resources locale to
        // "zh" and the process default to Locale.TAIWAN, so number and date formatting elsewhere
        // in the process follows it as well.
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        switch(language) {
        	case "en":
        		conf.locale = new Locale("en");
        		res.updateConfiguration(conf,dm);
        		Locale.setDefault(Locale.US);
        		break;
        	case "zh":
        		conf.locale = new Locale("zh");
        		res.updateConfiguration(conf,dm);
        		Locale.setDefault(Locale.TAIWAN);
        		break;
        	default:
        		conf.locale = new Locale("en");
        		res.updateConfiguration(conf,dm);
        		Locale.setDefault(Locale.US);
        		break;
        }   
    }
    
    /**
     * Writes one object with Java serialization into an in-memory buffer. The object's class must
     * implement Serializable, otherwise writeObject throws NotSerializableException, which is an
     * IOException.
     */
    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(obj);
        return out.toByteArray();
    }
    
    /**
     * Reads exactly one object from the bytes; callers cast the result. It throws
     * ClassNotFoundException when the class named in the stream cannot be loaded.
     */
    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        return is.readObject();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The leave event is sent before finishing, and the key is
        // consumed so the default back handling does not run as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            submitRequest("A8001", "00001", "");

            this.finish();
            return true;
        }

        // Keys other than Back keep their default handling.
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
        // Repeats the leave sequence of onKeyDown, so this path also sends "00001" before the
        // screen closes.
        submitRequest("A8001", "00001", "");

        this.finish();
        return;
    }
    
    /*
     * ToolBar Implementation
     */
    private void setupToolbar() {
        toolbar = (Toolbar)findViewById(2131296899);
        this.setSupportActionBar(toolbar);
        // Home-as-up shows the navigation icon while the default title is hidden, so only the
        // custom header TextView shows text.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView header = (TextView)toolbar.findViewById(2131296903);
        // The header text comes from the "MyRadiologyReports" setting in PreferenceStore, not from
        // a string resource.
        header.setText((String)(PreferenceStore.getSetting(2, "MyRadiologyReports", 4, this)).getValue());
        toolbar.setNavigationIcon(2131230874);
        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), 2131099668));
        header.setTextColor(ContextCompat.getColor(getApplicationContext(), 2131099733));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The navigation icon leaves the screen the same way as the Back key, sending
                // "00001" before finish.
                submitRequest("A8001", "00001", "");
                finish();
            }
        });
    }
}
