/*
 * Runs the screen where a user holds one temporarily reserved clinic slot, searches other dates
 * and times, and then confirms the slot or gives it up. onCreate decrypts the intent extras along
 * one of two paths, chosen by whether Entry is MyAppointmentDetail2, the path that later amends
 * through AmendBookingWithDependentTask. It then builds an earliest-slot button, one button per
 * available date and an other-clinic button. A date button opens a time picker whose listener
 * passes the combined date and time to checkSlot; the CheckSlotTask reply replaces
 * reservedDateTime and reservedApptSeq, restyles the buttons and restarts the hold countdown.
 * Confirming hands the held slot to a confirm or amend task, while back navigation, the
 * other-clinic button and countdown expiry each release it through ReleaseAppointmentTask first.
 */
package hk.org.ha.mshr.StaffClinic;

import app.analytics.model.ClinicInfo;
import app.analytics.model.Department;
import app.analytics.model.SessionState;

import app.config.CryptoHelper;
import app.config.PreferenceStore;

import app.core.AppUtils;
import app.core.IntentWrapper;
import app.core.LanguageSetting;

import app.drarevel.BaseActivity;
import app.drarevel.TimeoutActivity;

import app.model.AppointmentDetail;

import app.callback.JsonCallback;

import app.task.AmendBookingWithDependentTask;
import app.task.CheckSlotTask;
import app.task.ConfirmBookingTask;
import app.task.ReleaseAppointmentTask;
import app.task.UpdateTempSlotTask;

import app.widget.BookingTimePickerDialog;

