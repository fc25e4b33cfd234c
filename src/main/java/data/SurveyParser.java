/*
 * Reads the survey questions for one service code from the "surveyList" object in the
 * PreferenceStore JSON. Each question becomes a RegistrationForm, and each of its options becomes
 * a LabelSet. A JSONException is logged, and the questions completed before it are returned.
 */
package data;

import app.analytics.model.LabelSet;
import app.analytics.model.RegistrationForm;
import app.core.AppUtils;
import app.config.PreferenceStore;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SurveyParser {

    public static List loadSurveyQuestions(final Context context, final String serviceCode) {

        List questions;

        final JSONObject json = PreferenceStore.loadJsonObject(context);
        questions = new ArrayList();

        try {
            JSONObject surveyObj = json.getJSONObject("surveyList");

            // The service code is used directly as the key. A code with no entry throws, so the
            // result is an empty list.
            JSONArray questionArray = surveyObj.getJSONArray(serviceCode);

            if (questionArray != null) {
                for (int i = 0; i < questionArray.length(); i++) {
                    JSONObject aData = new JSONObject(questionArray.get(i).toString());

                    RegistrationForm aSurvey = new RegistrationForm();
                    // Each field goes to the setter of its name; questionID goes via setId.
                    aSurvey.setSeq(aData.getString("seq"));
                    aSurvey.setQuestion(aData.getString("question"));
                    aSurvey.setAnswerType(aData.getString("answerType"));
                    aSurvey.setOthers(aData.getString("others"));
                    aSurvey.setId(aData.getString("questionID"));

                    List labelSet = new ArrayList();
                    // "options" is required. A question without it throws, and neither it nor any
                    // later question is added.
                    JSONArray optionArray = aData.getJSONArray("options");
                    for( int j = 0; j < optionArray.length(); j++ ){
                        JSONObject aLabelSet = new JSONObject(optionArray.get(j).toString());
                        LabelSet alabelSet = new LabelSet();
                        alabelSet.setSeq(aLabelSet.getString("seq"));
                        alabelSet.setOption(aLabelSet.getString("option"));
                        alabelSet.setOptionId(aLabelSet.getString("optionID"));
                        labelSet.add(alabelSet);
                    }
                    // A question is added only after all of its options are parsed, so a half-read
                    // question never appears in the list.
                    aSurvey.setItems(labelSet);
                    questions.add(aSurvey);
                }

            }

        } catch (JSONException e) {
            AppUtils.logError( e.toString() );
        }

        return questions;
    }

}
