/*
 * Turns an appointment shown on screen into a device calendar event, or into plain text for
 * sharing. insertEvent reads the visible summary views through buildEventDescription and picks a
 * calendar from queryCalendars. It then parses the appointment time and builds a title, masking
 * any dependent name with maskName, and a location. It inserts the event through the
 * ContentResolver and adds up to two alert reminders through addReminder. buildEventText reuses
 * the same description builder without the remark message and puts the masked dependent name
 * first. The layout passed in must contain every summary text view the builder looks up.
 */
package calendar;

import model.CalendarEntry;

import app.model.AppointmentDetail;
import app.model.Booking;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.PreferenceStore;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.reminder.AppointmentReminderHelper;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;

import java.text.DateFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.message.BasicNameValuePair;

public class CalendarEventWriter {

    /**
     * Used for ContentResolver access, settings lookups and toasts.
     */
    private Context context;
    private boolean hasMatchingCalendar;
    /**
     * Separator after each non-empty description line and between the groups of lines.
     */
    final String lineBreak = "\n";

    public CalendarEventWriter(Context context) {
        this.context = context;
    }

    /**
     * Returns the new event's row id, or 0 when no calendar is found or the appointment time
     * cannot be parsed; in the no-calendar case a failure toast is shown instead.
     */
    public long insertEvent(AppointmentDetail displayInfo_forSharing,LinearLayout layout) {
        String timeformate;

        boolean isDependent  = false;

        // An appointment counts as a dependent's when its encrypted dependent id has non-empty
        // text; only then does the title carry a dependent name.
        if((displayInfo_forSharing!= null) && (displayInfo_forSharing.getAppointment() != null) && (displayInfo_forSharing.getAppointment().getEncryptedDependentId() != null) && (displayInfo_forSharing.getAppointment().getEncryptedDependentId().toString().length() >0) )
        {
            isDependent = true;
        }

        String build = buildEventDescription(layout,true);
        long eventID = 0;
        ArrayList<CalendarEntry> cal = queryCalendars();
        CalendarEntry bDefault = null;
        // Keeps the last calendar flagged as default, if any; otherwise the first returned
        // calendar is used below.
        for (int i = 0; i < cal.size(); i++){
            if (cal.get(i).isDefault()){
                bDefault = cal.get(i);
            }
        }

        // debug text that is built but never logged
        new StringBuilder().append("build: ").append(cal);
        if (cal.size()==0){
            Toast.makeText(context, (String) PreferenceStore.getSetting(2, "FailToAddAlert", 4, context).getValue(), Toast.LENGTH_SHORT).show();
        }

        else {
            long calID = 0;
            if (bDefault == null){
                bDefault = cal.get(0);
            }
            calID = bDefault.getId();


            // The appointment time must match yyyy-MM-dd HH:mm:ss and is read in the device's
            // default time zone, which is also stored as the event time zone.
            timeformate = displayInfo_forSharing.getAppointment().getApptDtm();
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

            long startMillis = 0;
            long endMillis;

            try {
                Date date = simpleDateFormat.parse(timeformate);
                startMillis = date.getTime();
                // Events last a fixed hour: a start of 10:00:00 gives an end of 11:00:00,
                // 3,600,000 ms later.
                endMillis= startMillis+60*60*1000;


            } catch (ParseException e) {
                AppUtils.logError(e.toString());
                return 0;
            }
            String calenderEventTitle = "";

            if(isDependent) {

                String subjectID = null;
                if (displayInfo_forSharing.getAppointment() != null)
                {
                    subjectID = maskName(displayInfo_forSharing.getAppointment().getDependentName());
                }
                else
                {
                    subjectID ="";
                }


                final String subjectIDFormatInCalTitle = (String) PreferenceStore.getSetting(2, "MSHRDependentEventTitle", 4, context).getValue();
                // The localized template marks the name slot with %@. A masked name such as "CHAN
                // T** M**" replaces that placeholder. An empty name collapses the whole " (%@) "
                // run, spaces included, to one space, so a template without that exact run keeps
                // its %@.
                calenderEventTitle = !subjectID.isEmpty() ? subjectIDFormatInCalTitle.replace("%@", subjectID) :  subjectIDFormatInCalTitle.replace(" (%@) ", " ");

            }
            else {
                calenderEventTitle = (String) PreferenceStore.getSetting(2, "MSHREventTitle", 4, context).getValue();
            }

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);
            values.put(CalendarContract.Events.TITLE, calenderEventTitle);

            // Trimmed and NFKC-normalized so that stray spaces or compatibility forms in the
            // stored setting still compare equal to the English enum name.
            String lang = Normalizer.normalize(new LanguageSetting(context).getLanguage().trim(), Normalizer.Form.NFKC);

            String eventLocation;
            if (lang.equals(String.valueOf(MyApplication.Language.en))) {
                eventLocation = displayInfo_forSharing.getClinic().getHospitalEngName();
            } else {
                eventLocation = displayInfo_forSharing.getClinic().getHospitalChiName();
            }

            // When the hospital name for the chosen language is empty, the appointment's service
            // location description is used; both language branches read the same field.
            if(eventLocation.isEmpty())
            {
                if (lang.equals(String.valueOf(MyApplication.Language.en))) {
                    eventLocation = displayInfo_forSharing.getAppointment().getServiceLocationDesc();
                } else {
                    eventLocation = displayInfo_forSharing.getAppointment().getServiceLocationDesc();
                }
            }
            values.put(CalendarContract.Events.EVENT_LOCATION, eventLocation);
            values.put(CalendarContract.Events.CALENDAR_ID, calID);
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            values.put(CalendarContract.Events.DESCRIPTION, build);
            values.put(CalendarContract.Events.AVAILABILITY,CalendarContract.Events.AVAILABILITY_BUSY);

            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values);


