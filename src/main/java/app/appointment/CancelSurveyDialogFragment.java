/*
 * Bottom-anchored dialog that asks the first question of the "CancelBook" survey and sends the
 * answer with a cancellation request for one booking. The host sets bookingId. The user then
 * either picks an option and submits, or closes the dialog, which sends a fixed "Close" answer.
 * Either path builds a one-element JSON array and starts a SurveyResultTask, which reports back
 * through onSurveyDismissed to dismiss the dialog. The task field also acts as a guard so a second
 * submit is ignored while one is still running.
 */
package app.appointment;

import app.adapters.SurveyOptionAdapter;
import app.analytics.model.LabelSet;
import app.analytics.model.Location;
import app.analytics.model.RegistrationForm;
import app.config.PreferenceStore;
import app.dialogs.DialogHandler;
import app.task.SurveyResultTask;

import analytics.Analytics;
import data.SurveyParser;

import app.listener.SurveyCallback;

import android.app.Activity;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelSurveyDialogFragment extends DialogFragment implements SurveyOptionAdapter.OptionClickListener, SurveyCallback {
    Button submitButton;
    ImageView closeButton;
    TextView titleView;
    TextView questionView;
    RecyclerView optionList;

    SurveyOptionAdapter optionAdapter;
    SurveyResultTask cancelTask;
    String bookingId;
    /**
     * Adapter position of the chosen option: -1 means nothing chosen, and items.size() means the
     * Other row.
     */
    int selectedIndex = -1;

    List<RegistrationForm> questions;

    // Starts the cancellation task on behalf of the given dialog
    static void requestCancel(CancelSurveyDialogFragment context, String surveyResult, boolean preClose)
    // preClose = dialog closes without submit button clicked.
    {
        context.startCancelTask(surveyResult, preClose);
    }

    /**
     * Each call creates a fresh task with the stored bookingId, so setBookingId must run first.
     * THREAD_POOL_EXECUTOR lets the task start alongside other AsyncTasks instead of queueing on
     * the serial default, and the field keeps the latest task for the submit guard.
     */
    private void startCancelTask(String surveyResult, boolean preClose)
    // preClose = dialog closes without submit button clicked.
    {
        cancelTask = new SurveyResultTask(getContext(), "CancelBook", surveyResult, bookingId, preClose);
        cancelTask.setSurveyCallback(this);
        cancelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Analytics.logEvent("A5006", "00000", "");
        View rootView = inflater.inflate(hk.org.ha.mshr.R.layout.dialog_cancel_survey, container);

        // Set dialog properties
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // requestFeature must run before the dialog window gets its content, which is why it sits
        // here rather than in onStart.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        closeButton = (ImageView) rootView.findViewById(hk.org.ha.mshr.R.id.btnClose);
        submitButton = (Button) rootView.findViewById(hk.org.ha.mshr.R.id.btnSubmit);
        titleView = (TextView) rootView.findViewById(hk.org.ha.mshr.R.id.tvSurveyTitle);
        questionView = (TextView) rootView.findViewById(hk.org.ha.mshr.R.id.tvQuestion);
        optionList = (RecyclerView) rootView.findViewById(hk.org.ha.mshr.R.id.list_options);

        // Only the first question of the loaded survey is used, here and when answering, so the
        // survey must contain at least one.
        questions = SurveyParser.loadSurveyQuestions(getContext(), "CancelBook");

        RegistrationForm question = questions.get(0);
        String title = (String) PreferenceStore.getSetting(2, "AppointmentCancellationSurvey", 4, getContext()).getValue();
        titleView.setText(title);
        // The question text is itself a settings key, looked up the same way as the title.
        questionView.setText((String) PreferenceStore.getSetting(2, question.getQuestion(), 4, getContext()).getValue());

        optionAdapter = new SurveyOptionAdapter(getContext(), question); // Initialize the RecyclerView
        optionAdapter.setListener(this);
        optionList.setLayoutManager(new LinearLayoutManager(getContext()));
        optionList.setAdapter(optionAdapter);

        // Add event listener for the close button
        closeButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("A5006", "00001", "");
                RegistrationForm question = questions.get(0);
                // If building the JSON fails, the exception is dropped and this empty string is
                // sent as the answer.
                String surveyAnswer = "";
                try {
                    JSONArray options = new JSONArray();
                    options.put("Close");
                    JSONObject ans = new JSONObject();
                    ans.put("options", options);
                    ans.put("questionID", question.getId());
                    ans.put("otherDetail", "");
                    JSONArray ansArray = new JSONArray();
                    ansArray.put(ans);
                    // Produces a one-space-indented array holding one object with options
                    // ["Close"], the question id and an empty otherDetail.
                    surveyAnswer = ansArray.toString(1);
                } catch (JSONException e) {
                    e.toString();
                }
                // preClose is true here, and the dialog dismisses at once without waiting for the
                // task.
                requestCancel(CancelSurveyDialogFragment.this, surveyAnswer, true); // preClose = true
                dismiss();
            }
        });

        submitButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.logEvent("A5006", "00002", "");
                // While the previous task exists and has not reached FINISHED, taps are ignored,
                // so a repeated tap cannot start a second submission; once it finishes, submitting
                // again starts a new task.
                if (cancelTask != null && cancelTask.getStatus() != AsyncTask.Status.FINISHED) {
                    return;
                }
                submitAnswer();
            }
        });
        return rootView;
    }

    /*  Size the dialog to the screen, leaving out the action bar height.
     */
    @Override
    public void onStart() {

        super.onStart();

        Window window = getDialog().getWindow();

        Display display = window.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        TypedValue tv = new TypedValue();
        // Falls back to 0 when the theme has no actionBarSize.
        int actionBarHeight = getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true) ? TypedValue.complexToDimensionPixelSize(tv.data,
                getResources().getDisplayMetrics()) : 0;

        WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();

        wmlp.width = screenWidth;
        // Full screen width, and height minus the action bar and 50 more pixels: a 1080x1920
        // screen with a 168-pixel action bar gives 1080x1702.
        wmlp.height = screenHeight - actionBarHeight - 50;

        getDialog().getWindow().setAttributes(wmlp);
    }

    @Override
    public void onOptionClick(int position) {
        // Only the index is stored here; submitAnswer builds the answer from it, and the full
        // refresh lets the adapter redraw both the old and the new selection.
        selectedIndex = position;
        optionAdapter.setSelectedPosition(selectedIndex);
        optionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSurveyDismissed() {
        // Called back by the SurveyResultTask registered in startCancelTask.
        dismiss();
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    /**
     * Sends the chosen answer again once the second password has been verified (request 201).
     */
    public void resumeAfterVerification() {
        // isAdded stops the resubmit once the fragment is detached, since submitAnswer needs the
        // context; it reuses the stored selectedIndex and the adapter's other text.
        if (isAdded()) {
            submitAnswer();
        }
    }

    public void submitAnswer() {
        RegistrationForm question = questions.get(0);
        String message = "";
        String option = "";
        String others = "";

        boolean validAnswer = true;

        // Each branch adds at most one message, so message holds a single prompt when validAnswer
        // is false. With three listed items, positions 0 to 2 send their option ids and position 3
        // is the Other row.
        if (selectedIndex == -1) {
            message += (String) PreferenceStore.getSetting(2, "SurveySelectOption", 4, getContext()).getValue();
            validAnswer = false;
        } else if (selectedIndex == question.getItems().size()) {
            // The Other row sits at index items.size(). Its free text is the adapter's copy, since
            // the row's holder may be off screen.
            others = optionAdapter.otherText;
            // When getOthers() returns "M", an empty other detail is rejected.
            if (question.getOthers().equals("M")) {
                if (others.length() == 0) {
                    message += (String) PreferenceStore.getSetting(2, "SurveyInputOthersDetail", 4, getContext()).getValue();
                    validAnswer = false;
                }
            }
            // Other is sent even with empty text when getOthers() is not "M".
            option = "Other";
        } else {
            LabelSet item = (LabelSet) question.getItems().get(selectedIndex);
            // Listed options send the item's option id, not its position.
            option = item.getOptionId();
        }

        if (validAnswer) {
            String surveyAnswer = "";
            try {
                JSONArray options = new JSONArray();
                options.put(option);
                JSONObject ans = new JSONObject();
                ans.put("options", options);
                ans.put("questionID", question.getId());
                ans.put("otherDetail", others);
                JSONArray ansArray = new JSONArray();
                ansArray.put(ans);
                surveyAnswer = ansArray.toString(1);
            } catch (JSONException e) {
                e.toString();
            }

            // preClose is false, and the dialog stays open until the task calls onSurveyDismissed.
            startCancelTask(surveyAnswer, false); // preClose = false
        } else {
            // An invalid answer starts no task and shows the prompt in an error dialog; the
            // context must be an Activity for the cast.
            Location nextLocation = new Location("A5006", "00003", message, "00004", "ErrorMsg=" + message);
            DialogHandler dh = new DialogHandler((Activity) getContext());
            dh.showErrorDialog(nextLocation, "CorpPwd");
        }
    }
}
