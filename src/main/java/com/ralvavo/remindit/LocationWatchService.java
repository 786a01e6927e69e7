/*
 * Background service that follows network-provider location and opens reminders for tasks whose
 * location tags the device has newly entered. onStartCommand registers for updates only when the
 * network provider is enabled and some task has a location reminder; otherwise the service stops
 * itself. Each fix is matched against every tag. The ids of the tags that contain the point are
 * stored as a comma-separated list under "last_tag_ids", and only tags missing from the previous
 * list fire reminders, so staying inside a zone does not repeat them.
 */
package com.ralvavo.remindit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.ralvavo.nlp.Tag;
import com.ralvavo.remindit.ui.TaskReminderActivity;
import com.ralvavo.utils.TimeUtils;

import java.util.Arrays;
import java.util.List;

public class LocationWatchService extends Service implements LocationListener {
	/**
	 * With no minimum interval, updates arrive as soon as the device has moved at least 100
	 * metres.
	 */
	private static final long MIN_UPDATE_INTERVAL = 0;
	private static final float MIN_UPDATE_DISTANCE = 100;
	private LocationManager locationManager;
	
	@Override
	public void onCreate() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public static void start(Context context) {
		context.startService(new Intent(context, LocationWatchService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Database database = new Database(this);
			try {
				List<Task> tasks = database.getTasksWithLocationReminder();
				if (tasks.size() > 0) {
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 
							MIN_UPDATE_INTERVAL, 
							MIN_UPDATE_DISTANCE, 
							this);
					// Updates stay registered until onDestroy removes this listener.
					return START_STICKY;
				}
			} finally {
				database.close();
			}
		}
		// Without the network provider or any location task there is nothing to watch, so the
		// service ends.
		stopSelf();
		
		return START_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		processLocationDependentTasks(location);
	}
	
	private void processLocationDependentTasks(Location location) {
		Database database = new Database(this);
		try {
			List<String> lastTagIds = getLastTagIds(this);
			String tagIdsStr = "";
			List<Tag> tags = database.getTags();
			for (Tag tag : tags) {
				if (tag.isPointInside(location.getLatitude(), location.getLongitude())) {
					long tagId = tag.getId();
					String tagIdStr = String.valueOf(tagId);
					if (tagIdsStr.length() > 0) {
						tagIdsStr += ",";
					}
					tagIdsStr += tagIdStr;
					// Only newly entered tags fire reminders. Example: the stored list is "3,7"
					// and the point lies inside tags 7 and 9, so only tasks tagged 9 open and
					// "7,9" is saved.
					if (!lastTagIds.contains(tagIdStr)) {
						List<Task> tasks = database.getTasksWithLocationReminder();
						long nowTime = TimeUtils.getNow().getTime();
						for (Task task : tasks) {
							// A task fires if it has no time reminder or its time has already
							// passed.
							if (task.containsTag(tagId)
									&& (task.getReminderDate() == null || task.getReminderDate().getTime() <= nowTime)) { // открываем напоминание, если еще не было напоминания, либо оно уже должно было быть сработать по времени
								TaskReminderActivity.start(this, task.getId());
							}
						}
					}
				}
			}	
			
			SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// Saved even when empty, so leaving every zone lets re-entry fire again.
			prefsEditor.putString("last_tag_ids", tagIdsStr);
			prefsEditor.commit();
		} finally {
			database.close();
		}
	}
	
	public static List<String> getLastTagIds(Context context) {
		// An empty stored value splits into a single empty string, which never equals a real id.
		return Arrays.asList(
				PreferenceManager.getDefaultSharedPreferences(context).getString("last_tag_ids", "").split(","));
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
