/*
 * Handles an action on one appointment. It starts an AppointmentLoader in the background; when the
 * loaded list holds exactly one appointment, it builds an Appointment with a language-dependent
 * date format and fills in a missing clinic code from the stored clinic list. It then submits a
 * tracking request coded by action and starts an AppointmentDetailTask for the same action. Access
 * is through the static instance returned by getInstance.
 */
package appointment;

import app.analytics.model.ClinicInfo;

import app.task.AppointmentDetailTask;
import app.task.AppointmentLoader;

import app.core.LanguageSetting;
import app.core.AppUtils;

import app.model.Appointment;

import app.config.PreferenceStore;

import app.drarevel.BaseActivity;

import data.HospitalDataStore;

import app.callback.JsonCallback;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentManager extends BaseActivity {


    static Context appContext;
    /**
     * Static fields initialise in order and appContext has no initializer, so it is null here; the
     * constructor does not use its argument either.
     */
    static AppointmentManager instance = new AppointmentManager(appContext);

    public AppointmentManager(Context context)
    {


    }

    public static AppointmentManager getInstance()
    {
        return instance;
    }

    public void handleAppointmentAction(String action, Activity mainActivity,String deeplinkURL, Context theContext, String patientKey, String hospitalCode, String appointmentId, String isForDependent)
    {
        AppointmentLoader appointmentLoader = new AppointmentLoader(mainActivity, patientKey, hospitalCode, appointmentId, isForDependent, action, new JsonCallback() {
            @Override
            public void onResult(JSONObject res) {
                try {
                    JSONArray jSONArray = res.getJSONArray("appointmentList");
                    // An empty list or several entries produce no work at all.
                    if (jSONArray.length() == 1) {


                        JSONObject object = jSONArray.getJSONObject(0);

                        String apptDateFormat;
                        SimpleDateFormat sdf;
                        // NFKC folds compatibility forms, so full-width "ｅｎ" also matches "en";
                        // every other language falls to the Traditional Chinese locale.
                        String normalizedLanguage = Normalizer.normalize((new LanguageSetting(theContext)).getLanguage(), Normalizer.Form.NFKC);
                        if (normalizedLanguage.equals("en")) {
                            // Both branches read the same format setting; only the locale used for
                            // month and day names differs.
                            apptDateFormat = (String) PreferenceStore.getSetting(2, "ApptDtm_DateTime_Format", 4, theContext).getValue();
                            sdf = new SimpleDateFormat(apptDateFormat, Locale.ENGLISH);
                        } else {
                            apptDateFormat = (String) PreferenceStore.getSetting(2, "ApptDtm_DateTime_Format", 4, theContext).getValue();
                            sdf = new SimpleDateFormat(apptDateFormat, Locale.TRADITIONAL_CHINESE);
                        }
                        Appointment appointment = new Appointment(object, sdf);


                        String clinicCode = jSONArray.getJSONObject(0).getString("clinicCode");
                        String hospitalCd = jSONArray.getJSONObject(0).getString("hospitalCd");
                        List<ClinicInfo> featuredClinics = (List<ClinicInfo>) HospitalDataStore.loadClinicList(theContext.getApplicationContext());

                        // A status of "-1" ends handling before any request is submitted or any
                        // detail task is started.
                        if (appointment.getApptStatus().equals("-1")) {
                            return;
                        }

                        // Fall back to the clinic listed for the appointment's hospital
                        if (clinicCode.equals("") || clinicCode.equals(null)) {

                            // The first clinic whose hospital code matches wins; with no match the
                            // code stays empty.
                            for (int i = 0; i < featuredClinics.size(); i++) {
                                if (featuredClinics.get(i).getHospitalCode().equals(hospitalCd)) {
                                    clinicCode = featuredClinics.get(i).getClinicCode();
                                    break;
                                }
                            }
                        }

                        appointment.setClinicCode(clinicCode);

                        if (action.equals("AddCalendar")) {
                            // Parameters are joined as key=value pairs separated by semicolons,
                            // e.g. sequence 12, hospital H1 and clinic C2 give
                            // "ApptSeq=12;HospitalCode=H1;ClinicCode=C2".
                            submitRequest("A6004", "00004", "ApptSeq=" + appointment.getApptSeq() + ";HospitalCode=" + appointment.getHospitalCd() + ";ClinicCode=" + appointment.getClinicCode());
                        } else if (action.equals("Share")) {
                            submitRequest("A6004", "00005", "ApptSeq=" + appointment.getApptSeq() + ";HospitalCode=" + appointment.getHospitalCd() + ";ClinicCode=" + appointment.getClinicCode());
                        } else if (action.equals("ViewDetails")) {
                            submitRequest("A6004", "00006", "ApptSeq=" + appointment.getApptSeq() + ";HospitalCode=" + appointment.getHospitalCd() + ";ClinicCode=" + appointment.getClinicCode());


                        } else {
                            // Unmatched actions are only logged; execution still continues to the
                            // detail task below.
                            AppUtils.logError("Unexcepted result");
                        }


                        AppointmentDetailTask detailTask = new AppointmentDetailTask(mainActivity);
                        detailTask.setAppointmentInfo(appointment);
                        detailTask.setFromActivity("StaffClinicBookingConfirmActivity");
                        detailTask.setButtonClick(action);
                        detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    }


                } catch (JSONException e) {
                    // Any missing key or non-array field lands here, skipping every later step for
                    // this result.
                    AppUtils.logError(e.toString());
                }


            }
        });
        // Runs on the shared thread pool, so this loader does not queue behind other AsyncTasks on
        // the serial executor.
        appointmentLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }
}
