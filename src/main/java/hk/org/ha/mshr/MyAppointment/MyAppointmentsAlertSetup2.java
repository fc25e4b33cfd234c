/*
 * Lets the user pick a reminder time for one booking and returns the booking to the screen that
 * started it. onCreate reads the booking from the "AlertSetup" extra and titles the toolbar by its
 * kind. It then turns the helper's reminder pairs into options with one preselected and gives them
 * to a SelectableListAdapter with this activity as its listener. When the adapter reports a
 * choice, onAlertSelected returns the booking under the same extra key with RESULT_OK and closes
 * the screen.
 */
package hk.org.ha.mshr.MyAppointment;

import listeners.SelectionListener;

import app.adapters.SelectableListAdapter;

import app.analytics.model.Option;

import app.config.PreferenceStore;

import app.core.DividerItemDecoration;

import app.model.Booking;
import app.model.ParcelHelper;

import app.reminder.AppointmentReminderHelper;
import app.reminder.SessionGuardActivity;

import org.apache.http.message.BasicNameValuePair;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hk.org.ha.mshr.R;

import java.util.ArrayList;
import java.util.List;

public class MyAppointmentsAlertSetup2 extends SessionGuardActivity implements SelectionListener {

  SelectableListAdapter adapter;
  
  private void initToolbar(Booking booking) {
    Toolbar toolbar = (Toolbar) findViewById(R.id.task_toolbar);
    
    setSupportActionBar(toolbar);
    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    this.getSupportActionBar().setDisplayShowTitleEnabled(false);

    toolbar.setNavigationIcon(R.drawable.back);

    TextView  titleTextView = (TextView) toolbar.findViewById(R.id.tabtitle);
    String title = "";
    
    // Only FIRST and SECOND set a title; any other kind leaves the title empty.
    switch (booking.getKind()) {
    case FIRST:
      title = (String) PreferenceStore.getSetting(2, "FirstAlertTime", 4, this).getValue();
      break;
    case SECOND:
      title = (String) PreferenceStore.getSetting(2, "SecondAlertTime", 4, this).getValue();
      break;     
    }
    
    titleTextView.setText(title);
    
    toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
    titleTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorText));

  }  
  
  @Override
  public void onAlertSelected(Booking booking) {
    Intent i = new Intent();
    
    // The result uses the same "AlertSetup" key that onCreate reads, so the caller finds the
    // booking under the name it sent.
    i.putExtra("AlertSetup", ParcelHelper.identity(booking));
    
    setResult(RESULT_OK, i);
    
    finish();
  }

  @Override
  public void submitDefaults(String[] sections) {
    // The sections argument is ignored, and the same fixed array is passed up on every call.
    super.submitDefaults(new String[] {"A5003", "00001", ""});
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.simpleselector2);    
    
    // A missing extra gives null, and the first getKind call in initToolbar then throws.
    final Booking booking = getIntent().getParcelableExtra("AlertSetup");
    
    initToolbar(booking);    

    Booking.BookingKind kind = booking.getKind();
    String text = booking.getText();
    List<Option> options = new ArrayList<Option>();
    AppointmentReminderHelper helper = new AppointmentReminderHelper(this);    
    int i = 0;

    helper.setAppointmentTime(text);
    
    // Mark the option at the previously chosen position as selected
    for (BasicNameValuePair alert : (List<BasicNameValuePair>) helper.getReminderOptions(kind)) {
      // Each pair's value must be a decimal integer string or valueOf throws. With getCount 1,
      // only the second option is marked; a count outside the list marks none.
      options.add(new Option(alert.getName(), Integer.valueOf(alert.getValue()).intValue(), Boolean.valueOf(i == booking.getCount())));
      i += 1;
    }

    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.selector_recycler_view);
    
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_bright)));    

    adapter = new SelectableListAdapter(this, booking);
    
    adapter.setListener(this);
    adapter.setItems(options);
    
    recyclerView.setAdapter(adapter);    
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    
    // Any kind other than FIRST sends "for=2nd".
    super.submitRequest("A5003", "00000", "for=" + ((kind == Booking.BookingKind.FIRST)?"1st":"2nd"));
  }  
}
