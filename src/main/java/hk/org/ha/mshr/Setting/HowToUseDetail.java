/*
 * Shows a swipeable series of how-to images for one app feature, chosen by which of six string
 * extras the launching intent carries. onCreate and setupToolbar test the extras in the same fixed
 * order, so the first one present sets the toolbar title, the page count and the tag handed to
 * DetailPagerAdapter. Each DetailFragment then uses that tag to pick an English or _tc image array
 * and loads the image at its page index. onResume builds the row of dots once, after the pager has
 * its adapter, and the selected dot's screen position steers taps on that row. The toolbar up
 * button, onBackPressed and the BACK key each call submitRequest with A4004/00003 before
 * finishing.
 */
package hk.org.ha.mshr.Setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.config.CryptoHelper;
import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.imaging.ImageLoader;
import app.drarevel.TimeoutActivity;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;

import java.text.Normalizer;

public class HowToUseDetail extends TimeoutActivity {
	
	Toolbar toolbar;
	TextView titleView;
	ViewPager pager;
	Intent intent;
	
	// The final detail information strings
	String appointmentKey = "My Appointment";
	/**
	 * These keys are both the intent extra names and the tag passed to the fragments;
	 * DetailFragment.onCreate compares the tag against the same literal text, so renaming a key
	 * here needs the matching literal changed there.
	 */
	String staffClinicKey = "Staff Clinic";
	String clinicalAlertKey = "My Clinical Alert";
    String radiologyKey = "My Radiology Reports";
	String medicationsKey = "My Medications";
	String laboratoryKey = "My Laboratory";
	
	String selectedTag;  // To be assigned one of the above strings
	
	// The string for the detail information received in the intent
	String detailInfo;
	
    /**
     * Built in onCreate with the page count read from imageArray; its getCount sets both the
     * number of pages and the number of dots.
     */
    DetailPagerAdapter pagerAdapter;
	
	// The image resource array
	TypedArray imageArray = null;
	/**
	 * Application context for preference lookups and colours; set in onCreate before setupToolbar,
	 * which reads it.
	 */
	Context appContext;
	MyApplication app;
	
	private LinearLayout dotsLayout;
	
    /**
     * Read in onResume for the current time in seconds and used to call resetSessionState when the
     * timeout check fires.
     */
    AppUtils sessionTimer = AppUtils.getInstance(this);

    // Screen position of the selected dot
  	int buttonX = 0;
  	int buttonY = 0;
  	
	// To calculate the pixel for the "8dp" for the dots size
	private float getDensity(){
		// dp-to-pixel scale factor, for example 2.0 on a screen where 1 dp is 2 px.
		return getResources().getDisplayMetrics().density; 
	}
	
