/*
 * Lists the notifications held by NotificationCache in a ListView inside an HAScrollFrame.
 * onCreate calls submitRequest with A4012/00000 and sets up the toolbar, whose up button calls
 * submitRequest with A4012/00001 and finishes. It then adds icon views to the scroll frame,
 * attaches the frame to the list and binds a NotificationAdapter to the cached items.
 */
package hk.org.ha.mshr.Setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.config.PreferenceStore;
import app.drarevel.TimeoutActivity;
import app.notification.NotificationAdapter;
import notification.NotificationCache;

import hk.org.ha.mshr.R;
import hk.org.ha.view.HAScrollFrame;

import java.util.ArrayList;

public class MyNotificationActivity extends TimeoutActivity {

    private Context context;
    private ListView listView;
    private Toolbar toolbar;
    
    /**
     * Starts empty but is replaced in onCreate by the cache's list before the adapter is built.
     */
    private ArrayList items = new ArrayList();
	
    private ArrayList cachedItems = null; 
    
	private void setupToolbar(){
		toolbar = (Toolbar) findViewById(R.id.tool_bar_notification);
		setSupportActionBar(toolbar);
		toolbar.clearFocus();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.drawable.btn_back_white);
	
		TextView TextViewTitle_toolbar = (TextView) toolbar.findViewById(R.id.tool_bar_text);
		TextViewTitle_toolbar.setText((String)PreferenceStore.getSetting(2,"MSHRAboutItem_MyPreference_Notification_Name", 4, this).getValue());
		TextViewTitle_toolbar.setTextColor(ContextCompat.getColor(this.getApplicationContext(), R.color.TOOLBAR_TEXT_PRIMARY_COLOR));
		
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRequest("A4012","00001","");
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.notification);
		
		// The activity itself serves as the context handed to the adapter.
		this.context = this;
		submitRequest("A4012","00000","");
		
		setupToolbar(); 
		listView = (ListView) findViewById(R.id.notification_list);

        HAScrollFrame scrollFrame = (HAScrollFrame) findViewById(R.id.mshr_setting_notification_scrollFrame);
        // Icon views are added to the frame before the frame is attached to the list.
        HAScrollFrame.addIconViews(this, scrollFrame);
        HAScrollFrame.attachToListView(listView);
		
		
		// This class reads the cache only here and never calls notifyDataSetChanged, so the
		// adapter works from the list obtained at creation.
		items = NotificationCache.getItems();
 
		NotificationAdapter adapter = new NotificationAdapter(context,items);
		listView.setAdapter(adapter);
	}
}