import data.HospitalDataStore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import hk.org.ha.mshr.MSHRViewActivity;
import hk.org.ha.mshr.R;
import hk.org.ha.view.HAButton;
import hk.org.ha.view.HAScrollFrame;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StaffClinicBookingActivity extends TimeoutActivity {
	Context appContext;
	TextView infoText;
	private Toolbar toolbar;

	private TextView dateText;
	private CountDownTimer bookingTimer;
	private String language;
	ClinicInfo staffClinicItem;
	/**
	 * Two entries set in onCreate: index 0 is the highlight colour and index 1 is the name shown
	 * in the preferred-time heading.
	 */
	private ArrayList preferenceLabels = new ArrayList();

	/**
	 * Set to 1 after a time is picked; the earliest-slot button only acts while it is 1, and it
	 * resets the value to 0.
	 */
	private int dateChecked = 0;
	private boolean pendingFlag = false;
	/**
	 * 0 while the time picker is open; the picker's Cancel button sets it to 1 so timeSetListener
	 * skips the slot check.
	 */
	private int bookingState = 0;   
	/**
	 * confirmBooking only sends a request while this is 1.
	 */
	private int canConfirm = 1;

	private Department serviceGroup;
	private String hospitalCode, clinicCode, clinicShortName;
	String sourceActivity;
	String[] encryptedStaffItems;
	private AppointmentDetail appointmentDetail;
	private String previousApptSeq;
	/**
	 * Static, so these values live on the class rather than the instance, and onCreate overwrites
	 * them on each launch.
	 */
	private static String availableDateCount;
	private static String reservedDateTime;
	private static String reservedApptSeq;
	/**
	 * Day of month of the remembered pick; checkSlot sets it to -1 after an earliest-slot search
	 * so that no date matches it.
	 */
	private static int currentDayOfMonth;
	/**
	 * The remembered pick that showTimePicker reopens at; 99 means nothing has been picked yet.
	 */
	private static int selectedDay, selectedHour, selectedMinute;
	private static String reservedDateTimeFormat;
	private static String availableDateFormat;
	private static String initialReservedDateTime;
	/**
	 * Id of the slot button that checkSlot highlights after a successful search.
	 */
	private static int selectedSlotIndex;
	private String selectedDate;
	private int currentYear, currentMonth, currentDay, currentHour, currentMinute, currentSecond;
	private String dependentName, isDependent, encryptedDependentId, pendingDateTime, selectedHospital;
	/**
	 * Holds midnight today at first; after each time pick it holds the picked date and time.
	 */
	private Date today;
	/**
	 * Date strings in availableDateFormat, one for each date button.
	 */
	private ArrayList availableDates = new ArrayList(); 
	/**
	 * 1 lets navigateBack run; -1 while a release started by navigateBack is pending.
	 */
	private int backPressedGuard = 1;
	private static int densityDpi;
	/**
	 * The confirm button acts only while this is 1; its first press sets it to -1.
	 */
	private int confirmState = 1;


	/**
	 * Builds the whole screen in one pass: decrypt the extras, tint and label the views, build the
	 * slot buttons, then start the hold countdown. The order matters because later steps read
	 * fields set by earlier ones: populateTimeSlots needs availableDates and availableDateCount,
	 * and setupConfirmButton needs reservedDateTime.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131492931);
		appContext = this.getApplicationContext();
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// Kept in a static field so the text-size helpers used in applyLocale and in the button
		// builders can scale every label for this screen density.
		densityDpi = metrics.densityDpi;
		// Must run before setupToolbar, which switches on language; a switch on a null String
		// throws NullPointerException.
		applyLocale();
		setupToolbar();

		// Rebuilds today's date at midnight by formatting the calendar fields as yyyyMMdd and
		// parsing them back; for month 3 and day 7, toTwoDigits gives 03 and 07. Calendar.MONTH is
		// zero-based, hence the +1.
		Calendar c = Calendar.getInstance();
		this.currentYear = c.get(Calendar.YEAR);
		this.currentMonth = c.get(Calendar.MONTH) + 1;
		this.currentDay = c.get(Calendar.DAY_OF_MONTH);
		String sToday = "" + this.currentYear + toTwoDigits(this.currentMonth) + toTwoDigits(this.currentDay);
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		try {
			today = df.parse(sToday);
		} catch (ParseException e) {
			AppUtils.logError(e.toString());
		}

		// Read the booking extras
		final Intent curIntent = getIntent();
		if (curIntent != null) {
			if (getIntent().getExtras() != null) {
				final CryptoHelper crypto = new CryptoHelper();
				// Each extra is an encrypted string that is NFKC-normalised before CryptoHelper
				// decrypts it. When Entry decrypts to MyAppointmentDetail2, the extras also carry
				// previousApptSeq, an AppointmentDetail parcelable and selectedHospital, which
				// confirmBooking later passes to AmendBookingWithDependentTask; any other Entry
				// takes the branch below.
				if (crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("Entry"), Normalizer.Form.NFKC)).equals("MyAppointmentDetail2")) {
					hospitalCode = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("hospitalCode"), Normalizer.Form.NFKC));
					clinicCode = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("clinicCode"), Normalizer.Form.NFKC));
					sourceActivity = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("Entry"), Normalizer.Form.NFKC));
					previousApptSeq = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("previousApptSeq"), Normalizer.Form.NFKC));
					availableDateCount = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("noOfAvailableDate"), Normalizer.Form.NFKC));
					// The chained assignment keeps the first reserved slot in
					// initialReservedDateTime, while reservedDateTime is replaced by each
					// successful checkSlot.
					initialReservedDateTime = reservedDateTime = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("reservedDateTime"), Normalizer.Form.NFKC));
					reservedApptSeq = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("reservedApptSeq"), Normalizer.Form.NFKC));
					availableDateFormat = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("availableDateFormat"), Normalizer.Form.NFKC));
					reservedDateTimeFormat = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("reservedDateTimeFormat"), Normalizer.Form.NFKC));
					dependentName = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("DependentName"), Normalizer.Form.NFKC));
					isDependent = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("IsDependent"), Normalizer.Form.NFKC));
					encryptedDependentId = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("EncryptedDependentID"), Normalizer.Form.NFKC));
					selectedHospital = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("selectedHospital"), Normalizer.Form.NFKC));

					try {
						// availableDateList arrives as an encrypted, Java-serialised ArrayList of
						// date strings. If decoding throws, the error is only logged and
						// availableDates stays the empty list from its initialiser, so
						// populateTimeSlots builds no date buttons.
						if (getIntent().hasExtra("availableDateList")) {
							final IntentWrapper wrapper = new IntentWrapper(getIntent());
							wrapper.setWrappedIntent(getIntent());
							final Intent myIntent = wrapper.requireExtra("availableDateList");
							final Bundle myExtras = myIntent.getExtras();
							final String mapToString = myExtras.getString("availableDateList");
							final String normalizeString = Normalizer.normalize(mapToString, Normalizer.Form.NFKC);
							availableDates = (ArrayList) deserializeObject(crypto.decryptBytes(normalizeString));
						} 
					} catch (IOException e) {
						AppUtils.logError(e.toString());
					} catch (ClassNotFoundException e) {
						AppUtils.logError(e.toString());
					}
					// Read straight from the intent, not decrypted; on this path onCreate and
					// confirmBooking both dereference it, so it must be present.
					appointmentDetail = curIntent.getParcelableExtra("AppointmentDetail");

					// clinicShortName stays null when HospitalDataStore has no unit for these
					// codes.
					ClinicInfo clinicInfo = HospitalDataStore.getUnit(hospitalCode, clinicCode);

					if (clinicInfo != null) {
						clinicShortName = clinicInfo.getShortName();
					}

				} else {					
					// On this path the clinic short name comes from the extras instead of
					// HospitalDataStore, and the staff clinic item is deserialised as well.
					sourceActivity = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("Entry"), Normalizer.Form.NFKC));
					clinicShortName = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("Clinic_Short_Name"), Normalizer.Form.NFKC));
					encryptedStaffItems = curIntent.getStringArrayExtra("Encrypted_Staff_Item");
					availableDateCount = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("noOfAvailableDate"), Normalizer.Form.NFKC));
					initialReservedDateTime = reservedDateTime = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("reservedDateTime"), Normalizer.Form.NFKC));
					reservedApptSeq = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("reservedApptSeq"), Normalizer.Form.NFKC));
					availableDateFormat = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("availableDateFormat"), Normalizer.Form.NFKC));
					reservedDateTimeFormat = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("reservedDateTimeFormat"), Normalizer.Form.NFKC));
					dependentName = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("DependentName"), Normalizer.Form.NFKC));
					isDependent = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("IsDependent"), Normalizer.Form.NFKC));
					encryptedDependentId = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("EncryptedDependentID"), Normalizer.Form.NFKC));

					try {
						final IntentWrapper wrapper = new IntentWrapper(getIntent());
						wrapper.setWrappedIntent(getIntent());

						if (getIntent().hasExtra("availableDateList")) {
							final Intent myIntent = wrapper.requireExtra("availableDateList");
							final Bundle myExtras = myIntent.getExtras();
							final String mapToString = myExtras.getString("availableDateList");
							final String normalizeString = Normalizer.normalize(mapToString, Normalizer.Form.NFKC);
							availableDates = (ArrayList) deserializeObject(crypto.decryptBytes(normalizeString));
						} 

						if (getIntent().hasExtra("StaffClinicItem")) {
							final Intent myIntent = wrapper.requireExtra("StaffClinicItem");
							final Bundle myExtras = myIntent.getExtras();
							// The value must be text, because it is cast to CharSequence before
							// normalisation.
							final Object mapToString = myExtras.get("StaffClinicItem");
							final String normalizeString = Normalizer.normalize((CharSequence) mapToString, Normalizer.Form.NFKC);
							staffClinicItem = (ClinicInfo) deserializeObject(crypto.decryptBytes(normalizeString));
						} 

					} catch (IOException e) {
						AppUtils.logError(e.toString());
					} catch (ClassNotFoundException e) {
						AppUtils.logError(e.toString());
					}			

					clinicCode = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("clinicCode"), Normalizer.Form.NFKC));
					hospitalCode = crypto.decryptString(Normalizer.normalize(getIntent().getExtras().getString("hospitalCode"), Normalizer.Form.NFKC)); 

				}

			}

		}
		// When a service group is found, its title is used as a hex colour for the toolbar and the
		// notice bar; Color.parseColor throws IllegalArgumentException on a malformed value. At
		// this point infoText still points to the toolbar title set up in setupToolbar.
		serviceGroup = HospitalDataStore.findServiceGroup(hospitalCode, clinicCode);
		if (serviceGroup != null) {
			toolbar.setBackgroundColor(Color.parseColor("#" + serviceGroup.getTitle()));
			infoText.setText((String) PreferenceStore.getSetting(2, serviceGroup.getCode(), 4, StaffClinicBookingActivity.this).getValue());
			findViewById(R.id.notice_information).setBackgroundColor(Color.parseColor("#" + serviceGroup.getTitle()));
		} 

		TextView originalAppointment = findViewById(R.id.original_appointment_info);
		// Only the amend path explains which appointment will be replaced. The template's %@
		// markers are filled in order: the dependent name first, then the localised clinic short
		// name. Other entries hide this view.
		if (sourceActivity.equals("MyAppointmentDetail2")) {
			String clinicSN = (String) PreferenceStore.getSetting(2, AppUtils.getInstance().getLocalizedText(appointmentDetail.getAppointment().getHospitalCd(), appointmentDetail.getAppointment().getClinicCode(), appContext), 4, appContext).getValue();
			String sOriginalAppointment;
			if (isDependent.equals("Y")) {
				sOriginalAppointment = ((String) PreferenceStore.getSetting(2, "OriginalAppointmentCancelDependent", 4, StaffClinicBookingActivity.this).getValue())
						.replaceFirst("%@", appointmentDetail.getAppointment().getDependentName()).replaceFirst("%@", clinicSN);
			} else {
				sOriginalAppointment = ((String) PreferenceStore.getSetting(2, "OriginalAppointmentCancel", 4, StaffClinicBookingActivity.this).getValue()).replaceFirst("%@", clinicSN);
			}
			originalAppointment.setText(sOriginalAppointment);
		} else {
			originalAppointment.setVisibility(View.GONE);
		}
		submitRequest("A6003", "00000", "");

		final HAScrollFrame scrollFrame = (HAScrollFrame) findViewById(R.id.scrollFrame);
		HAScrollFrame.addIconViews(this, scrollFrame);
		// infoText is reused as a scratch reference for each label in turn; after this block it
		// points to the confirm button, and later methods repoint it before use.
		infoText = (TextView) findViewById(R.id.notice_information);
		infoText.setText((String) PreferenceStore.getSetting(2, clinicShortName, 4 ,StaffClinicBookingActivity.this).getValue());
		BaseActivity.applyTextSize(infoText, densityDpi, BaseActivity.ListItemType.StaffClinicBookingHeader);
		infoText = (TextView) findViewById(R.id.booking_info1);
		infoText.setText((String) PreferenceStore.getSetting(2, "EarliestAvailableTimeSlot", 4, StaffClinicBookingActivity.this).getValue());
		BaseActivity.applyTextSize(infoText, densityDpi, BaseActivity.ListItemType.StaffClinicBookingHeader);
		infoText = (TextView) findViewById(R.id.booking_info2);

		//put colour
		String setPrefernce = (String)PreferenceStore.getSetting(2, "PreferredTimeSlotFor", 4, StaffClinicBookingActivity.this).getValue();
		if (isDependent.equals("Y")) {
			preferenceLabels.add("#FFC000");
			preferenceLabels.add(dependentName.trim().toString() + " ");

		} else { 
			preferenceLabels.add("yellow");
			if (language.equals("zh")) {
				preferenceLabels.add("\u6211");
			} else {
				preferenceLabels.add("Myself");
			}
		}
		setPrefernce = setPrefernce.replace("%@", "<b><font color=\"#0070c0\"><span style=\"background-color:" + ((String)preferenceLabels.get(0)) + "\">" +((String)preferenceLabels.get(1)) + "</span></font></b>");

		infoText.setText(Html.fromHtml(setPrefernce));
		BaseActivity.applyTextSize(infoText, densityDpi, BaseActivity.ListItemType.StaffClinicBookingHeader);
		infoText = (TextView) findViewById(R.id.bookingConfirm_button);
		infoText.setText((String) PreferenceStore.getSetting(2, "ConfirmBooking", 4, StaffClinicBookingActivity.this).getValue());
		BaseActivity.applyTextSize(infoText, densityDpi, BaseActivity.ListItemType.Text);

		Calendar mCalendar = java.util.Calendar.getInstance();
		final int defaultDay = mCalendar.get(Calendar.DAY_OF_MONTH);

		// 99 marks that no time has been picked: showTimePicker opens at the current time while
		// selectedHour and selectedMinute are both 99, and no day of month equals 99.
		selectedDay = 99;
		selectedHour = 99;
		selectedMinute = 99;
		currentDayOfMonth = 99; 
		showReservedDate(reservedDateTime);
		// availableDateCount must be a decimal string, or Integer.parseInt throws
		// NumberFormatException. It caps how many dates get buttons.
		populateTimeSlots(Integer.parseInt(availableDateCount));
		final ScrollView sv = (ScrollView) findViewById(R.id.scrollBar);
		HAScrollFrame.attachToScrollView(sv);
		setupConfirmButton();
		// The countdown starts last, after every view it touches exists; every release path calls
		// bookingTimer.cancel and relies on the timer being set here.
		createBookingCountdown();
	}

	/**
	 * Opens the time picker for one available date and chooses its starting time from the
	 * remembered pick. Only monthOfYear 999 does anything, and 999 is the value the date buttons
	 * pass.
	 */
	private void showTimePicker(final int monthOfYear, String dateStr) {
		// The default start is 08:00, kept when the date is not today and does not match the
		// remembered day.
		int hourOfDay = 8;
		int minute = 0;
		if (monthOfYear == 999) {
			SimpleDateFormat receivedDate = new SimpleDateFormat(availableDateFormat);
			try {
				Date slotDate = receivedDate.parse(dateStr);
				int slotDay = slotDate.getDate();
				Calendar calendar = Calendar.getInstance();
				// Date.getYear counts from 1900 and getMonth is zero-based like Calendar.MONTH, so
				// these three tests mean the slot date is today. For today, start at the current
				// time unless a pick on the same day of month is remembered. For another day,
				// restore the remembered pick only if its day of month matches: a remembered pick
				// of 10:30 on the 14th reopens a date on the 14th at 10:30.
				if (slotDay == calendar.get(Calendar.DATE) && slotDate.getMonth() == calendar.get(Calendar.MONTH)
						&& slotDate.getYear() + 1900 == calendar.get(Calendar.YEAR)) {
					if (selectedHour == 99 && selectedMinute == 99) {
						hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
						minute = calendar.get(Calendar.MINUTE);
					} else if (slotDay == currentDayOfMonth) {
						hourOfDay = selectedHour;
						minute = selectedMinute;
					} else {
						hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
						minute = calendar.get(Calendar.MINUTE);
					}
				} else if (slotDay == currentDayOfMonth) {
					hourOfDay = selectedHour;
					minute = selectedMinute;
				}

			} catch (ParseException e) {
				// An unparseable date opens the picker at 00:00.
				AppUtils.logError(e.toString());
				hourOfDay = 0;
				minute = 0;
			}

			final BookingTimePickerDialog tpd = new BookingTimePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
					timeSetListener, hourOfDay, minute, false);
			// set title for time display
			tpd.setTitle("");
			tpd.setCanceledOnTouchOutside(false);
			TextView txtMsg = new TextView(this);
			try {
				// pendingDateTime carries this date to timeSetListener, which appends the picked
				// time. It is set before formatting, so a formatting failure still leaves it set.
				pendingDateTime = dateStr;
				txtMsg.setText(formatBookingDate(dateStr, availableDateFormat));
			} catch (ParseException e) {
				AppUtils.logError(e.toString());
			}
			txtMsg.setGravity(Gravity.CENTER);
			txtMsg.setTextColor(ContextCompat.getColor(appContext, 2131099677));
			txtMsg.setTextSize(22);
			tpd.setCustomTitle(txtMsg);
			txtMsg = new TextView(this);
			txtMsg.setText((String) PreferenceStore.getSetting(2, "MyPreferredAppointmenTime", 4, tpd.getContext()).getValue());
			txtMsg.setGravity(Gravity.CENTER);
			tpd.setMessage(txtMsg.getText().toString());
			// Reset so that timeSetListener runs its slot check; the Cancel button below sets
			// bookingState to 1 to stop it.
			bookingState = 0;
			canConfirm = 1;
			findViewById(R.id.booking_info1).setVisibility(View.VISIBLE);
			// Passing tpd as the listener leaves the CheckSlot press to the dialog's own click
			// handling.
			tpd.setButton(AlertDialog.BUTTON_POSITIVE, (String) PreferenceStore.getSetting(2, "CheckSlot", 4, StaffClinicBookingActivity.this).getValue(), tpd);
			tpd.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
				}
			});
			// Cancel reports the action, sets bookingState to 1 so that any later onTimeSet
			// returns before checking a slot, and closes the dialog.
			tpd.setButton(AlertDialog.BUTTON_NEGATIVE, (String) PreferenceStore.getSetting(2, "Cancel", 4, StaffClinicBookingActivity.this).getValue(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (isDependent.equals("Y")) {
						submitRequest("A6003", "00015", "EncryptedDependentID=" + encryptedDependentId + ";DependentName=" + dependentName);
					} else {
						submitRequest("A6003", "00003", "");
					}
					bookingState = 1;
					canConfirm = 1;
					dialog.cancel();
				}

			});
			// Re-reads the language setting and reapplies the locale just before the dialog is
			// shown.
			applyLocale();
			tpd.show();
			
		}
	}

	private void restartBookingCountdown() {

		createBookingCountdown();

	}

	/**
	 * Turns a picked time into a slot search. The date in pendingDateTime, plus a space and HH:mm,
	 * must parse with reservedDateTimeFormat; for example, date D at 9:05 becomes "D 09:05".
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (isDependent.equals("Y")) {
				submitRequest("A6003", "00016", "time= " + toTwoDigits(hourOfDay) + ":" + toTwoDigits(minute) + ";EncryptedDependentID=" + encryptedDependentId + ";DependentName=" + dependentName);
			} else {
				submitRequest("A6003", "00004", "time= " + toTwoDigits(hourOfDay) + ":" + toTwoDigits(minute));
			}
			// bookingState is 1 only after Cancel in the picker; the choice is still reported, but
			// no slot is checked.
			if (bookingState == 1) {
				return;
			}

			String bookingDate = pendingDateTime;
			try {
				String nearestDate = bookingDate + " " + toTwoDigits(hourOfDay) + ":" + toTwoDigits(minute);
				SimpleDateFormat nearestFormat = new SimpleDateFormat(reservedDateTimeFormat);
				// en and zh do the same work: they store the picked moment in today and keep a
				// display copy in ApptDtm_DateTime_Format with line breaks removed. Other
				// languages keep the raw string. checkSlot later reads today as the remembered
				// pick for the next showTimePicker.
				switch (language) {
					case "en": {
						Date formatNearestDate = nearestFormat.parse(nearestDate);

						SimpleDateFormat apptFormat = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "ApptDtm_DateTime_Format", 4, view.getContext()).getValue());
						today = formatNearestDate;

						initialReservedDateTime = apptFormat.format(formatNearestDate).replace("\n", "").replace("\r", "");
						break;
					}
					case "zh": {
						Date formatNearestDate = nearestFormat.parse(nearestDate);

						SimpleDateFormat apptFormat = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "ApptDtm_DateTime_Format", 4, view.getContext()).getValue());
						today = formatNearestDate;

						initialReservedDateTime = apptFormat.format(formatNearestDate).replace("\n", "").replace("\r", "");
						break;
					}
					default: {
						Date formatNearestDate = nearestFormat.parse(nearestDate);
						today = formatNearestDate;
						initialReservedDateTime = nearestDate;
						break;
					}
				}

				// The search uses the raw combined string, not the display copy; checkSlot parses
				// it back with reservedDateTimeFormat when the reserved day differs from the
				// picked day.
				checkSlot(nearestDate, "otherDate");

				infoText = (TextView) findViewById(R.id.booking_info1);
				infoText.setText((String) PreferenceStore.getSetting(2, "EarliestAvailableTimeSlotPerYourPreference", 4 ,view.getContext()).getValue());

			} catch (ParseException e) {
				AppUtils.logError(e.toString());
			}
			// Set even when parsing failed; it arms the earliest-slot button, which only acts
			// while this is 1.
			dateChecked = 1;
		}
	};

	/**
	 * Refreshes the current date fields and shows the held slot in reserved_date using
	 * DateTime_Appt_Full_Format for en and zh. For any other language the view keeps its existing
	 * text. Parse failures are only logged and leave the text as it was.
	 */
	private void showReservedDate(String reservedDateTime) {
		dateText = (TextView) findViewById(R.id.reserved_date);
		Calendar mCalendar = java.util.Calendar.getInstance();
		currentYear = mCalendar.get(Calendar.YEAR);
		currentMonth = mCalendar.get(Calendar.MONTH) + 1;
		currentDay = mCalendar.get(Calendar.DATE);
		currentHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		currentMinute = mCalendar.get(Calendar.MINUTE);
		try {
			String date = formatApptDate(reservedDateTime, reservedDateTimeFormat);
			SimpleDateFormat apptFormat = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "ApptDtm_DateTime_Format", 4, StaffClinicBookingActivity.this).getValue());

			Date reservedSlotDate = apptFormat.parse(date);

			int reservedDay = reservedSlotDate.getDate();

		} catch (ParseException e) {
			AppUtils.logError(e.toString());
		}
		// This is the colour that confirmBooking reports as green; checkSlot switches to another
		// colour, reported as orange, when the reserved day differs from the picked day.
		dateText.setTextColor(ContextCompat.getColor(appContext, 2131099657));
		infoText = (TextView) findViewById(R.id.booking_info1);
		infoText.setText((String) PreferenceStore.getSetting(2, "EarliestAvailableTimeSlot", 4, StaffClinicBookingActivity.this).getValue());
		try {
			// Date formats
			DateFormat df = new SimpleDateFormat(reservedDateTimeFormat);
			Date d;
			switch (language) {
				case "en": {
					d = df.parse(reservedDateTime);
					String displayText = BaseActivity.formatDate(appContext, d, (String) PreferenceStore.getSetting(2, "DateTime_Appt_Full_Format", 4, StaffClinicBookingActivity.this).getValue());
					dateText.setText(displayText);
					break;
				}
				case "zh": {
					d = df.parse(reservedDateTime);
					String displayText = BaseActivity.formatDate(appContext, d, (String) PreferenceStore.getSetting(2, "DateTime_Appt_Full_Format", 4, StaffClinicBookingActivity.this).getValue());
					dateText.setText(displayText);
					break;
				}

			}

		} catch (ParseException e) {
			AppUtils.logError(e.toString());
		}
	}

	// Button ids are their index: 0 is the earliest slot, the last one is the other-clinic button
	private void populateTimeSlots(final int limit) {
		@SuppressWarnings("unused")
		ArrayList timeSlotName = new ArrayList();
		// The buttons are the earliest-slot button, one per shown date and the other-clinic
		// button, so there are two more than the dates shown. With limit 5 and three dates, total
		// is 5: id 0 is earliest, ids 1 to 3 are dates and id 4 is other clinic. With no dates,
		// only ids 0 and 1 exist.
		int total = Math.min(limit, availableDates.size()) + 2;

		Calendar mCalendar = java.util.Calendar.getInstance();
		currentYear = mCalendar.get(Calendar.YEAR);
		currentMonth = mCalendar.get(Calendar.MONTH) + 1;
		currentDay = mCalendar.get(Calendar.DATE);
		String cm = monthName(currentMonth);

		LinearLayout bookingTimeBar = findViewById(R.id.staff_clinic_booking_options_list);

		for (int i = 0; i < total; i++) {
			final HAButton timeSlotButton = new HAButton(this);
			timeSlotButton.setId(i);
			timeSlotButton.setTextSize((float) 17);
			TextView notice = null;
			// The earliest button starts in the highlighted style that checkSlot later gives to
			// the selected button.
			if (i == 0) {
				timeSlotButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

				timeSlotButton.setBackgroundResource(2131230901);
				timeSlotButton.setTextColor(ContextCompat.getColor(appContext, 2131099839));
				timeSlotButton.setText((String) PreferenceStore.getSetting(2, "EarliestAvailableTimeSlot", 4, StaffClinicBookingActivity.this).getValue());
				BaseActivity.applyTextSize(timeSlotButton, densityDpi, BaseActivity.ListItemType.Text);
				timeSlotButton.setTransformationMethod(null);
				timeSlotButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (isDependent.equals("Y")) {
							submitRequest("A6003", "00013", "EncryptedDependentID=" + encryptedDependentId + ";DependentName=" + dependentName);
						} else {
							submitRequest("A6003", "00001", "");
						}
						// The button only acts after a time has been picked. It then enables and
						// restyles the confirm button and searches from the current moment,
						// formatted with reservedDateTimeFormat. Finally it clears dateChecked, so
						// a second press does nothing until another time is picked.
						if (dateChecked == 1) {
							Button bookingButton = (Button) findViewById(R.id.bookingConfirm_button);
							bookingButton.setEnabled(true);
							bookingButton.setBackgroundResource(2131230896);
							bookingButton.setTextColor(ContextCompat.getColor(appContext, 2131099657));
							Calendar calendar = Calendar.getInstance();
							Date myDate = calendar.getTime();
							SimpleDateFormat receivedDate = new SimpleDateFormat(reservedDateTimeFormat);

							final String currentDateString = receivedDate.format(myDate);
							infoText = (TextView) findViewById(R.id.booking_info1);
							infoText.setText((String) PreferenceStore.getSetting(2, "EarliestAvailableTimeSlot", 4, StaffClinicBookingActivity.this).getValue());
							selectedSlotIndex = v.getId();
							checkSlot(currentDateString, "earliestDate");
							dateChecked = 0;
						}
					}

				});
				LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(35, 10, 35, 10);
				timeSlotButton.setLayoutParams(params);
				bookingTimeBar.addView(timeSlotButton);

				notice = new TextView(this);
				notice.setText((String) PreferenceStore.getSetting(2, "QuotaAvailableOnTheDateBelow", 4, StaffClinicBookingActivity.this).getValue());

				notice.setTextColor(ContextCompat.getColor(appContext, 2131099716));
				BaseActivity.applyTextSize(notice, densityDpi, BaseActivity.ListItemType.Watermark);
				notice.setGravity(Gravity.CENTER);
				bookingTimeBar.addView(notice);



			} else if (i == (total - 1)) {
				 //allow other clinic
				if(AppUtils.getInstance().isBookingReleased(this) == true || !sourceActivity.equals("MyAppointmentDetail2")){

					timeSlotButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

					timeSlotButton.setBackgroundResource(2131230897);
					timeSlotButton.setTextColor(ContextCompat.getColor(appContext, 2131099716));
					timeSlotButton.setText((String) PreferenceStore.getSetting(2, "ChooseOtherClinic", 4, StaffClinicBookingActivity.this).getValue());

					timeSlotButton.setTransformationMethod(null);
					BaseActivity.applyTextSize(timeSlotButton, densityDpi, BaseActivity.ListItemType.Text);

					timeSlotButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The timer is cancelled first so that its onFinish cannot also
							// release the slot. Only resultCode 1 leaves the screen, returning the
							// other-clinic result to the caller.
							bookingTimer.cancel();
							if (isDependent.equals("Y")) {
								submitRequest("A6003", "00019", "EncryptedDependentID=" + encryptedDependentId + ";DependentName=" + dependentName);
							} else {
								submitRequest("A6003", "00007", "");
							}
							new ReleaseAppointmentTask(StaffClinicBookingActivity.this, hospitalCode, clinicCode, clinicShortName, reservedApptSeq, "StaffClinicBookingActivity", isDependent, encryptedDependentId, new JsonCallback() {

								@Override
								public void onResult(JSONObject jsonObject) {
									try {
										String respCode = jsonObject.getString("resultCode");

										if (respCode.equals("1")) {

											finishWithOtherClinic();
										}
									} catch (JSONException je) {
										AppUtils.logError(je.toString());
									}

								}

							}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
						}
					});
					LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					params.setMargins(35, 10, 35, 10);
					timeSlotButton.setLayoutParams(params);
					bookingTimeBar.addView(timeSlotButton);
				} else{
					// Even when hidden, the button is still added so that a view with id total - 1
					// exists; checkSlot restyles every id from 0 to total - 1 via findViewById and
					// would otherwise get null.
					timeSlotButton.setVisibility(View.GONE);
					LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					params.setMargins(35, 10, 35, 10);
					timeSlotButton.setLayoutParams(params);
					bookingTimeBar.addView(timeSlotButton);
				}
			} else {
				timeSlotButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));


				timeSlotButton.setBackgroundResource(2131230897);
				timeSlotButton.setTextColor(ContextCompat.getColor(appContext, 2131099716));
				BaseActivity.applyTextSize(timeSlotButton, densityDpi, BaseActivity.ListItemType.Text);
				try {

					// Button i shows entry i - 1 of availableDates; a parse failure leaves the
					// button without text.
					timeSlotButton.setText(formatBookingWeekdayDate((String) availableDates.get(i-1), availableDateFormat));
				} catch (ParseException e) {
					AppUtils.logError(e.toString());
				}
				timeSlotButton.setTransformationMethod(null);
				timeSlotButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The button id maps back to its date, and selectedSlotIndex records which
						// button checkSlot should highlight if the search succeeds.
						selectedDate = (String) availableDates.get(v.getId() - 1);

						if (isDependent.equals("Y")) {
							submitRequest("A6003", "00014", "date=" + selectedDate + ";EncryptedDependentID=" + encryptedDependentId + ";DependentName=" + dependentName);
						} else {
							submitRequest("A6003", "00002", "date=" + selectedDate);
						}
						selectedSlotIndex = v.getId();
						showTimePicker(999, selectedDate);
						canConfirm = 1;
					}

				});
				LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				params.setMargins(35, 5, 35, 5);
				timeSlotButton.setLayoutParams(params);
				bookingTimeBar.addView(timeSlotButton);
			}

		}
	}

	/**
	 * Reformats a date from mySDFormat into the DateTime_Booking_Date_Format pattern via
	 * BaseActivity.formatDate for en and zh. Any other language gets the input back unchanged.
	 * ParseException propagates to the caller.
	 */
	@SuppressLint("SimpleDateFormat")
	private String formatBookingDate(String myNearestDate, String mySDFormat) throws ParseException {
		DateFormat df = new SimpleDateFormat(mySDFormat);
		Date d;

		switch (language) {
			case "en":

				d = df.parse(myNearestDate);
				SimpleDateFormat sdftempEN = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "DateTime_Booking_Date_Format", 4, StaffClinicBookingActivity.this).getValue());
				myNearestDate = BaseActivity.formatDate(appContext, d, (String) PreferenceStore.getSetting(2, "DateTime_Booking_Date_Format", 4, StaffClinicBookingActivity.this).getValue());

				break;
			case "zh":

				d = df.parse(myNearestDate);
				SimpleDateFormat sdftempZH = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "Booking_Date_Format", 4, StaffClinicBookingActivity.this).getValue());
				myNearestDate = BaseActivity.formatDate(appContext, d, (String) PreferenceStore.getSetting(2, "DateTime_Booking_Date_Format", 4, StaffClinicBookingActivity.this).getValue());
				break;

		}
		return myNearestDate;
	}

	/**
	 * Reformats with SimpleDateFormat into ApptDtm_DateTime_Format for en and zh, and otherwise
	 * returns the input. checkSlot parses the result back with the same pattern to read the
	 * reserved day, so the pattern must round-trip.
	 */
	private String formatApptDate(String myNearestDate, String mySDFormat) throws ParseException {
		DateFormat df = new SimpleDateFormat(mySDFormat);
		Date d;

		switch (language) {
			case "en":

				d = df.parse(myNearestDate);
				myNearestDate = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "ApptDtm_DateTime_Format", 4, StaffClinicBookingActivity.this).getValue()).format(d);

				break;
			case "zh":

				d = df.parse(myNearestDate);
				myNearestDate = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "ApptDtm_DateTime_Format", 4, StaffClinicBookingActivity.this).getValue()).format(d);
				break;

		}
		return myNearestDate;
	}

	/**
	 * Handles replies with request code 200 and RESULT_OK; the encrypted pressButton extra names
	 * the follow-up. otherDate and earliestDate repeat a slot search for the encrypted
	 * searchDateTime, overOneMinAlertOK extends the hold through submitPressedButton, and
	 * confirmBooking confirms the slot. Any other value does nothing.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 200 && resultCode == RESULT_OK) {

			final CryptoHelper crypto = new CryptoHelper();
			final String btnPressed = crypto.decryptString(data.getStringExtra("pressButton"));
			switch (btnPressed) {
				// through timepicker dailog
				case "otherDate":
					final String otherDateTime = crypto.decryptString(data.getStringExtra("searchDateTime"));
					checkSlot(otherDateTime, "otherDate");
					break;
				// through earlier date button
				case "earliestDate":
					final String earliestDateTime = crypto.decryptString(data.getStringExtra("searchDateTime"));
					checkSlot(earliestDateTime, "earliestDate");
					break;
				case "overOneMinAlertOK":

					submitPressedButton("overOneMinAlertOK");
					break;
				case "confirmBooking":
					confirmBooking("confirmBooking");
					break;
			}
		}
	}

	/**
	 * Both this and onKeyDown route back presses through navigateBack and its guard.
	 */
	@Override
	public void onBackPressed() {
		navigateBack();
	}


	/**
	 * Leaves the screen only after the held slot is released. backPressedGuard is set to -1 so
	 * that repeated presses do nothing while the release runs. If the reply's resultCode is not 1,
	 * or the reply lacks it, restoreBackNavigation re-arms the guard and restarts the countdown
	 * cancelled here.
	 */
	private void navigateBack() {
		if (backPressedGuard != 1) {
			return;
		}
		backPressedGuard = -1;
		// In every branch, the session token and user id are cleared before the release request is
		// sent.
		SessionState.getInstance().setToken(""); 
		SessionState.getInstance().setUserId("");
		// StaffClinic, StaffClinicDetail and MyAppointmentDetail2 simply finish back to the
		// caller; any other entry opens StaffClinicMasterActivity before finishing.
		if (sourceActivity.equals("StaffClinic")) {
			bookingTimer.cancel();
			if (isDependent.equals("Y")) {
				submitRequest("A6003", "00020", "BacktoActivity=" + sourceActivity + ";EncryptedDependentID=" + encryptedDependentId + ";DependentName=" + dependentName);
			} else {
				submitRequest("A6003", "00008", "BacktoActivity=" + sourceActivity);
			}
			new ReleaseAppointmentTask(StaffClinicBookingActivity.this, hospitalCode, clinicCode, clinicShortName, reservedApptSeq, "StaffClinicBookingActivity", isDependent, encryptedDependentId, new JsonCallback() {
				@Override
				public void onResult(JSONObject jsonObject) {
					try {
						String respCode = jsonObject.getString("resultCode");

						if (respCode.equals("1")) {
							finish();
						} else {
							restoreBackNavigation();
						}
					} catch (JSONException je) {
						AppUtils.logError(je.toString());
						restoreBackNavigation();
					}

				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else if (sourceActivity.equals("StaffClinicDetail")) {
			bookingTimer.cancel();
			if (isDependent.equals("Y")) {
				submitRequest("A6003", "00020", "BacktoActivity=" + sourceActivity + ";EncryptedDependentID=" + encryptedDependentId + ";DependentName=" + dependentName);
			} else {
				submitRequest("A6003", "00008", "BacktoActivity=" + sourceActivity);
			}
			new ReleaseAppointmentTask(StaffClinicBookingActivity.this, hospitalCode, clinicCode, clinicShortName, reservedApptSeq, "StaffClinicBookingActivity", isDependent, encryptedDependentId, new JsonCallback() {
				@Override
				public void onResult(JSONObject jsonObject) {
					try {
						String respCode = jsonObject.getString("resultCode");

						if (respCode.equals("1")) {
							final Intent intent = new Intent();
							finish();
						} else {
							restoreBackNavigation();
						}
					} catch (JSONException je) {
						AppUtils.logError(je.toString());
						restoreBackNavigation();
					}

				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

		} else if (sourceActivity.equals("MyAppointmentDetail2")) {
			bookingTimer.cancel();
			if (isDependent.equals("Y")) {
				submitRequest("A6003", "00020", "BacktoActivity=" + sourceActivity + ";EncryptedDependentID=" + encryptedDependentId + ";DependentName=" + dependentName);
			} else {
				submitRequest("A6003", "00008", "BacktoActivity=" + sourceActivity);
			}
			new ReleaseAppointmentTask(StaffClinicBookingActivity.this, hospitalCode,
					clinicCode, clinicShortName, reservedApptSeq, "StaffClinicBookingActivity", isDependent, encryptedDependentId, new JsonCallback() {
				@Override
				public void onResult(JSONObject jsonObject) {
					try {
						String respCode = jsonObject.getString("resultCode");

						if (respCode.equals("1")) {
							finish();
						} else {
							restoreBackNavigation();
						}
					} catch (JSONException je) {
						AppUtils.logError(je.toString());
						restoreBackNavigation();
					}

				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			bookingTimer.cancel();
			if (isDependent.equals("Y")) {
				submitRequest("A6003", "00020", "BacktoActivity=" + sourceActivity + ";EncryptedDependentID=" + encryptedDependentId + ";DependentName=" + dependentName);
			} else {
				submitRequest("A6003", "00008", "BacktoActivity=" + sourceActivity);
			}
			new ReleaseAppointmentTask(StaffClinicBookingActivity.this, hospitalCode, clinicCode, clinicShortName, reservedApptSeq, "StaffClinicBookingActivity", isDependent, encryptedDependentId, new JsonCallback() {
				@Override
				public void onResult(JSONObject jsonObject) {
					try {
						String respCode = jsonObject.getString("resultCode");

						if (respCode.equals("1")) {

							new Intent().setClass(StaffClinicBookingActivity.this, MSHRViewActivity.class);
							startActivity(new Intent(StaffClinicBookingActivity.this, StaffClinicMasterActivity.class));
							finish();
						} else {
							restoreBackNavigation();
						}
					} catch (JSONException je) {
						AppUtils.logError(je.toString());
						restoreBackNavigation();
					}

				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}

	}

	

	
	/**
	 * Undoes navigateBack's lock after a failed release; the countdown is recreated because
	 * navigateBack cancelled it.
	 */
	private void restoreBackNavigation() {
		backPressedGuard = 1;
		createBookingCountdown();
	}

	/**
	 * Reads language from LanguageSetting and sets both the resource locale and the JVM default
	 * locale. Every SimpleDateFormat in this class is built without an explicit Locale, so month
	 * and weekday names follow the default set here. en and zh also size the reserved_date text;
	 * other languages fall back to English without resizing.
	 */
	private void applyLocale() {
		LanguageSetting languageSetting = new LanguageSetting(StaffClinicBookingActivity.this);
		language = languageSetting.getLanguage();
		int textSizeStyle = densityDpi;
		Resources res = this.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();

		dateText = (TextView)findViewById(R.id.reserved_date);
		switch (language) {
			case "en":        
				BaseActivity.applyTextSize(dateText, textSizeStyle, BaseActivity.ListItemType.StaffClinicBookingDateEN);
				conf.locale = Locale.ENGLISH;
				res.updateConfiguration(conf, dm);
				Locale.setDefault(Locale.US);
				break;

			case "zh":      
				BaseActivity.applyTextSize(dateText, textSizeStyle, BaseActivity.ListItemType.StaffClinicBookingDateCN);
				conf.locale = Locale.CHINESE;
				res.updateConfiguration(conf, dm);
				Locale.setDefault(Locale.TAIWAN);
				break;

			default:
				conf.locale = Locale.ENGLISH;
				res.updateConfiguration(conf, dm);
				Locale.setDefault(Locale.US);
				break;
		}
	}

	/**
	 * Needs language to be set by applyLocale first. Sets the title text and a navigation icon for
	 * each language, and sends the navigation click to navigateBack. onCreate may later recolour
	 * the toolbar with the service group colour.
	 */
	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.wai_action_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		infoText = (TextView) toolbar.findViewById(R.id.toolbar);
		infoText.setText((String) PreferenceStore.getSetting(2, "HAStaffClinicBooking", 4, StaffClinicBookingActivity.this).getValue());

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateBack();
			}
		});
		switch (language) {
			case "en":
				toolbar.setNavigationIcon(2131623938);
				break;
			case "zh":
				toolbar.setNavigationIcon(2131623939);
				break;
			default:
				toolbar.setNavigationIcon(2131623938);
		}
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setBackgroundColor(ContextCompat.getColor(appContext, 2131099657));
		infoText.setTextColor(ContextCompat.getColor(appContext, 2131099733));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Cancelling stops onFinish from releasing the slot and opening the timeout screen after this
	 * activity is gone; bookingTimer is set during onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		bookingTimer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Zero-pads values below 10 to two digits, so 7 gives 07 and 12 gives 12. It is used for clock
	 * fields and for calendar months and days.
	 */
	private static String toTwoDigits(int input) {

		if (input >= 10) {
			return String.valueOf(input);

		} else {

			return "0" + String.valueOf(input);
		}
	}

	/**
	 * The confirm button is hidden when no slot is held, and checkSlot shows or hides it after
	 * each search. confirmState lets it act only once: the first press confirms and sets it to -1.
	 */
	private void setupConfirmButton() {
		final HAButton confirmButton =  (HAButton) findViewById(R.id.bookingConfirm_button);
		if (reservedDateTime.equals("") || reservedDateTime.equals(null)) {
			confirmButton.setVisibility(View.INVISIBLE);
		}

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (confirmState != 1) {
					return;
				}
				confirmBooking("confirmBooking");
				confirmState= -1;
			}
		});
	}

	/**
	 * The back key is consumed here, so it always goes through navigateBack.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			navigateBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns RESULT_OK with the data URI chooesOtherClinic, so the caller can tell this exit
	 * apart from a plain finish.
	 */
	private void finishWithOtherClinic() {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setData(Uri.parse("chooesOtherClinic"));
		setResult(RESULT_OK, broadcastIntent);
		finish();
	}

	/**
	 * Maps 1 to 12 to English three-letter month names; any other value gives an empty string.
	 */
	private static String monthName(int month) {
		//used for the Calender Month
		String cm;
		switch(month) {
			case 1:  cm = "Jan";
				break;
			case 2:  cm = "Feb";
				break;
			case 3:  cm = "Mar";
				break;
			case 4:  cm = "Apr";
				break;
			case 5:  cm = "May";
				break;
			case 6:  cm = "Jun";
				break;
			case 7:  cm = "Jul";
				break;
			case 8:  cm = "Aug";
				break;
			case 9: cm = "Sep";
				break;
			case 10: cm = "Oct";
				break;
			case 11: cm = "Nov";
				break;
			case 12: cm = "Dec";
				break;
			default: cm = "";
				break;
		}
		return cm;
	}

	/**
	 * Asks CheckSlotTask for a slot for searchDateTime and applies the reply; pressButton is
	 * earliestDate or otherDate and decides how the result is shown. On success, the new slot
	 * replaces reservedDateTime and reservedApptSeq and the countdown restarts. On failure, the
	 * held slot is cleared and the confirm button is hidden.
	 */
	public void checkSlot(final String searchDateTime, final String pressButton) {
		new CheckSlotTask(this, hospitalCode, clinicCode, clinicShortName, reservedApptSeq, searchDateTime, pressButton, "StaffClinicBookingActivity", isDependent, encryptedDependentId, new JsonCallback() {

			@Override
			public void onResult(JSONObject jsonObject) {
				try {
					int resultCode; 
					String sResultCode;
					// A reply without resultCode is treated as 99 and goes to the error branch.
					if (jsonObject.has("resultCode")) {
						sResultCode = jsonObject.getString("resultCode");
					} else {
						sResultCode = "99";
					}
					resultCode = Integer.parseInt(sResultCode);


					if (resultCode == 0) {
						String temReservedDate = jsonObject.getString("reservedDateTime");
						reservedApptSeq = jsonObject.getString("reservedApptSeq");
						reservedDateTime = temReservedDate;

						// The reply's date is reformatted for display, then parsed back to read
						// its day of month.
						String reserveDate = formatApptDate(temReservedDate, reservedDateTimeFormat);
						dateText.setText(reserveDate);

						SimpleDateFormat formatDate = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "ApptDtm_DateTime_Format", 4, StaffClinicBookingActivity.this).getValue());
						Date reservedSlotDate = formatDate.parse(reserveDate);

						int reservedDay = reservedSlotDate.getDate();
						// today holds the last picked date and time, or midnight today before any
						// pick. Its day, hour and minute become the remembered pick, including
						// currentDayOfMonth, that showTimePicker restores.
						int todayDay = today.getDate();

						Calendar mCalendar = java.util.Calendar.getInstance();
						currentYear = mCalendar.get(Calendar.YEAR);
						currentMonth = mCalendar.get(Calendar.MONTH) + 1;
						currentDay = mCalendar.get(Calendar.DATE);
						currentHour = mCalendar.get(Calendar.HOUR_OF_DAY);
						currentMinute = mCalendar.get(Calendar.MINUTE);
						selectedDay = today.getDate();
						selectedHour = today.getHours();
						selectedMinute = today.getMinutes();

						currentDayOfMonth = todayDay;

						// A new reservation gets a fresh, full countdown.
						createBookingCountdown();

						switch (pressButton) {
							case "earliestDate": {
								// The earliest slot has no preferred time, so the picker defaults to 08:00
								currentDayOfMonth = -1;
								selectedHour = 8;
								selectedMinute = 0;
								dateText.setTextColor(
										ContextCompat.getColor(appContext, 2131099657));
								break;
							}
							default:
								// Only the day of month is compared. If the slot landed on a
								// different day from the one searched (for example, the 14th was
								// searched and the 15th returned), an alert fills in {searchDate},
								// {searchTime} and {reservedDate}. The date text then takes the
								// colour that confirmBooking reports as orange.
								if (todayDay != reservedDay) {
									String reservedDate, pickedDate;
									Date myDate = new SimpleDateFormat(reservedDateTimeFormat).parse(searchDateTime);
									SimpleDateFormat pickedDateFormat = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "Booking_Date_Format", 4, StaffClinicBookingActivity.this).getValue());

									pickedDate = pickedDateFormat.format(myDate);

									SimpleDateFormat timeFormat = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "Booking_Time_Format", 4, StaffClinicBookingActivity.this).getValue());

									String time = timeFormat.format(myDate);

									SimpleDateFormat reservedDateFormat = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "Booking_Date_Format", 4, StaffClinicBookingActivity.this).getValue());

									reservedDate = reservedDateFormat.format(reservedSlotDate);

									String msg = (String) PreferenceStore.getSetting(2, "EarliestAvailableNextWorkingDay", 4, StaffClinicBookingActivity.this).getValue();
									msg = msg.replace("{searchDate}", pickedDate)
											.replace("{searchTime}", time)
											.replace("{reservedDate}", reservedDate);

									dateText.setTextColor(ContextCompat.getColor(appContext, 2131099734));

									new AlertDialog.Builder(StaffClinicBookingActivity.this)
											.setMessage(msg)
											.setPositiveButton((String) PreferenceStore.getSetting(2, "OK", 4, StaffClinicBookingActivity.this).getValue(), new DialogInterface.OnClickListener() {

												@Override
												public void onClick(final DialogInterface dialog, final int which) {
												}
											})
											.show();
								} else {
									dateText.setTextColor(
											ContextCompat.getColor(appContext, 2131099657));
								}
								break;
						}

						// This is the same count as in populateTimeSlots, so ids 0 to btnCount - 1
						// are exactly the buttons built there. All are set to the unselected
						// style, then the button at selectedSlotIndex is highlighted.
						int btnCount = Math.min(Integer.parseInt(availableDateCount), availableDates.size()) + 2;

						for (int j = 0; j < btnCount; j++) {

							Button slotButton = (Button) findViewById(j);
							slotButton.setBackgroundResource(2131230897);
							slotButton.setTextColor(ContextCompat.getColor(appContext, 2131099716));
						}
						Button selectedButton = (Button) findViewById(selectedSlotIndex);
						selectedButton.setBackgroundResource(2131230901);
						selectedButton.setTextColor(ContextCompat.getColor(appContext, 2131099839));
						Button confirmButton = (Button) findViewById(R.id.bookingConfirm_button);
						confirmButton.setVisibility(View.VISIBLE);
					} else {	
						// Only the first errorInfo entry is read. E00003 with generalHandling N
						// stops the countdown; other errors leave it running.
						JSONObject errorInfo = jsonObject.getJSONArray("errorInfo").getJSONObject(0);
						String errCode = errorInfo.getString("errCode");
						String generalHandling; 
						if (errorInfo.has("generalHandling")) {
							generalHandling = errorInfo.getString("generalHandling");
						} else {
							generalHandling = null;
						}

						if ("N".equals(generalHandling)) {
							if (errCode.equals("E00003")) {
								bookingTimer.cancel();
							}

						}
						int btnCount = Math.min(Integer.parseInt(availableDateCount), availableDates.size()) + 2;
						for (int j = 0; j < btnCount; j++) {

							Button slotButton = (Button) findViewById(j);
							slotButton.setBackgroundResource(2131230897);
							slotButton.setTextColor(ContextCompat.getColor(appContext, 2131099716));
						}

						int todayDay = today.getDate();
						selectedDay = today.getDate();
						selectedHour = today.getHours();		
						selectedMinute = today.getMinutes();
						currentDayOfMonth = todayDay;

						// The held slot is cleared, so the reserved date shows empty and confirm
						// stays hidden until a later search succeeds.
						reservedApptSeq = "";
						reservedDateTime = "";
						dateText.setText(reservedDateTime);
						Button confirmButton = (Button) findViewById(R.id.bookingConfirm_button);
						confirmButton.setVisibility(View.INVISIBLE);

					}

				} catch (JSONException je) {
					AppUtils.logError(je.toString());
				} catch (ParseException e) {
					AppUtils.logError(e.toString());
				}

			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	/**
	 * Works like formatBookingDate but uses DateTime_Booking_WeekdayDate_Format; it produces the
	 * date button labels.
	 */
	@SuppressLint("SimpleDateFormat")
	private String formatBookingWeekdayDate(String myNearestDate, String mySDFormat) throws ParseException {
		DateFormat df = new SimpleDateFormat(mySDFormat);
		Date d;

		switch (language) {
			case "en":

				d = df.parse(myNearestDate);
				SimpleDateFormat sdftempEN = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "Booking_DateWeek_Format", 4, StaffClinicBookingActivity.this).getValue());
				myNearestDate = BaseActivity.formatDate(appContext, d, (String) PreferenceStore.getSetting(2, "DateTime_Booking_WeekdayDate_Format", 4, StaffClinicBookingActivity.this).getValue());

				break;
			case "zh":

				d = df.parse(myNearestDate);
				SimpleDateFormat sdftempZH = new SimpleDateFormat((String) PreferenceStore.getSetting(2, "Booking_DateWeek_Format", 4, StaffClinicBookingActivity.this).getValue());
				myNearestDate = BaseActivity.formatDate(appContext, d, (String) PreferenceStore.getSetting(2, "DateTime_Booking_WeekdayDate_Format", 4, StaffClinicBookingActivity.this).getValue());
				break;

		}
		return myNearestDate;
	}

	//read java.bytes and store into Object variable.
	public static Object deserializeObject(final byte[] b) throws IOException, ClassNotFoundException {
		// Reads one object with Java serialisation; callers cast the result, so an object of
		// another type throws ClassCastException at the cast.
		final ByteArrayInputStream bais = new ByteArrayInputStream(b);
		final ObjectInputStream in = new ObjectInputStream(bais);
		return in.readObject();
	}

	/**
	 * Hands the held slot to the server. colour is green when the reserved date shows in the
	 * normal colour, and orange after checkSlot has flagged a different day. The countdown is
	 * cancelled first so that onFinish cannot release the slot being confirmed. The amend path
	 * sends the original appointment's hospital and clinic codes plus previousApptSeq to
	 * AmendBookingWithDependentTask; any other entry uses ConfirmBookingTask.
	 */
	public void confirmBooking(final String pressButton) {

		dateText = (TextView)findViewById(R.id.reserved_date);
		String colour = dateText.getCurrentTextColor() == ContextCompat.getColor(appContext, 2131099657) ? "green" : "orange";
		if (canConfirm == 1) {
			if (sourceActivity.equals("MyAppointmentDetail2")) {
				bookingTimer.cancel();
				if (isDependent.equals("Y")) {
					submitRequest("A6003", "00018", "datetime=" + reservedDateTime + ";EncryptedDependentID=" + encryptedDependentId + ";DependentName=" + dependentName);
				} else {
					submitRequest("A6003", "00006", "datetime=" + reservedDateTime);
				}
				new AmendBookingWithDependentTask(StaffClinicBookingActivity.this, appointmentDetail.getAppointment().getHospitalCd(), appointmentDetail.getAppointment().getClinicCode(), reservedApptSeq, previousApptSeq, reservedDateTime, clinicShortName, colour, pressButton, "StaffClinicBookingActivity", isDependent, encryptedDependentId, dependentName, appointmentDetail, selectedHospital, clinicCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} else {
				bookingTimer.cancel();
				if (isDependent.equals("Y")) {
					submitRequest("A6003", "00017", "datetime=" + reservedDateTime + ";EncryptedDependentID=" + encryptedDependentId + ";DependentName=" + dependentName);
				} else {
					submitRequest("A6003", "00005", "datetime=" + reservedDateTime);
				}
				new ConfirmBookingTask(StaffClinicBookingActivity.this, clinicShortName, reservedDateTime, hospitalCode, clinicCode, reservedApptSeq, colour, pressButton, "StaffClinicBookingActivity", isDependent, encryptedDependentId, dependentName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
		}
	}

	// Reports the pressed button for the reserved slot, then restarts the booking countdown
	public void submitPressedButton(final String pressButton) {
		new UpdateTempSlotTask(StaffClinicBookingActivity.this, reservedApptSeq, pressButton, "StaffClinicBookingActivity", new JsonCallback() {

			// The callback ignores the reply's contents, so the countdown restarts even after an
			// error reply.
			@Override
			public void onResult(JSONObject jsonObject) {
				restartBookingCountdown();
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	/**
	 * Holds the reservation for BOOKING_TIMEOUT seconds. Any previous timer is cancelled so that
	 * only one runs. count and alert are one-element arrays so the anonymous timer can update
	 * them.
	 */
	private void createBookingCountdown() {
		if (bookingTimer != null) {
			bookingTimer.cancel();
		}
		final int[] count = new int[1];
		count[0] = 0;
		final int timeout = 1000 * Integer.parseInt((String) PreferenceStore.getSetting(2, "BOOKING_TIMEOUT", 3, StaffClinicBookingActivity.this).getValue());
		final int reminder = Integer.parseInt((String) PreferenceStore.getSetting(2, "BOOKING_TIMEOUT_REMINDER", 3, StaffClinicBookingActivity.this).getValue());
		final AlertDialog.Builder bookingNotice = new AlertDialog.Builder(StaffClinicBookingActivity.this);
		final AlertDialog[] alert = new AlertDialog [1] ;
		bookingTimer = new CountDownTimer(timeout, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				count[0]++;
				// Remaining seconds are worked out from the tick count, not from
				// millisUntilFinished. With a timeout of 300 and a reminder of 60, the 240th tick
				// gives 300 - 240 = 60 and shows the reminder once.
				int overOneMinute = timeout / 1000 - count[0];
				if (overOneMinute == reminder) {
					String msg;
					String bookingTimeout2Reminder;

					Calendar now = Calendar.getInstance();
					currentHour = now.get(Calendar.HOUR_OF_DAY);
					currentMinute = now.get(Calendar.MINUTE);
					currentSecond = now.get(Calendar.SECOND);

					bookingTimeout2Reminder = (String) PreferenceStore.getSetting(2, "BookingTimeoutReminder", 4, StaffClinicBookingActivity.this).getValue();
					// The literal text HH:mm:ss in the template is replaced by the current clock
					// time, so 9:05:03 becomes 09:05:03.
					msg = bookingTimeout2Reminder.replace("HH:mm:ss",
							toTwoDigits(currentHour) + ":" + toTwoDigits(currentMinute) + ":" + toTwoDigits(currentSecond));

					if (isDependent.equals("Y")) {
						submitRequest("A6003", "00023", "msg = " + msg + ";EncryptedDependentID=" + encryptedDependentId + ";DependentName=" + dependentName);
					} else {
						submitRequest("A6003", "00011", "msg = " + msg);
					}
					bookingNotice.setMessage(msg);
					bookingNotice.setPositiveButton((String) PreferenceStore.getSetting(2, "OK", 4, StaffClinicBookingActivity.this).getValue(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int id) {
							if (isDependent.equals("Y")) {
								submitRequest("A6003", "00024", "EncryptedDependentID=" + encryptedDependentId + ";DependentName=" + dependentName);
							} else {
								submitRequest("A6003", "00012", "");
							}
							// OK extends the hold: submitPressedButton restarts the countdown once
							// UpdateTempSlotTask replies.
							submitPressedButton("overOneMinAlertOK");
						}
					});
					alert[0] = bookingNotice.create();
					// The reminder cannot be dismissed by touching outside it or by pressing back,
					// so the user must press OK.
					alert[0].setCanceledOnTouchOutside(false);
					alert[0].setCancelable(false);
					alert[0].show();
				}
			}

			@Override
			public void onFinish() {
				// On expiry the slot is released. Only resultCode 1 dismisses the reminder and
				// opens StaffClinicBookingConfirmActivity with encrypted extras that mark a
				// timeout. Any other reply leaves the screen open with no countdown running.
				new ReleaseAppointmentTask(StaffClinicBookingActivity.this, hospitalCode, clinicCode,
						clinicShortName, reservedApptSeq, "StaffClinicBookingActivity", isDependent, encryptedDependentId, new JsonCallback() {
					@Override
					public void onResult(JSONObject jsonObject) {
						try {
							String respCode = jsonObject.getString("resultCode");

							if (respCode.equals("1")) {
								if (alert[0] != null && alert[0].isShowing()) {
									alert[0].dismiss();
								}
								CryptoHelper crypto = new CryptoHelper();
								Intent i = new Intent();
								i.setClass(StaffClinicBookingActivity.this, StaffClinicBookingConfirmActivity.class);
								i.putExtra("isSuccess", crypto.encryptString("TimeOut"));
								// fromActivity is MyAppointmentDetail2 for the amend path and
								// StaffClinicBooking for every other entry.
								if (sourceActivity.equals("MyAppointmentDetail2")) {
									i.putExtra("fromActivity", crypto.encryptString("MyAppointmentDetail2"));
									i.putExtra("Clinic_Short_Name", crypto.encryptString(clinicShortName));
								} else if (sourceActivity.equals("StaffClinic")) {
									i.putExtra("fromActivity", crypto.encryptString("StaffClinicBooking"));
									i.putExtra("Clinic_Short_Name", crypto.encryptString(clinicShortName));
								} else {
									i.putExtra("fromActivity", crypto.encryptString("StaffClinicBooking"));
									i.putExtra("Clinic_Short_Name", crypto.encryptString(clinicShortName));
								}
								i.putExtra("hospitalCode", crypto.encryptString(hospitalCode));
								i.putExtra("clinicCode", crypto.encryptString(clinicCode));
								startActivity(i);
								StaffClinicBookingActivity.this.finish();
							}
						} catch (JSONException je) {
							AppUtils.logError(je.toString());
						}

					}
				}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			}
		}.start();
	}
}
