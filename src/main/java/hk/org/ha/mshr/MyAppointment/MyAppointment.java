/*
 * Shows the user's appointments in date order, using the application-wide result list, and reacts
 * to the results of the screens it starts. onCreate sets up the toolbar and RecyclerView. It then
 * fills the adapter or shows a no-appointments header, and in both branches it finishes the
 * activity. onActivityResult acts on the request code: 100 and 300 rerun the list task, 200
 * decodes the returned text and starts the detail task, and 0 applies a returned alert flag to one
 * appointment and rebuilds the adapter. The appointments list, the adapter and the static density
 * are the state these paths share.
 */
package hk.org.ha.mshr.MyAppointment;

import listener.AppointmentListener;

import app.adapters.AppointmentListAdapter;

import app.analytics.model.Appointment;
import app.analytics.model.DateOrderComparator;

import app.config.CryptoHelper;
import app.config.PreferenceStore;

import app.reminder.SessionGuardActivity;
import app.reminder.SharedValueHolder;

import app.task.AppointmentDetailTask2;
import app.task.AppointmentListTask;

import app.webservice.ErrorMessages;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.MyApplication;
import hk.org.ha.mshr.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyAppointment extends SessionGuardActivity implements AppointmentListener {
  List        appointments = new ArrayList();
  RecyclerView recyclerView;
  AppointmentListAdapter adapter;
  TextView    headerView;
  TextView    remarkView;
  MyApplication app;
  ProgressBar progressBar;
  /**
   * Static, so every instance shares the density last read in onCreate; showMessage uses it to size
   * the header text.
   */
  private static int displayDensity;
  
  /**
   * Each call builds a new CryptoHelper and passes the input unchanged to decryptString.
   */
  private String decodeText(String encoded) {
    return new CryptoHelper().decryptString(encoded);    
  }

  /**
   * One helper is reused for every element. Each element must be a String or the cast throws, a
   * null array throws at length, and an empty array gives back an empty array.
   */
  private CharSequence[] decodeTexts(CharSequence[] encoded) {
    CharSequence[] answers = new CharSequence[encoded.length];
    CryptoHelper  helper   = new CryptoHelper();
    
    for (int i = 0; i < encoded.length; i++) {
      answers[i] = helper.decryptString((String)encoded[i]);
    }
    
    return answers;
  }
  
  @Override
  public void showMessage(String h) {
    // A null h throws on isEmpty. An empty h, or a layout without headerlabel, leaves the header
    // as it was.
    TextView label = (TextView) findViewById(R.id.headerlabel);
    
    if (label != null && !h.isEmpty()) {
      label.setText(h);
      label.setVisibility(View.VISIBLE);
      applyTextSize(label, displayDensity, ListItemType.Header);
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 100 && resultCode == RESULT_OK) {
      // The task runs on the shared thread pool, so the notifyDataSetChanged below runs before the
      // task has finished.
      AppointmentListTask task = new AppointmentListTask(this, appointments, adapter, progressBar, recyclerView, "MyAppointment", this);
      
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      adapter.notifyDataSetChanged();
    }   
    
    if (requestCode == 200 && resultCode == RESULT_OK) {
      String hospitalCode = data.getStringExtra("hospitalcode");
      String specCode     = data.getStringExtra("localspecode");
      String subspecCode  = data.getStringExtra("localsubspeccode");
      
      // The text array is replaced inside the same intent that goes to the detail task, so the
      // task receives the decoded strings.
      data.putExtra(Intent.EXTRA_TEXT, decodeTexts(data.getCharSequenceArrayExtra(Intent.EXTRA_TEXT)));
      
      ProgressDialog progress = new ProgressDialog(this);
      
      AppointmentDetailTask2 detail = new AppointmentDetailTask2(this, progress, hospitalCode, specCode, subspecCode, data);
      
      detail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    if (requestCode == 300 && resultCode == RESULT_OK) {
      AppointmentListTask task = new AppointmentListTask(this, appointments, adapter, progressBar, recyclerView, "MyAppointment", this);
      
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      adapter.notifyDataSetChanged();
    }  

    // Alert setting returned: apply it to the chosen appointment and rebuild the list
    if (requestCode == 0 && resultCode == RESULT_OK) {
      String bookingName = decodeText(data.getStringExtra("Name"));
      Boolean enabledAlert = data.getBooleanExtra("Alert", false);
      // alertPos must decode to a decimal integer or parseInt throws NumberFormatException, and
      // the result must be a valid index into the list.
      int tabIndex = Integer.parseInt(decodeText(data.getStringExtra("alertPos")));
      
      appointments = MyApplication.resultList;
      
      // Sorting comes before the lookup, so tabIndex counts positions in date order: a decoded "2"
      // picks the third-earliest appointment. Because appointments now refers to
      // MyApplication.resultList, that shared list is sorted in place.
      Collections.sort(appointments,new DateOrderComparator());
      
      Appointment appointmentToChange = (Appointment) appointments.get(tabIndex);
      
      appointmentToChange.setAlertEnabled(enabledAlert);
      
      // A fresh adapter replaces the old one and carries the filter name, the alert flag and the
      // changed index.
      adapter = new AppointmentListAdapter(this, appointments);
      adapter.setFilterValue(bookingName);
      adapter.setEnabled(enabledAlert);
      adapter.setTabIndex(tabIndex);
      recyclerView.setAdapter(adapter);
      adapter.notifyItemChanged(tabIndex);
    }  
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_my_appointment);
    
    // Read before showMessage can run below, since that method depends on it.
    displayDensity = getResources().getDisplayMetrics().densityDpi;  
    app = (MyApplication) getApplication();

    app.setAppointmentScreen(this);
    
    // The field now points at the shared application list itself, so later in-place sorts also
    // reorder that list.
    appointments = MyApplication.resultList;    
    
    submitRequest("A5001", "00000", "");
    
    initToolbar();
    
    initRecyclerView();
		
    headerView = (TextView)findViewById(R.id.headerlabel);
    
    if (appointments.size() == 0) {//No appointments
      showMessage(ErrorMessages.getMessage(1002, this));
    }
    else {
      Collections.sort(appointments,new DateOrderComparator());
      adapter = new AppointmentListAdapter(this, appointments);
      recyclerView.setAdapter(adapter);      
    }
    
    remarkView = (TextView)findViewById(R.id.remark);
    String remark = (String) PreferenceStore.getSetting(2, "AppointmentListRemark", 4, this).getValue();
    remarkView.setText(remark);
    remarkView.setTextSize(12);
    
    // This screen only redirects; it always closes itself
    if (SharedValueHolder.getSharedValue() == 0) {
      startActivity(new Intent(MyAppointment.this, MyApptFragActivity.class));
      finish();
    }
    else
      finish();
  }
  
  /**
   * This must run before onCreate sets an adapter, because recyclerView is null until findViewById
   * here.
   */
  public void initRecyclerView() {
    recyclerView = (RecyclerView)findViewById(R.id.my_recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setHasFixedSize(true);      
    recyclerView.setItemAnimator(new DefaultItemAnimator());    
  }    
  
  public void initToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);
    // progressBar is captured here, and request codes 100 and 300 later pass it to the list task.
    progressBar = (ProgressBar) findViewById(R.id.pb_horizontal);    
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    toolbar.setNavigationIcon(R.drawable.back);

    TextView titleTextView = (TextView) toolbar.findViewById(R.id.tabtitle);
    String title = (String) PreferenceStore.getSetting(2, "MyAppointmentItems", 4, this).getValue();
    titleTextView.setText(title);
	
    toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
    titleTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorText));

  }
}