            // get the event ID that is the last element in the Uri
            eventID = new Long(uri.getLastPathSegment());

            // Reminders are added only after the insert returned a positive event id.
            if(eventID > 0)
            {
                AppointmentReminderHelper dbHelper = new AppointmentReminderHelper(context);
                dbHelper.setAppointmentTime(timeformate);
                List firstOptions = dbHelper.getReminderOptions(Booking.BookingKind.FIRST);
                List secondOptions = dbHelper.getReminderOptions(Booking.BookingKind.SECOND);
                // The booking counts are indexes into the option lists; each option's value is a
                // minute count as text, and 0 minutes means no reminder is added for that slot.
                int firstAlertSel = displayInfo_forSharing.getFirstBooking().getCount();
                int secondAlertSel = displayInfo_forSharing.getSecondBooking().getCount();
                int firstMinutes = Integer.parseInt(((BasicNameValuePair)firstOptions.get(firstAlertSel)).getValue());
                int secondMinutes = Integer.parseInt(((BasicNameValuePair)secondOptions.get(secondAlertSel)).getValue());

                if(firstMinutes > 0)addReminder(eventID,firstMinutes);
                if(secondMinutes > 0)addReminder(eventID,secondMinutes);

            }

        }
        return eventID;
    }


    /**
     * Keeps the first space-separated word whole and masks every later word after its first
     * character, e.g. "CHAN Tai Man" becomes "CHAN T** M**". One-letter words stay as they are,
     * and null or empty input gives an empty string.
     */
    public String maskName(String str)
    {
        String result = "";
        if(str != null && !str.isEmpty()) {
            String inputNames[] = str.split(" ");
            for(int i=0; i < inputNames.length; i++)
            {
                if(i==0) {
                    result +=inputNames[i];
                }
                else
                {
                    String namePart = inputNames[i];
                    if(namePart.length()>1)
                    {
                        String templetter = String.valueOf(inputNames[i].charAt(0));
                        for(int j=1; j < namePart.length();j++)
                        {
                            templetter +="*";
                        }
                        result+=" "+templetter;
                    }
                    else
                    {
                        result+=" "+inputNames[i];
                    }
                }
            }
        }
        return result;
    }

    public String buildEventText(AppointmentDetail displayInfo_forSharing,LinearLayout layout)
    {
        String result = "";
        // A null layout yields an empty string before any view lookup.
        if(layout == null ) return "";

        String eventDesc = buildEventDescription(layout,false);


        String calenderEventTitle = "";

        // A null detail masks an empty string and so adds no name line; otherwise the masked
        // dependent name is followed by a newline only when it is non-empty.
        calenderEventTitle = maskName((displayInfo_forSharing != null) ? displayInfo_forSharing.getAppointment().getDependentName() : "");
        result = calenderEventTitle;
        result+=(!result.isEmpty())?"\n":"";

        result+=eventDesc;
        return result;
    }

    /**
     * Adds one alert reminder that fires the given number of minutes before the event and returns
     * its row id, taken from the last path segment of the inserted URI.
     */
    private long addReminder(long eventID, int time) {
        ContentValues values = new ContentValues();

        ContentResolver contentResolver = context.getContentResolver();

        values.put(CalendarContract.Reminders.EVENT_ID, eventID);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        values.put(CalendarContract.Reminders.MINUTES, time);

        Uri uri = contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, values);

        // get the reminder ID that is the last element in the Uri
        long reminderID = new Long(uri.getLastPathSegment());
        return reminderID;
    }

    /**
     * Walks calendars in ascending id order and stops at the first whose account name equals its
     * display name, so the list holds at most one entry. A row with both names null also stops the
     * walk, and the list is then empty.
     */
    private ArrayList queryCalendars() {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        ArrayList<CalendarEntry> result = new ArrayList<>();
        // Submit the query and get a Cursor object back.
        Cursor calendarCursor = contentResolver.query(uri, new String[]{
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.ACCOUNT_NAME,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
        }, null, null, CalendarContract.Calendars._ID + " ASC");
        // Use the cursor to step through the returned records
        while (calendarCursor.moveToNext()) {
            // Get the field values
            long calendarID = calendarCursor.getLong(0);
            String calendarName = calendarCursor.getString(1);
            String calendarDisplayName = calendarCursor.getString(2);

            if (calendarName == null && calendarDisplayName == null){
                hasMatchingCalendar = false;
                break;
            }

            else if (calendarName.equals(calendarDisplayName)){
                result.add(new CalendarEntry(calendarID, calendarName, calendarDisplayName, false));
                hasMatchingCalendar = true;
                break;
            }
        }
        calendarCursor.close();
        return result;
    }

    /**
     * Joins the text of the summary views in a fixed order, with blank lines between groups.
     * isAddRemarkText appends the configured remark message at the end; insertEvent requests it
     * and buildEventText does not.
     */
    private String buildEventDescription(LinearLayout layout,boolean isAddRemarkText) {

        TextView uictn = (TextView)layout.findViewById(R.id.ctn_summary);
        TextView uicildName = (TextView)layout.findViewById(R.id.hkid_dependent_name);
        TextView uidependentHKID = (TextView)layout.findViewById(R.id.dep_hkidtext);

        TextView uihospitalName = (TextView)layout.findViewById(R.id.hospitalNametext_lay1);
        TextView uifacilityName = (TextView)layout.findViewById(R.id.facilityNametext_lay1);
        TextView uidate = (TextView)layout.findViewById(R.id.datetext_lay1);

        TextView uitime = (TextView)layout.findViewById(R.id.timetxt_lay1);
        TextView uivacctype = (TextView)layout.findViewById(R.id.vacctypetext_lay1);

        TextView uivenueAdd = (TextView)layout.findViewById(R.id.venueaddtext_lay1);
        TextView uitimedurationSummary = (TextView)layout.findViewById(R.id.timedurationtxt_lay1);

        StringBuilder sb = new StringBuilder();
        sb.append(formatLine(uictn.getText().toString()));
        sb.append(formatLine(uicildName.getText().toString()));
        sb.append(lineBreak);
        sb.append(formatLine(uidependentHKID.getText().toString()));
        sb.append(formatLine(uihospitalName.getText().toString()));
        sb.append(formatLine(uifacilityName.getText().toString()));
        sb.append(lineBreak);
        sb.append(formatLine(uidate.getText().toString()));
        sb.append(formatLine(uitime.getText().toString()));
        sb.append(formatLine(uivacctype.getText().toString()));
        sb.append(formatLine(uitimedurationSummary.getText().toString()));
        sb.append(formatLine(uivenueAdd.getText().toString()));

        sb.append(lineBreak);




        if(isAddRemarkText) {
            String remarkText =(String) PreferenceStore.getSetting(2, "AppointmentRemarkMsg", 4, context).getValue();
            sb.append(remarkText);
        }


        return sb.toString();
    }


    /**
     * Empty view text produces nothing, so blank fields leave no empty line; other text gets a
     * trailing newline.
     */
    private String formatLine(String oldtxt) {

        if(oldtxt.isEmpty()) {
            return "";
        }
        else
        {
            return (oldtxt+lineBreak);
        }
    }



}
