/*
 * Picks the directory to mount a device on and hands it back to the caller as the activity result.
 * onCreate reads the devid, device, fsname and label extras. It takes the mount point from the
 * user setting or, failing that, from App.find_mountpoint, and lists two rows: that automatic
 * point and a manual choice. The automatic row returns the extras with mountpoint and, for a
 * missing directory, mkdir; the manual row opens Browser and returns its chosen mountpoint with
 * the same extras. With no automatic point it opens Browser at once.
 */
package com.torvibex.mounter;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MountUI extends ListActivity {

	// --- diagnostic ---
	private static final String DEBUG_TAG = "ParagonMounter";

	// --- constants ---
	private static final int BROWSE = 7;

	// --- object related to app ---
	private App app;
	
	// --- auto mount ---
	private int auto_item_pos;
	private File auto_mountpoint;
	private String devid;
	private String device;
	private String fsname;
	private String label;
	
	// Object of google analytics tracker
	Tracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "MountUI.onCreate");
        super.onCreate(savedInstanceState);
				
        // False applies the defaults from settings only if they have not been applied before.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        // Any exit other than the two result paths below reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        app = (App) getApplication();
        
        // Get google analytics tracker
    	mTracker = app.getDefaultTracker();
    	
		Intent intent = getIntent();
	    devid = intent.getStringExtra("devid");
	    device = intent.getStringExtra("device");
	    fsname = intent.getStringExtra("fsname");
	    label = intent.getStringExtra("label");
	    
	    Log.d(DEBUG_TAG, "MountUI.onCreate: " + devid + " " + device + " filesystem=" + fsname);
        
	    // Check if there is a mountpoint in the settings
	    File mpoint = app.get_user_mount_point();
	    // A mount point from the user's settings takes priority; App.find_mountpoint is asked only
	    // when none is set.
	    if(mpoint == null) {
		    auto_mountpoint = app.find_mountpoint(devid, fsname);
		    if (auto_mountpoint == null) {
		    	// not found
				Log.d(DEBUG_TAG, "Automatic mount directory cannot be found, go straight to manual mount");
				// With no automatic point the list is never filled and auto_mountpoint stays null;
				// onActivityResult uses that null to close this screen when the browser is
				// cancelled.
				browse();
				return;
		    }
		    else{
		    	// Send information to google analytics
				try {
					// getCanonicalPath can throw IOException; the catch only loses the analytics
					// event, and the mount point is still used.
					mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Mount")
						.setAction("Mount point set automatically")
						.setLabel(auto_mountpoint.getCanonicalPath())
						.build());
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
	    }
	    else {
	    	// Send information to google analytics
			try {	    	
		    	mTracker.send(new HitBuilders.EventBuilder()
			    	.setCategory("Mount")
			    	.setAction("Mount point got from settings")
			    	.setLabel(mpoint.getCanonicalPath())
			    	.build());
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	
	    	auto_mountpoint = mpoint;
	    }
	    
	    List<Map<String, ?>> list = new ArrayList<Map<String, ?>> ();
	    
	    // Automatic mount directory
	    Map<String, Object> item_auto = new HashMap<String, Object>();
	    item_auto.put("icon", R.drawable.ic_checkmark_holo_light);
	    item_auto.put("dir", getString(R.string.auto_dir));
	    // The absolute path fills the format placeholder in the auto_dir_comment string.
	    item_auto.put("comment", String.format(getString(R.string.auto_dir_comment), auto_mountpoint.getAbsolutePath()));
	    list.add(item_auto);
	    // The automatic row is the first item, so this is 0 and the manual row is 1.
	    auto_item_pos = list.size() - 1;
	    
	    // Manual mount directory
	    Map<String, Object> item_manual = new HashMap<String, Object>();
	    item_manual.put("icon", R.drawable.ic_menu_archive);
	    item_manual.put("dir", getString(R.string.manual_dir));
	    item_manual.put("comment", getString(R.string.manual_dir_comment));
	    list.add(item_manual);
	    
        String[] from = {"icon", "dir", "comment"};
        int[] to = {R.id.dir_icon, R.id.dir, R.id.comment};
        // from and to pair by index: icon to dir_icon, dir to dir, comment to comment.
        setListAdapter(new SimpleAdapter(MountUI.this, list, R.layout.mount, from, to));
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Position 0 returns the automatic point; the only other row, position 1, opens the
    	// browser.
    	if(auto_item_pos == position) {
    		Intent retintent = new Intent();
    		retintent.putExtra("devid", devid);
    		retintent.putExtra("device", device);
    		retintent.putExtra("fsname", fsname);
    		retintent.putExtra("label", label);
    		retintent.putExtra("mountpoint", auto_mountpoint.getAbsolutePath());
    		// The mkdir extra, carrying the same path, is added only when the directory does not
    		// exist, so the caller can create it before mounting.
    		if(!App.mountpoint_exists(auto_mountpoint))
    			retintent.putExtra("mkdir", auto_mountpoint.getAbsolutePath());
    		setResult(RESULT_OK, retintent);
    		finish();
    	} else {
    		browse();
    	}
    }

    private void browse() {
    	Intent browser = new Intent(MountUI.this, Browser.class);
    	startActivityForResult(browser, BROWSE);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == BROWSE) {
			// A chosen directory returns the device extras with the browser's mountpoint.
			if (resultCode == RESULT_OK) {
				String mp = data.getStringExtra("mountpoint");
				Intent retintent = new Intent();
	    		retintent.putExtra("devid", devid);
	    		retintent.putExtra("device", device);
	    		retintent.putExtra("fsname", fsname);
	    		retintent.putExtra("label", label);
	    		retintent.putExtra("mountpoint", mp);
	    		setResult(RESULT_OK, retintent);
	    		
	    		// Send information to google analytics
		    	mTracker.send(new HitBuilders.EventBuilder()
			    	.setCategory("Mount")
			    	.setAction("Mount point got from built in browser")
			    	.setLabel(mp)
			    	.build());
				
				finish();
			}
			// A cancelled browser closes this screen only when it was opened straight from
			// onCreate; otherwise the two-row list stays shown.
			if (auto_mountpoint == null)
				finish();
		}
	}
}