	/**
	 * Reads the pager's adapter count, so the adapter must already be set; onResume calls this
	 * only after onCreate has done so. One dot is added per page in page order, so dot index i
	 * matches page i, which onPageSelected relies on.
	 */
	private void setupDots(){
		
		// Get the LinearLayout for the dots
		dotsLayout = (LinearLayout) findViewById(R.id.howToUseDetailDots);
		// Treats any touch on the dot row as a single step: a raw x left of the selected dot's
		// stored screen x goes back one page, anything else goes forward one.
		dotsLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// getRawX is in screen coordinates, matching the getLocationOnScreen value kept in
				// buttonX. Until a page is selected buttonX is still 0, so taps always take the
				// forward branch.
				int x = (int) event.getRawX();

				// Left
				if (x < buttonX) { 
					int currentPage = pager.getCurrentItem();	// Get current page
					if (currentPage > 0){
						currentPage--;	// Go to left if not first page
					}
					// On page 0 the index is left at 0, so this reselects the current page.
					pager.setCurrentItem(currentPage);
				}
				else{
					int currentPage = pager.getCurrentItem();	// Get current page
		            int numPages = pager.getAdapter().getCount();	// Get total no. of pages
		            if (currentPage + 1 <= numPages){
		                currentPage++;	// Go to right if not last page
		            }
					pager.setCurrentItem(currentPage);
				}
				
				// Returning false leaves the event unconsumed, so the layout's normal touch
				// handling still runs after this listener.
				return false;
			}
		});
		
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			Button dot = new Button(this);
			
			// Resize the size to 8dp (actual size varies among different pixel densities)
			int size = (int) (8 * getDensity());
			
			// The default first dot - filled
			if (i == 0) {
				// The first dot starts filled to match the pager's default first item;
				// onPageSelected moves the fill after that.
				dot.setBackgroundResource(R.drawable.shape_circle_filled);
			// Others - not filled
			} else {
				dot.setBackgroundResource(R.drawable.shape_circle_not_filled);
			}

			// With density 2.0, size is (int)(8 * 2.0) = 16 px square; the 8 px side margins are
			// raw pixels and do not scale with density.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(8, 0, 8, 0);
			dot.setLayoutParams(params);
			dotsLayout.addView(dot);
		}
	}
	
	/**
	 * Must run after intent and appContext are set in onCreate. The title is a PreferenceStore
	 * entry picked by the first present extra, in the same order as onCreate, so title and images
	 * refer to the same feature; with no matching extra the title is left unset.
	 */
	private void setupToolbar(){
		toolbar = (Toolbar) findViewById(R.id.tool_bar_howToUseDetail);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.drawable.btn_back_white);

		titleView = (TextView) toolbar.findViewById(R.id.tool_bar_text);
		
		new LanguageSetting(this).getLanguage();
		
		// Set the title to "My appointment"
		if (intent.getStringExtra(appointmentKey) != null) {
			titleView.setText((String)PreferenceStore.getSetting(2,"MyAppointmentsInfo", 4, appContext).getValue());
		// Set the title to "Staff Clinic"
		}else if (intent.getStringExtra(staffClinicKey) != null) {
			titleView.setText((String)PreferenceStore.getSetting(2,"StaffClinic", 4, appContext).getValue());
		// Set the title to "My Clinical Alerts"
		}else if (intent.getStringExtra(clinicalAlertKey) != null) {
			titleView.setText((String)PreferenceStore.getSetting(2,"MyClinicalAlerts", 4, appContext).getValue());
		// Set the title to "My Radiology Reports"
		}else if (intent.getStringExtra(radiologyKey) != null) {
			titleView.setText((String)PreferenceStore.getSetting(2,"MyRadiologyReports", 4, appContext).getValue());
		// Set the title to "My Medications"
		}else if (intent.getStringExtra(medicationsKey) != null) {
			titleView.setText((String)PreferenceStore.getSetting(2,"MyMedications", 4, appContext).getValue());
		// Set the title to "My Laboratory"
		}else if (intent.getStringExtra(laboratoryKey) != null) {
			titleView.setText((String)PreferenceStore.getSetting(2,"MyLaboratoryReports", 4, appContext).getValue());
		}
		
				//	== TOOLBAR background with primary color ==
		toolbar.setBackgroundColor(ContextCompat.getColor(appContext, R.color.TOOLBAR_PRIMARY_COLOR));

		// Up navigation sends the same submitRequest codes as the hardware back paths before
		// finishing.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				submitRequest("A4004","00003","");
				finish();	// Return the previous activity
			}
		});
		
		titleView.setTextColor(ContextCompat.getColor(appContext, R.color.TOOLBAR_TEXT_PRIMARY_COLOR));
		
		
	}

	/**
	 * Ignores the params it is given and always passes this screen's fixed A4004/00003 array to
	 * the superclass.
	 */
	@Override
	public void submitDefaults(String[] params){
		super.submitDefaults(new String[]{"A4004","00003",""});
	}
	
	
	// Reset dots to unfilled status
	private void resetDotBackgrounds(){
		// Every child of dotsLayout is cast to Button; the row holds only the dots added in
		// setupDots.
		for (int i = 0; i < dotsLayout.getChildCount(); i++){
			Button rb = (Button) dotsLayout.getChildAt(i);
			rb.setBackgroundResource(R.drawable.shape_circle_not_filled);
		}
	}

	/**
	 * Registered once from onResume together with setupDots; only onPageSelected does any work.
	 */
	private void setupPageListener(){
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
			
			@Override
			public void onPageSelected(int position) {
				// Clear the background of all dots
				resetDots(HowToUseDetail.this);
				// Set the background of the corresponding dot (position)
				Button rb = (Button) dotsLayout.getChildAt(position);
				// The page position is used directly as the dot's child index, because setupDots
				// adds one dot per page in order.
				rb.setBackgroundResource(R.drawable.shape_circle_filled);
				
				// Set a new (x,y) position for the button
				int location[] = new int[2];
				rb.getLocationOnScreen(location);	// Store (x,y) of the button in the location[] array
				
				// Update values for the listener in setupDots()
				updateButtonPosition(HowToUseDetail.this, location);
			}
		});
	}
	
	
	// To update the values (button's position)
	private void setButtonPosition(int[] location) {
		// location holds the screen x at index 0 and y at index 1, as filled by
		// getLocationOnScreen; the touch listener reads only buttonX.
		buttonX = location[0];
		buttonY = location[1];
	}
	
	
	@Override
	public void onBackPressed() {
		// Same request codes and finish as the toolbar's up button.
		submitRequest("A4004", "00003", "");
		finish();
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.how_to_use);

		
		app = (MyApplication) this.getApplication();
		// intent and appContext must be set here, before setupToolbar runs below, since it reads
		// both.
		intent = getIntent();
		appContext = this.getApplicationContext();
				
		// Assign the corresponding variables
		// My appointment 
		if (intent.getStringExtra(appointmentKey) != null) {
			// Extras are tested in a fixed order and the first non-null one wins, so an intent
			// carrying several keys is treated as the earliest of them.
			detailInfo = intent.getStringExtra(appointmentKey);
			// This English array is read here only for its length, while each fragment obtains its
			// own array for the current language, so each _tc array needs the same number of
			// entries.
			imageArray = getResources().obtainTypedArray(R.array.howtouse_appointment);
			selectedTag = appointmentKey;
		// Staff Clinic
		} else if (intent.getStringExtra(staffClinicKey) != null){
			detailInfo = intent.getStringExtra(staffClinicKey);
			imageArray = getResources().obtainTypedArray(R.array.howtouse_mshr_setting_staff_clinic);
			selectedTag = staffClinicKey;
		}
		// My Clinical Alerts
		else if (intent.getStringExtra(clinicalAlertKey) != null){
			detailInfo = intent.getStringExtra(clinicalAlertKey);
			imageArray = getResources().obtainTypedArray(R.array.howtouse_clinical_alert);
			selectedTag = clinicalAlertKey;
		}
		// My Radiology Reports
		else if (intent.getStringExtra(radiologyKey) != null){
			detailInfo = intent.getStringExtra(radiologyKey);
			imageArray = getResources().obtainTypedArray(R.array.howtouse_radiology_reports);
			selectedTag = radiologyKey;
		}
		// My Medications
		else if (intent.getStringExtra(medicationsKey) != null){
			detailInfo = intent.getStringExtra(medicationsKey);
			imageArray = getResources().obtainTypedArray(R.array.howtouse_medications);
			selectedTag = medicationsKey;
		}
		// My Laboratory
		else if (intent.getStringExtra(laboratoryKey) != null){
			detailInfo = intent.getStringExtra(laboratoryKey);
			imageArray = getResources().obtainTypedArray(R.array.howtouse_laboratory_reports);
			selectedTag = laboratoryKey;
		}
				
		setupToolbar();

		// If none of the six extras was present, imageArray and selectedTag are still null here,
		// so the launching intent must carry one of them before the adapter is built below.
		pager = (ViewPager) findViewById(R.id.detailPager);
		// Pass in the fragment manager, number of views and tag
        pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager(),imageArray.length(),selectedTag);
        // Recycled straight after its length is read, so it must not be used again; fragments
        // obtain their own arrays.
        imageArray.recycle();
        
        // The dots and page listener are added later in onResume, which depends on this adapter
        // already being set.
        pager.setAdapter(pagerAdapter);

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK is handled here and true is returned, so the key is consumed without passing it to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			submitRequest("A4004", "00003", "");
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// dotsLayout is null only until setupDots first runs, so the dots and page listener are
		// built on the first resume only, although onResume runs again each time the screen
		// returns.
		if (dotsLayout == null) {
			setupDots();
			setupPageListener();
		}
		
		// Return to the start screen once the app has been closed for an hour
		long closeAppTime = (Long) PreferenceStore.getSetting(3, "CLOSE_APP_TIME", 2, this).getValue();
		if ("1 Hour".equals(MyApplication.checkLogoutTime(sessionTimer.getNowSeconds() - closeAppTime, this))) {
			// After the session reset, MSHRViewActivity is opened and this screen plus the three
			// activities held by the application object are finished, so back navigation does not
			// return to them.
			sessionTimer.resetSessionState();
			startActivity(new Intent(this, MSHRViewActivity.class));
			finish();
			app.getMshrViewActivity().finish();
			app.getSettingsActivity().finish();
			app.getHowToUseActivity().finish();
		}
	}


   /**
    * Holds a page count fixed at construction and the feature tag; getItem creates a
    * DetailFragment carrying the position and the tag.
    */
   public static class DetailPagerAdapter extends FragmentPagerAdapter {
        private int count;
        private String tag;
        
        public DetailPagerAdapter(FragmentManager fm, int count, String tag) {
            super(fm);
            
            this.count = count;
            this.tag = tag;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public int getItemPosition(Object object) {
			return super.getItemPosition(object);
        }


        @Override
        public Fragment getItem(int position) {
            return DetailFragment.newInstance(position,tag);
        }
    }
   
   /**
    * Shows one page image: onCreate picks a language-specific image array from the tag,
    * onCreateView finds the ImageView, and onActivityCreated, which runs after both, loads the
    * array entry at this page's index.
    */
   public static class DetailFragment extends Fragment {
		
		private ImageView imageView;
		private int resourceId;
		private TypedArray imageIds;

		/**
		 * resId holds the page position, not a resource id; it is later used as an index into the
		 * image array.
		 */
		public static DetailFragment newInstance(int resId, String tag) {
			DetailFragment fragment = new DetailFragment();
			Bundle args = new Bundle();
			args.putInt("resId", resId);
			args.putString("TAG", tag);	
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The -1 fallback applies only when there are no arguments, but the tag lookup below
			// also reads the arguments, so fragments must be made through newInstance.
			resourceId = getArguments() != null ? getArguments().getInt("resId") : -1;

			//My Appointment
			if (getArguments().getString("TAG").equals("My Appointment")) {
				// A tag matching none of the six literals leaves imageIds null.
				String appLang = new LanguageSetting(getActivity()).getLanguage();
				CryptoHelper crypto = new CryptoHelper();
				
				// The language code goes through CryptoHelper encryption and then decryption
				// before the check; only an exact "en" selects the English array, and any other
				// value selects the _tc array.
				String encryptedData = crypto.encryptString(appLang);
				String decryptedData = crypto.decryptString(encryptedData);
				
				if (decryptedData.equals("en")){
					imageIds = getResources().obtainTypedArray(R.array.howtouse_appointment);
				} else {
					imageIds = getResources().obtainTypedArray(R.array.howtouse_appointment_tc);
				}
				
			//Staff Clinic
			} else if (getArguments().getString("TAG").equals("Staff Clinic")) {
				String appLang = new LanguageSetting(getActivity()).getLanguage();
				// NFKC normalisation turns compatibility characters in the code into standard form
				// before the exact "en" comparison; the branches below follow the same pattern.
				String normalizedAppLang = Normalizer.normalize(appLang,
						Normalizer.Form.NFKC);
				if (normalizedAppLang.equals("en")) {
					imageIds = getResources().obtainTypedArray(
							R.array.howtouse_mshr_setting_staff_clinic);
				} else {
					imageIds = getResources().obtainTypedArray(
							R.array.howtouse_mshr_setting_staff_clinic_tc);
				}
			//My Clinical Alert
			}else if (getArguments().getString("TAG").equals("My Clinical Alert")){
				String appLang = new LanguageSetting(getActivity()).getLanguage();
				String normalizedAppLang = Normalizer.normalize(appLang, Normalizer.Form.NFKC);
				
				if (normalizedAppLang.equals("en")) {
					imageIds = getResources().obtainTypedArray(R.array.howtouse_clinical_alert);
				} else {
					imageIds = getResources().obtainTypedArray(R.array.howtouse_clinical_alert_tc);
				}
			//My Radiology Reports
			}else if (getArguments().getString("TAG").equals("My Radiology Reports")){
				String appLang = new LanguageSetting(getActivity()).getLanguage();
				String normalizedAppLang = Normalizer.normalize(appLang, Normalizer.Form.NFKC);
				
				if (normalizedAppLang.equals("en")) {
					imageIds = getResources().obtainTypedArray(R.array.howtouse_radiology_reports);
				} else {
					imageIds = getResources().obtainTypedArray(R.array.howtouse_radiology_reports_tc);
				}
			//My Medications
			}else if (getArguments().getString("TAG").equals("My Medications")){
				String appLang = new LanguageSetting(getActivity()).getLanguage();
				String normalizedAppLang = Normalizer.normalize(appLang, Normalizer.Form.NFKC);
				
				if (normalizedAppLang.equals("en")) {
					imageIds = getResources().obtainTypedArray(R.array.howtouse_medications);
				} else {
					imageIds = getResources().obtainTypedArray(R.array.howtouse_medications_tc);
				}
			//My Laboratory
			}else if (getArguments().getString("TAG").equals("My Laboratory")){
				String appLang = new LanguageSetting(getActivity()).getLanguage();
				String normalizedAppLang = Normalizer.normalize(appLang, Normalizer.Form.NFKC);
				
				if (normalizedAppLang.equals("en")) {
					imageIds = getResources().obtainTypedArray(R.array.howtouse_laboratory_reports);
				} else {
					imageIds = getResources().obtainTypedArray(R.array.howtouse_laboratory_reports_tc);
				}
			}
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.how_to_use_page,
					container, false);
			
			// Kept for onActivityCreated, which runs after onCreateView and fills this view.
			imageView = (ImageView) rootView.findViewById(R.id.image);
			
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// resourceId, the page position, indexes the array chosen in onCreate; -1 comes back
			// when that entry is not a resource reference.
			int id = imageIds.getResourceId(resourceId, -1);
			ImageLoader.getInstance(getActivity().getApplicationContext()).load(id).into(imageView);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// imageIds is null when the tag matched no branch; each fragment recycles only the
			// array it obtained itself.
			if (imageIds != null) {
				imageIds.recycle();
			}
		}
	}
   
   
   // To update the listener dynamically
   // E.g. the button position is changed after ViewPager is slided, thus the 
   // listener needs to be updated.
   private static void updateButtonPosition(HowToUseDetail activity, int[] location) {
   	activity.setButtonPosition(location);
   }
   
   // Pass the info into reset the state and clear all existing background
   private static void resetDots(HowToUseDetail activity) {
   	activity.resetDotBackgrounds();
   }
}
