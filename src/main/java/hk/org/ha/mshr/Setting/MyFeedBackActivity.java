/*
 * Presents a feedback text box whose toolbar submit button stays disabled until text is entered.
 * onCreate calls submitRequest with A4010/00000, sets context before setupToolbar reads it, and
 * adds a text watcher that toggles the button. A click calls submitRequest with A4010/00002 and
 * then sendFeedback, which runs FeedbackSubmitTask on the text when session reports a network
 * connection and otherwise shows an error dialog. This activity is handed to the task, and its
 * showMessage callback clears the text.
 */
package hk.org.ha.mshr.Setting;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.analytics.model.Location;
import app.config.PreferenceStore;
import app.dialogs.DialogHandler;
import app.drarevel.TimeoutActivity;
import listener.AppointmentListener;
import app.task.FeedbackSubmitTask;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;

/**
 * Feedback form; its submit button lives in the toolbar and sends the entered text through
 * FeedbackSubmitTask.
 */
public class MyFeedBackActivity extends TimeoutActivity implements
		AppointmentListener {	

	/**
	 * Source of the submitted text; it is emptied by showMessage.
	 */
	EditText feedbackText;
	Button submitButton;
	Toolbar toolbar;
	/**
	 * Application context for preference lookups and colours; assigned in onCreate before
	 * setupToolbar, which reads it.
	 */
	Context context;
	MyApplication app;

	/**
	 * The submit button is found inside the toolbar and starts disabled, so nothing can be sent
	 * until the text watcher sees at least one character.
	 */
	private void setupToolbar(){
		toolbar = (Toolbar) findViewById(R.id.toolBarMyFeedBack);
		setSupportActionBar(toolbar);
		toolbar.inflateMenu(R.menu.signbutoon);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.drawable.btn_back_white);
	
		TextView	TextViewTitle_toolbar = (TextView) toolbar.findViewById(R.id.tool_bar_text);
		TextViewTitle_toolbar.setText((String)PreferenceStore.getSetting(2,"Feedback", 4, context).getValue());
		
		submitButton = (Button) toolbar.findViewById(R.id.toolbar_signButton_myfeedback);
		submitButton.setEnabled(false);
		submitButton.setText((String)PreferenceStore.getSetting(2,"Submit", 4, context).getValue());
		
	
				//	== TOOLBAR background with primary color ==
		toolbar.setBackgroundColor(ContextCompat.getColor(context, R.color.TOOLBAR_PRIMARY_COLOR));
		TextViewTitle_toolbar.setTextColor(ContextCompat.getColor(context, R.color.TOOLBAR_TEXT_PRIMARY_COLOR));  
	
	}
	
	
	/**
	 * Always passes this screen's fixed A4010/00001 array and ignores params.
	 */
	@Override
	public void submitDefaults(String[] params){
		super.submitDefaults(new String[]{"A4010","00001",""});
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_feedback);

		app = (MyApplication)getApplication();
		
		super.submitRequest("A4010","00000","");
		context = this.getApplicationContext();
		
		setupToolbar();

        feedbackText = (EditText) findViewById(R.id.editable_feedback);
        TextView userspecialTV = (TextView) findViewById(R.id.surveyHeaderText);
    	userspecialTV.setText((String)PreferenceStore.getSetting(2,"surveryHeaderText", 4, context).getValue());
       
        feedbackText.addTextChangedListener(new TextWatcher() {
        	@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
			
        	@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
			
        	@Override
            public void afterTextChanged(Editable s) {
        		// Any character, including a single space, enables submit. Clearing the text, as
        		// showMessage does, disables it again.
        		if(s.length()==0)
        			submitButton.setEnabled(false);
        		else
        			submitButton.setEnabled(true);
			
        	}
        });
             
        // The click request is issued before sendFeedback, so it goes out whether or not the
        // network check passes.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	MyFeedBackActivity.this.submitRequest("A4010","00002","");
            	sendFeedback();
            }
        });
	}
	
	 private void sendFeedback() {
		   // Without a connection no task starts and the entered text stays in the box.
		   if (session.isNetworkConnected()) {
			   // This activity is passed as both constructor arguments; it implements
			   // AppointmentListener, whose showMessage is defined below.
			   FeedbackSubmitTask asyncTask = new FeedbackSubmitTask(this, this);
			   asyncTask.execute(new String[]{feedbackText.getText().toString()});
		   } else {
			   	String errorMsg = (String)PreferenceStore.getSetting(2,"InternetConnectionFailedMessage", 4, context).getValue();
	        	Location errorLoc = new Location("A4010","00100",errorMsg,"00101","ErrorCde=E90001;ErrorMsg="+errorMsg);
	        	DialogHandler dialogHandler = new DialogHandler(MyFeedBackActivity.this);
	 			dialogHandler.showErrorDialog(errorLoc,"mSHRView");
		   }
	   }

	/**
	 * status is not read, so every result leads to the same clearing of the text.
	 */
	@Override
	public void showMessage(String status) {
		feedbackText.setText("");
	}
}
