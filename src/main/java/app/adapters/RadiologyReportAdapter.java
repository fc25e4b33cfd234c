/*
 * Shows radiology reports from a list of encrypted strings, decrypting and deserializing each into
 * a ReportRecord only when its row is drawn. getView inflates a fresh row on every call. It fills
 * a flag icon, a localized modality label, the exam name, language-specific report text, a
 * formatted date and an optional remark, each sized for the screen density. I/O and class-lookup
 * failures are logged, and a blank row is inflated if no view was produced.
 */
package app.adapters;

import app.analytics.model.ReportRecord;
import app.core.AppUtils;
import app.core.LanguageSetting;
import app.drarevel.BaseActivity;
import app.config.CryptoHelper;
import app.config.PreferenceStore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import hk.org.ha.mshr.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RadiologyReportAdapter extends ArrayAdapter{
    Context context;
    /**
     * Each element is cast to String and handed to CryptoHelper.decryptBytes, so the list must
     * hold encrypted strings, not ReportRecord objects.
     */
    private ArrayList encodedReports;
    private LayoutInflater inflater;
    private int position;
    /**
     * Field initializers run after the ArrayAdapter constructor returns, so getContext() already
     * yields the context passed in.
     */
    private int densityDpi = this.getContext().getResources().getDisplayMetrics().densityDpi;

    public RadiologyReportAdapter(Context context, ArrayList reports) {
        super(context, 0, reports);
        this.context = context;
        this.encodedReports = reports;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reads exactly one object from the byte array with Java serialization. getView casts the
     * result to ReportRecord.
     */
    public static Object deserialize(byte[] in) throws IOException,
            ClassNotFoundException {
        ByteArrayInputStream bin = new ByteArrayInputStream(in);
        ObjectInputStream ois = new ObjectInputStream(bin);
        return ois.readObject();
    }

    /**
     * Looks up a localized string by key with the same PreferenceStore arguments the inline
     * lookups in this adapter use.
     */
    private String getResourceString(String name){
        return (String) PreferenceStore.getSetting(2, name, 4, context).getValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try{
            this.position = position;
            CryptoHelper helper = new CryptoHelper();
            ReportRecord report = (ReportRecord) deserialize(helper.decryptBytes((String) encodedReports.get(position)));
            // A null result returns convertView unchanged, which can itself be null.
            if(report == null) return convertView;
            // convertView is never reused here, so no state from a previously shown report needs
            // resetting, e.g. the remark view's GONE visibility below.
            view = inflater.inflate(R.layout.list_item_radiological_report, null);

            ImageView flag = (ImageView)view.findViewById(R.id.radiological_report_list_flag);
            // A flag of "1" wins over urgency, and urgency "1" or "2" shows the urgency flag.
            // Resource 0 clears the image for all other reports.
            if(report.getFlag().equals("1")){
                flag.setImageResource(R.drawable.flag_radiological);
            } else if(report.getUrgency().equals("1") || report.getUrgency().equals("2")){
                flag.setImageResource(R.drawable.flag_urgency);
            }
            else {
                flag.setImageResource(0);
            }

            TextView typeTxt = (TextView)view.findViewById(R.id.radiological_report_list_type_txt);
            // Each known modality code is shown through a localized label stored under the same
            // key. Any other code is displayed as it is.
            switch(report.getModality()){
                case "XRAY":
                    typeTxt.setText(getResourceString("XRAY"));
                    break;
                case "FLUOR":
                    typeTxt.setText(getResourceString("FLUOR"));
                    break;
                case "US":
                    typeTxt.setText(getResourceString("US"));
                    break;
                case "CT":
                    typeTxt.setText(getResourceString("CT"));
                    break;
                case "BI":
                    typeTxt.setText(getResourceString("BI"));
                    break;
                case "ANGIO":
                    typeTxt.setText(getResourceString("ANGIO"));
                    break;
                case "IR":
                    typeTxt.setText(getResourceString("IR"));
                    break;
                case "MRI":
                    typeTxt.setText(getResourceString("MRI"));
                    break;
                case "NM":
                    typeTxt.setText(getResourceString("NM"));
                    break;
                default:
                    typeTxt.setText(report.getModality());
            }
            BaseActivity.applyTextSize(typeTxt, densityDpi, BaseActivity.ListItemType.Item);
            typeTxt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            typeTxt.setTextColor(Color.BLACK);

            TextView nameTxt = (TextView)view.findViewById(R.id.radiological_report_list_desc_txt);
            nameTxt.setText(report.getExamName());
            BaseActivity.applyTextSize(nameTxt, densityDpi, BaseActivity.ListItemType.Item);
            nameTxt.setTextColor(Color.BLACK);

            TextView textTxt = (TextView)view.findViewById(R.id.radiological_report_list_text_txt);
            // "zh" shows the Chinese text; "en" and every other language show the English text.
            LanguageSetting languageUtil = new LanguageSetting(context);
            // "mSHRHA" in the report text is replaced by the localized authority name
            switch(languageUtil.getLanguage()){
                case "en":
                    textTxt.setText(report.getTextEn().replace("mSHRHA", (String) PreferenceStore.getSetting(2, "HospitalAuthority", 4, context).getValue()));
                    break;
                case "zh":
                    textTxt.setText(report.getTextZh().replace("mSHRHA", (String) PreferenceStore.getSetting(2, "HospitalAuthority", 4, context).getValue()));
                    break;
                default:
                    textTxt.setText(report.getTextEn().replace("mSHRHA", (String) PreferenceStore.getSetting(2, "HospitalAuthority", 4, context).getValue()));
                    break;
            }
            BaseActivity.applyTextSize(textTxt, densityDpi, BaseActivity.ListItemType.Item);
            textTxt.setTextColor(Color.BLACK);

            TextView dateTxt = (TextView)view.findViewById(R.id.radiological_report_list_datetime_txt);
            String reportDateString = report.getDateValue();
            SimpleDateFormat dateFormat = new SimpleDateFormat(report.getDatePattern());
            Date dateTime = null;
            String dateString = "";
            // Only a non-empty date string is parsed and formatted; an empty one leaves the date
            // text blank. If parsing fails, the error is logged and dateTime is still null when
            // passed to formatDate.
            if(!reportDateString.isEmpty() || !reportDateString.equals("")){
                try {
                    dateTime = dateFormat.parse(reportDateString);
                } catch (ParseException e) {
                    AppUtils.logError(e.toString());
                }
                dateString = BaseActivity.formatDate(context, dateTime, (String) PreferenceStore.getSetting(2, "DateTime_Radi_Full_Format", 4, view.getContext()).getValue());
            }
            dateTxt.setText(dateString);
            BaseActivity.applyTextSize(dateTxt, densityDpi, BaseActivity.ListItemType.Item);
            dateTxt.setTextColor(Color.BLACK);

            TextView remarkTxt = (TextView)view.findViewById(R.id.radiological_report_list_remark_txt);
            // An empty remark hides the view. Otherwise the remark is shown in red at the smaller
            // RadiologicalReportListSmailText size.
            if(report.getRemark().isEmpty() || report.getRemark().equals("")){
                remarkTxt.setText("");
                remarkTxt.setVisibility(View.GONE);
            }
            else remarkTxt.setText(report.getRemark());
            BaseActivity.applyTextSize(remarkTxt,densityDpi, BaseActivity.ListItemType.RadiologicalReportListSmailText);
            remarkTxt.setTextColor(ContextCompat.getColor(view.getContext(), R.color.redText));
        } catch (IOException e) {
            AppUtils.logError(e.toString());
        } catch (ClassNotFoundException e) {
            AppUtils.logError(e.toString());
        }
        // Covers a failure before inflation when there was no convertView, so this path hands the
        // list an empty row rather than null.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_radiological_report, null);
        }
        return view;
    }
}
