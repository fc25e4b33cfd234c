package app.model;

import app.core.AppUtils;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Appointment class representing a record of an appointment.
 */
public class Appointment extends ParcelableBase implements Comparable {

    private String applicationCd;
    private String apptDtm;
    private String apptDtmFormat;
    private Date apptDate;
    private String apptStatus;
    private String caseNo;
    private String clinicCode;
    private String detail;
    private String hospitalCd;
    private String localSpecCd;
    private String localSubSpecCd;
    private String recordKey;
    private String apptSeq;
    private String serviceLocationDesc;
    private String serviceTypeDesc;
    private String specCd;
    private String subSpecCd;
    private String eisServiceType;
    private String encryptedDependentId;
    private String dependentName;
    private int status;
    private SimpleDateFormat dateFormat;

    /**
     * Construct an Appointment class.
     * @param apptObj JSONObject of appointment data.
     * @param dateFormat SimpleDateFormat to format the Date Time String.
     */
    public Appointment(JSONObject apptObj, SimpleDateFormat dateFormat) throws JSONException {
        // These keys are required: getString throws JSONException when one is absent, so
        // construction fails instead of leaving a field null.
        applicationCd = apptObj.getString("applicationCd");
        apptDtm = apptObj.getString("apptDtm");
        apptDtmFormat = apptObj.getString("apptDtmFormat");
        apptStatus = apptObj.getString("apptStatus");
        caseNo = apptObj.getString("caseNo");
        clinicCode = apptObj.getString("clinicCode");
        detail = apptObj.getString("detail");
        hospitalCd = apptObj.getString("hospitalCd");
        localSpecCd = apptObj.getString("localSpecCd");
        localSubSpecCd = apptObj.getString("localSubSpecCd");
        recordKey = apptObj.getString("recordKey");
        serviceLocationDesc = apptObj.getString("serviceLocationDesc");
        serviceTypeDesc = apptObj.getString("serviceTypeDesc");
        specCd = apptObj.getString("specCd");
        subSpecCd = apptObj.getString("subSpecCd");
        // The caller's format is stored as given; apptDate below is parsed with its own fixed
        // pattern, not with this one.
        this.dateFormat = dateFormat;
        // Expects apptDtm as year-month-day with a 24-hour time and seconds. Locale.ENGLISH makes
        // parsing independent of the device locale.
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        // For an optional key that is missing, the field becomes an empty string instead of null.
        if (apptObj.has("apptSeq")) {
            apptSeq = apptObj.getString("apptSeq");
        } else {
            apptSeq = "";
        }
        if (apptObj.has("eisServiceType")) {
            eisServiceType = apptObj.getString("eisServiceType");
        } else {
            eisServiceType = "";
        }
        // The JSON key ends in "ID" while the field ends in "Id"; the key must keep its own
        // spelling.
        if (apptObj.has("encryptedDependentID")) {
            encryptedDependentId = apptObj.getString("encryptedDependentID");
        } else {
            encryptedDependentId = "";
        }
        if (apptObj.has("dependentName")) {
            dependentName = apptObj.getString("dependentName");
        } else {
            dependentName = "";
        }

        // A parse failure is only logged; apptDate then stays null and construction still
        // succeeds.
        try {
            apptDate = sdformat.parse(apptDtm);
        } catch (ParseException e) {
            AppUtils.logError(e.toString());
        }
    }

    @SuppressWarnings("WeakerAccess")
    public int compareRecordKey(app.analytics.model.Appointment o) {
        return this.recordKey.compareTo(o.getRecordKey());
    }

    /**
     * Get the application code.
     * @return the application code.
     */
    public String getApplicationCode() {
        return applicationCd;
    }

    /**
     * Get the appointment date & time.
     * @return appointment date & time.
     */
    public String getApptDtm() {
        return apptDtm;
    }
    
    @Override
    public int compareTo(Object o) {
        return compareRecordKey((app.analytics.model.Appointment) o);
    }

    /**
     * Get the appointment detail format.
     * @return appointment detail format.
     */
    public String getApptDtmFormat() {
        return apptDtmFormat;
    }

    /**
     * Get the appointment date.
     * @return appointment date.
     */
    public Date getApptDate() {
        return apptDate;
    }

    /**
     * Get the appointment sequence.
     * @return appointment sequence.
     */
    public String getApptSeq() {
        return apptSeq;
    }

    /**
     * Get the appointment status.
     * @return appointment status.
     */
    public String getApptStatus() {
        return apptStatus;
    }

    /**
     * Get the appointment case number.
     * @return appointment case number.
     */
    public String getCaseNo() {
        return caseNo;
    }

