package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ClinicInfo class.
 */
public class ClinicInfo extends ParcelableBase {

    private String clinicEngName;
    private String clinicChiName;
    private String descriptionChi;
    private String descriptionEng;
    private String hospital;
    private String hospitalChiName;
    private String hospitalEngName;
    private String opasUnit;
    private String phone;
    private String remark;
    private String specialty;
    /**
     * These three are optional in the JSON, so a missing key leaves an empty string rather than
     * null.
     */
    private String canCancelReturnCode = "";
    private String canCancelReturnMessage = "";
    private String canAmendReturnCode = "";

    /**
     * Construct the ClinicInfo object.
     * @param clinic JSONObject of clinic.
     */
    public ClinicInfo(JSONObject clinic) throws JSONException {
        // The keys read with getString are required, and a missing one throws JSONException.
        clinicEngName = clinic.getString("clinicEngName");
        clinicChiName = clinic.getString("clinicChiName");
        descriptionChi = clinic.getString("descriptionChi");
        descriptionEng = clinic.getString("descriptionEng");
        hospital = clinic.getString("hospital");
        hospitalChiName = clinic.getString("hospitalChiName");
        hospitalEngName = clinic.getString("hospitalEngName");
        opasUnit = clinic.getString("opasUnit");
        phone = clinic.getString("phone");
        remark = clinic.getString("remark");
        specialty = clinic.getString("specialty");
        // Each optional key is read only when present; otherwise its empty-string default stays.
        if (clinic.has("canCancelReturnCode")) {
            canCancelReturnCode = clinic.getString("canCancelReturnCode");
        }
        if (clinic.has("canCancelReturnMessage")) {
            canCancelReturnMessage = clinic.getString("canCancelReturnMessage");
        }
        if (clinic.has("canAmendReturnCode")) {
            canAmendReturnCode = clinic.getString("canAmendReturnCode");
        }
    }

    /**
     * Get if this booking can amend.
     * @return if this booking can amend.
     */
    public boolean isAmendable() {
        // Only the exact string "1" counts as amendable; an empty or missing code gives false.
        return canAmendReturnCode.equals("1");
    }

    /**
     * Get the Return Code from the Can Cancel API.
     * @return Return Code from the Can Cancel API.
     */
    public String getCanCancelReturnCode() {
        return canCancelReturnCode;
    }

    /**
     * Get the CHI name of the clinic.
     * @return CHI name of the clinic.
     */
    public String getClinicChiName() {
        return clinicChiName;
    }

    /**
     * Get the ENG name of the clinic.
     * @return ENG name of the clinic.
     */
    public String getClinicEngName() {
        return clinicEngName;
    }

    /**
     * Get the CHI description.
     * @return CHI description.
     */
    public String getDescriptionChi() {
        return descriptionChi;
    }

    /**
     * Get the ENG description.
     * @return ENG description.
     */
    public String getDescriptionEng() {
        return descriptionEng;
    }

    /**
     * Get the CHI name of the hospital.
     * @return CHI name of the hospital.
     */
    public String getHospitalChiName() {
        return hospitalChiName;
    }

    /**
     * Get the ENG name of the hospital.
     * @return ENG name of the hospital.
     */
    public String getHospitalEngName() {
        return hospitalEngName;
    }

    /**
     * Get the phone of the clinic.
     * @return clinic phone.
     */
    public String getPhone() {
        return phone;
    }

    /**
     * Get the remark of the clinic.
     * @return clinic remark.
     */
    public String getRemark() {
        return remark;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        // The index order is the wire format shared with the Parcel constructor. Here the Chinese
        // clinic name comes before the English one, unlike the JSON read order. Keep both lists,
        // and the length of 14, in step.
        String[] stringData = new String[14];
        stringData[0] = clinicChiName;
        stringData[1] = clinicEngName;
        stringData[2] = descriptionChi;
        stringData[3] = descriptionEng;
        stringData[4] = hospital;
        stringData[5] = hospitalChiName;
        stringData[6] = hospitalEngName;
        stringData[7] = opasUnit;
        stringData[8] = phone;
        stringData[9] = remark;
        stringData[10] = specialty;
        stringData[11] = canCancelReturnCode;
        stringData[12] = canCancelReturnMessage;
        stringData[13] = canAmendReturnCode;

        out.writeStringArray(stringData);
    }

    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<ClinicInfo> CREATOR
            = new Parcelable.Creator<ClinicInfo>() {
        public ClinicInfo createFromParcel(Parcel in) {
            return new ClinicInfo(in);
        }

        public ClinicInfo[] newArray(int size) {
            return new ClinicInfo[size];
        }
    };

    public ClinicInfo(Parcel in) {
        super(in);

        // This must match the written length, because reading into a preallocated array fails when
        // the lengths differ.
        String[] stringData = new String[14];
        in.readStringArray(stringData);

        clinicChiName = stringData[0];
        clinicEngName = stringData[1];
        descriptionChi = stringData[2];
        descriptionEng = stringData[3];
        hospital = stringData[4];
        hospitalChiName = stringData[5];
        hospitalEngName = stringData[6];
        opasUnit = stringData[7];
        phone = stringData[8];
        remark = stringData[9];
        specialty = stringData[10];
        canCancelReturnCode = stringData[11];
        canCancelReturnMessage = stringData[12];
        canAmendReturnCode = stringData[13];
    }
}