    /**
     * Get the clinic code.
     * @return clinic code.
     */
    public String getClinicCode() {
        return clinicCode;
    }

    /**
     * Get the name of dependent.
     * @return name of dependent.
     */
    public String getDependentName() {
        return dependentName;
    }

    /**
     * Get the appointment detail.
     * @return appointment detail.
     */
    public String getDetail() {
        return detail;
    }

    /**
     * Get the EIS Service Type.
     * @return EIS Service Type.
     */
    public String getEisServiceType() {
        return eisServiceType;
    }

    /**
     * Get the encrypted dependent id.
     * @return encrypted dependent id.
     */
    public String getEncryptedDependentId() {
        return encryptedDependentId;
    }

    /**
     * Get the hospital code.
     * @return hospital code.
     */
    public String getHospitalCd() {
        return hospitalCd;
    }

    /**
     * Get the status
     * @return status.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Get the local specialty code.
     * @return local specialty code.
     */
    public String getLocalSpecCd() {
        return localSpecCd;
    }

    /**
     * Get the local sub-specialty code.
     * @return local sub-specialty code.
     */
    public String getLocalSubSpecCd() {
        return localSubSpecCd;
    }

    /**
     * Get the record key.
     * @return record key.
     */
    public String getRecordKey() {
        return recordKey;
    }

    /**
     * Get the service location description.
     * @return service location description.
     */
    public String getServiceLocationDesc() {
        return serviceLocationDesc;
    }

    /**
     * Get the service type description.
     * @return service type description.
     */
    public String getServiceTypeDesc() {
        return serviceTypeDesc;
    }

    /**
     * Get the SimpleDateFormat.
     * @return SimpleDateFormat.
     */
    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Set the appointment sequence.
     * @param apptSeq appointment sequence.
     */
    public void setApptSeq(String apptSeq) {
        this.apptSeq = apptSeq;
    }

    /**
     * Set the Clinic code.
     * @param clinicCode Clinic code.
     */
    public void setClinicCode(String clinicCode) {
        this.clinicCode = clinicCode;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // The element order here is the wire format. The Parcel constructor reads by fixed index,
        // so any insertion, removal or reordering must be mirrored there and the length kept at
        // 20. Index 14 carries only the pattern of dateFormat, not its locale.
        String[] stringData = new String[] {
                applicationCd,
                apptDtm,
                apptStatus,
                caseNo,
                clinicCode,
                detail,
                hospitalCd,
                localSpecCd,
                localSubSpecCd,
                recordKey,
                serviceLocationDesc,
                serviceTypeDesc,
                specCd,
                subSpecCd,
                dateFormat.toPattern(),
                apptSeq,
                eisServiceType,
                apptDtmFormat,
                encryptedDependentId,
                dependentName
        };

        out.writeStringArray(stringData);
        // status and the date, which may be null, follow the array, in the same order the Parcel
        // constructor reads them.
        out.writeInt(status);
        out.writeSerializable(apptDate);
    }

    /**
     * Set the EIS Service Type.
     * @param eisServiceType EIS Service Type.
     */
    public void setEisServiceType(String eisServiceType) {
        this.eisServiceType = eisServiceType;
    }

    /**
     * Set the status.
     * @param status status.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<Appointment> CREATOR
            = new Parcelable.Creator<Appointment>() {
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    protected Appointment(Parcel in) {
        super(in);

        // This length must equal the written array's, because reading into a preallocated array
        // fails when the counts differ.
        String[] stringData = new String[20];
        in.readStringArray(stringData);

        applicationCd = stringData[0];
        apptDtm = stringData[1];
        apptStatus = stringData[2];
        caseNo = stringData[3];
        clinicCode = stringData[4];
        detail = stringData[5];
        hospitalCd = stringData[6];
        localSpecCd = stringData[7];
        localSubSpecCd = stringData[8];
        recordKey = stringData[9];
        serviceLocationDesc = stringData[10];
        serviceTypeDesc = stringData[11];
        specCd = stringData[12];
        subSpecCd = stringData[13];
        // This is rebuilt from the pattern alone, so it uses the default locale, not
        // Locale.ENGLISH.
        dateFormat = new SimpleDateFormat(stringData[14]);
        apptSeq = stringData[15];
        eisServiceType = stringData[16];
        apptDtmFormat = stringData[17];
        encryptedDependentId = stringData[18];
        dependentName = stringData[19];

        status = in.readInt();
        // Restores the stored date rather than parsing apptDtm again.
        apptDate = (Date) in.readSerializable();
    }
}
