/*
 * Runs a background service that registers one listener with the platform location manager for
 * network and GPS fixes, keeps the best fix seen so far, and passes each better fix to
 * LocManager2, the server API, GeoRegionsForegroundManager and the logger before sending local
 * broadcasts. The update interval and distance start from the Config preferences, are replaced by
 * fixed short values in continuous mode, and are chosen again after each fix. When they change,
 * the best fix is cleared and the listener is registered again. Static helpers start and stop the
 * service; on Android 5.0 and later, start() hands off to LocationJobService instead.
 */
package com.norrador.smartervegas_android.framework.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrador.smartervegas_android.R;
import com.norrador.smartervegas_android.SmarterVGApplication;
import com.norrador.smartervegas_android.common.Logger;
import com.norrador.smartervegas_android.framework.managers.GeoRegionsForegroundManager;
import com.norrador.smartervegas_android.framework.managers.LocManager2;
import com.norrador.smartervegas_android.framework.serverapi.Api;

import java.util.Date;

public class LocationService extends Service {

	public static final String BROADCAST_ACTION = "LocationServiceAction";
	public static final String LOCAL_BROADCAST_INTENT_FILTER_NEW_LOCATION = "location-updated";
	public static final String LOCAL_BROADCAST_INTENT_FILTER_NEW_BEST_LOCATION = "best-location-updated";

	/**
	 * Interval in milliseconds (10 s) passed as minTime to requestLocationUpdates while in
	 * continuous mode.
	 */
	private static final int CONTINUOUS_MODE_MIN_TIME = 10000;
	private static final int TEN_SECONDS = 10000;
	/**
	 * Freshness window of 120000 ms that isBetterLocation uses outside continuous mode;
	 * TEN_SECONDS is the window inside it.
	 */
	private static final int TWO_MINUTES = 60 * 2 * 1000;
	/**
	 * Meters passed as minDistance while in continuous mode.
	 */
	private static final int CONTINUOUS_MODE_MIN_DISTANCE = 20;

	/**
	 * Read from the start intent's continuousMode extra, defaulting to false; a null intent leaves
	 * the previous value in place.
	 */
	private boolean continuousMode = false;

	public LocationManager locationManager;
	public MyLocationListener listener;
	/**
	 * Best fix accepted so far; null means none, so the next fix is taken unconditionally.
	 */
	public Location previousBestLocation = null;

	/**
	 * Read from stored preferences when the instance is built; continuous mode overrides them, and
	 * onLocationChanged replaces them with the getRequiredMin* values.
	 */
	private int CURRENT_MIN_TIME = Config.getMinTime();
	private int CURRENT_MIN_DISTANCE = Config.getMinDistance();


	/**
	 * Wraps the runnable in a new thread, starts it, and returns the started thread so the caller
	 * can join or interrupt it.
	 */
	static public Thread performOnBackgroundThread(final Runnable runnable) {
		final Thread t = new Thread() {
			@Override
			public void run() {
				runnable.run();
			}
		};
		t.start();
		return t;
	}

	/**
	 * Returns true as soon as any running service entry's class name equals this class's name, and
	 * false if none matches.
	 */
	public static boolean isServiceRunning() {
		final ActivityManager manager = (ActivityManager) SmarterVGApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (LocationService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * On API 21 and later isContinuous is not used. Below that, the flag travels as the
	 * continuousMode extra that onStartCommand reads.
	 */
	public static void start(boolean isContinuous) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Use JobService for devices running Android 5.0+
			LocationJobService.start(SmarterVGApplication.getContext());
		} else {
			final Context ctx = SmarterVGApplication.getContext();
			final Intent serviceIntent = new Intent(ctx, LocationService.class);
			serviceIntent.putExtra("continuousMode", isContinuous);
			ctx.startService(serviceIntent);
		}
	}

	/**
	 * If the service is already running, onStartCommand registers the listener again with 10000 ms
	 * and 20 m.
	 */
	public static void startContinuous() {
		final Context ctx = SmarterVGApplication.getContext();
		final Intent serviceIntent = new Intent(ctx, LocationService.class);
		serviceIntent.putExtra("continuousMode", true);
		ctx.startService(serviceIntent);
	}

	/**
	 * stopService triggers onDestroy, which unregisters the listener.
	 */
	public static void stopContinuous() {
		final Context ctx = SmarterVGApplication.getContext();
		final Intent serviceIntent = new Intent(ctx, LocationService.class);
		serviceIntent.putExtra("continuousMode", false);
		ctx.stopService(serviceIntent);
	}

	/**
	 * onCreate calls startForeground on API 26 and later, which meets the promise made by
	 * startForegroundService.
	 */
	public static void startForegroundContinuous() {
		final Context ctx = SmarterVGApplication.getContext();
		final Intent serviceIntent = new Intent(ctx, LocationService.class);
		serviceIntent.putExtra("continuousMode", true);
		ctx.startForegroundService(serviceIntent);
	}

	public static void stopForegroundContinuous() {
		final Context ctx = SmarterVGApplication.getContext();
		final Intent serviceIntent = new Intent(ctx, LocationService.class);
		ctx.stopService(serviceIntent);
	}

	/**
	 * Keeps location request thresholds in the default SharedPreferences, with distances in meters
	 * and times in milliseconds. Each getter falls back to its default when the key is absent, and
	 * each setter or remover uses commit, so the change is written before it returns.
	 */
	public static class Config {
		private static final String KEY_MIN_DISTANCE = "com.norrador.smartervegas.LocationService.Config.minDistance";
		private static final String KEY_MIN_TIME = "com.norrador.smartervegas.LocationService.Config.minTime";
		private static final String KEY_MIN_DISTANCE_IN_VEGAS = "com.norrador.smartervegas.LocationService.Config.minDistanceInVegas";
		private static final String KEY_MIN_TIME_IN_VEGAS = "com.norrador.smartervegas.LocationService.Config.minTimeInVegas";
		private static Integer DEFAULT_KEY_MIN_DISTANCE = 1000;
		/**
		 * 1000 * 60 * 30 = 1800000 ms, i.e. 30 minutes.
		 */
		private static Integer DEFAULT_KEY_MIN_TIME = 1000 * 60 * 30;
		private static Integer DEFAULT_KEY_MIN_DISTANCE_IN_VEGAS = 150;
		/**
		 * 1000 * 60 * 3 = 180000 ms, i.e. 3 minutes.
		 */
		private static Integer DEFAULT_KEY_MIN_TIME_IN_VEGAS = 1000 * 60 * 3;

		/**
		 * minDistance must not be null, because putInt unboxes it.
		 */
		public static void setMinDistance(final Integer minDistance) {
			final android.content.SharedPreferences.Editor edit = PreferenceManager
					.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
			edit.putInt(KEY_MIN_DISTANCE, minDistance);
			edit.commit();
		}

		public static Integer getMinDistance() {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
			final Integer minDistance = prefs.getInt(KEY_MIN_DISTANCE, DEFAULT_KEY_MIN_DISTANCE);
			return minDistance;
		}
		/**
		 * After removal, getMinDistance returns the 1000 m default again.
		 */
		public static void removeMinDistance() {
			final android.content.SharedPreferences.Editor edit = PreferenceManager
					.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
			edit.remove(KEY_MIN_DISTANCE);
			edit.commit();
		}

		public static void setMinTime(final Integer minTime) {
			final android.content.SharedPreferences.Editor edit = PreferenceManager
					.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
			edit.putInt(KEY_MIN_TIME, minTime);
			edit.commit();
		}

		public static Integer getMinTime() {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
			final Integer minTime = prefs.getInt(KEY_MIN_TIME, DEFAULT_KEY_MIN_TIME);
			return minTime;
		}
		public static void removeMinTime() {
			final android.content.SharedPreferences.Editor edit = PreferenceManager
					.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
			edit.remove(KEY_MIN_TIME);
			edit.commit();
		}

		public static void setMinDistanceInVegas(final Integer minDistance) {
			final android.content.SharedPreferences.Editor edit = PreferenceManager
					.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
			edit.putInt(KEY_MIN_DISTANCE_IN_VEGAS, minDistance);
			edit.commit();
		}

		public static Integer getMinDistanceInVegas() {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
			final Integer minDistance = prefs.getInt(KEY_MIN_DISTANCE_IN_VEGAS, DEFAULT_KEY_MIN_DISTANCE_IN_VEGAS);
			return minDistance;
		}
		public static void removeMinDistanceInVegas() {
			final android.content.SharedPreferences.Editor edit = PreferenceManager
					.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
			edit.remove(KEY_MIN_DISTANCE_IN_VEGAS);
			edit.commit();
		}

		public static void setMinTimeInVegas(final Integer minTime) {
			final android.content.SharedPreferences.Editor edit = PreferenceManager
					.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
			edit.putInt(KEY_MIN_TIME_IN_VEGAS, minTime);
			edit.commit();
		}

		public static Integer getMinTimeInVegas() {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SmarterVGApplication.getContext());
			final Integer minTime = prefs.getInt(KEY_MIN_TIME_IN_VEGAS, DEFAULT_KEY_MIN_TIME_IN_VEGAS);
			return minTime;
		}
		public static void removeMinTimeInVegas() {
			final android.content.SharedPreferences.Editor edit = PreferenceManager
					.getDefaultSharedPreferences(SmarterVGApplication.getContext()).edit();
			edit.remove(KEY_MIN_TIME_IN_VEGAS);
			edit.commit();
		}
	}

	/**
	 * Binding is not offered; callers control the service only through start and stop commands.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	Intent intent;
	int counter = 0;

	/**
	 * On API 26 and later this creates a silent channel and promotes the service to the foreground
	 * with notification id 2. The channel id matches the one the messaging service posts to.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		intent = new Intent(BROADCAST_ACTION);

		if (Build.VERSION.SDK_INT >= 26) {
			final String CHANNEL_ID = "SmarterVegas";
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					"SmarterVegas Map",
					NotificationManager.IMPORTANCE_NONE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setContentTitle("SmarterVegas Map")
					.setAutoCancel(true)
					.setSmallIcon(R.mipmap.sv_launcher1)
					.build();

			startForeground(2, notification);
		}
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed. It then calls this
	 * method with a null intent, in which case continuousMode keeps its current value.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);
		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		if (listener != null)
			removeUpdates();
		listener = new MyLocationListener();

		if (intent != null)
			continuousMode = intent.getBooleanExtra("continuousMode", false);

		// Outside continuous mode the current values are left unchanged; the first fix then brings
		// them in line with getRequiredMinDistance and getRequiredMinTime.
		if (continuousMode) {
			CURRENT_MIN_TIME = CONTINUOUS_MODE_MIN_TIME;
			CURRENT_MIN_DISTANCE = CONTINUOUS_MODE_MIN_DISTANCE;
		}
		
		// A new listener is created on every start command; the listener registered by an
		// earlier start is removed before it is replaced.
		requestLocationUpdates();

		return START_STICKY;
	}

	/**
	 * Request location updates with the current time and distance settings
	 */
	@SuppressLint("MissingPermission")
	private void requestLocationUpdates() {
		// CURRENT_MIN_TIME / 60000 is integer division, so the continuous 10000 ms logs as 0
		// minutes.
		Log.d("LocationService", "requestLocationUpdates [" + CURRENT_MIN_DISTANCE + " meters, " + CURRENT_MIN_TIME / 60000 + " minutes]");

		// Each provider is requested only when its permission is granted and the provider exists.
		// Both providers feed the same listener, and isBetterLocation decides between their fixes.
		if (ContextCompat.checkSelfPermission(SmarterVGApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, CURRENT_MIN_TIME,
						CURRENT_MIN_DISTANCE, listener);
			}
		}
		if (ContextCompat.checkSelfPermission(SmarterVGApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, CURRENT_MIN_TIME,
						CURRENT_MIN_DISTANCE, listener);
			}
		}

	}

	/**
	 * Remove the location listener updates
	 */
	@SuppressLint("MissingPermission")
	private void removeUpdates() {
		// removeUpdates detaches the listener from every provider it was registered with; the
		// permission checks only decide whether the call is made.
		if (ContextCompat.checkSelfPermission(SmarterVGApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.removeUpdates(listener);
		}
		if (ContextCompat.checkSelfPermission(SmarterVGApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.removeUpdates(listener);
		}
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 *
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	protected boolean isBetterLocation(final Location location, final Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true; // A new location is always better than no location
		}

		// In continuous mode the window is 10000 ms. A fix 15 s newer wins outright, one 15 s
		// older loses outright, and within ±10 s accuracy and provider decide.
		final int bestTimeDelta = continuousMode ? TEN_SECONDS : TWO_MINUTES;

		final long timeDelta = location.getTime() - currentBestLocation.getTime();
		final boolean isSignificantlyNewer = timeDelta > bestTimeDelta;
		final boolean isSignificantlyOlder = timeDelta < -bestTimeDelta;
		final boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Accuracy is a radius in meters, where smaller is better. The cast truncates toward zero,
		// so 50.0 versus 50.9 gives 0, which counts as neither more nor less accurate.
		final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		final boolean isLessAccurate = accuracyDelta > 0;
		final boolean isMoreAccurate = accuracyDelta < 0;
		final boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		if (isMoreAccurate) {
			return true;
		}
		if (isNewer && !isLessAccurate) {
			return true;
		}
		// Example: a fix 5 s newer, 150 m worse, from the same provider returns true. At 250 m
		// worse, or from a different provider, it returns false.
		return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
	}

	/**
	 * Checks whether two providers are the same
	 */
	private boolean isSameProvider(final String provider1, final String provider2) {
		// Two null providers count as the same; a null paired with a non-null provider does not.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * LocationListener
	 */
	public class MyLocationListener implements LocationListener {
		/**
		 * Runs for every fix from either provider. Only a better fix is stored and published, but
		 * the location-updated broadcast and the threshold check happen for every fix.
		 */
		@Override
		public void onLocationChanged(final Location loc) {
			Log.i("LocationService", "Location changed");

			if (isBetterLocation(loc, previousBestLocation)) {
				previousBestLocation = loc;
				// The stored time is the device clock at delivery, not loc.getTime().
				final Date locTime = new Date();

				final LocManager2.Loc newLocation = LocManager2.setLastLocationAndTime(loc, locTime);
				final double latitude = loc.getLatitude();
				final double longitude = loc.getLongitude();
				final double altitude = loc.getAltitude();
				final double course = loc.getBearing();
				final double speed = loc.getSpeed();

				Log.d("LocationService", "Location settings: ["
						+ CURRENT_MIN_DISTANCE + " meters, "
						+ CURRENT_MIN_TIME / 60000 + " minutes]");
				Log.d("LocationManager",
						"Location updated: [" + latitude + "," + longitude
								+ "] a[" + altitude + "] c[" + course + "] s["
								+ speed + "]");

				// Cache magnetic declination (useful for calculating true north direction)
				final GeomagneticField geomagneticField = new GeomagneticField(
					(float)loc.getLatitude(),
					(float)loc.getLongitude(),
					(float)loc.getAltitude(),
					System.currentTimeMillis()
				);
				LocManager2.setLastDeclination(geomagneticField.getDeclination());

				// post new location to API
				LocManager2.setIsInHotZone(loc);
				// postLocation receives the same Loc and Date that were just stored in
				// LocManager2.
				Api.getService().postLocation(newLocation, locTime, null, null);

				GeoRegionsForegroundManager.getInstance().checkRegionTriggersAndPostForLocation(newLocation.getLatitude(), newLocation.getLongitude());

				// Log most recent geoJson coordinate
				Logger.defaultInstance().setLatestLocation(LocManager2.locToGeoJson(newLocation));

				// This broadcast and the one below carry no extras.
				final Intent intent = new Intent(LOCAL_BROADCAST_INTENT_FILTER_NEW_BEST_LOCATION);
				LocalBroadcastManager.getInstance(SmarterVGApplication.getContext()).sendBroadcast(intent);
			}

			final Intent intent = new Intent(LOCAL_BROADCAST_INTENT_FILTER_NEW_LOCATION);
			LocalBroadcastManager.getInstance(SmarterVGApplication.getContext()).sendBroadcast(intent);

			// The thresholds are checked after each fix because getIsInHotZone may now differ once
			// setIsInHotZone has run above.
			final int CHECK_MIN_DISTANCE = getRequiredMinDistance();
			final int CHECK_MIN_TIME = getRequiredMinTime();

			if (CHECK_MIN_DISTANCE != CURRENT_MIN_DISTANCE
					|| CHECK_MIN_TIME != CURRENT_MIN_TIME) {
				CURRENT_MIN_DISTANCE = CHECK_MIN_DISTANCE;
				CURRENT_MIN_TIME = CHECK_MIN_TIME;
				// Clearing the best fix makes the first fix from the new registration win
				// unconditionally, since its interval and distance may differ.
				previousBestLocation = null;

				removeUpdates();
				requestLocationUpdates();
			}
		}

		@Override
		public void onProviderDisabled(final String provider) {
		}

		@Override
		public void onProviderEnabled(final String provider) {
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.v("STOP_SERVICE", "DONE");

		try {
			// Either permission is enough to attempt unregistering. Any exception is swallowed so
			// destruction completes, including the case where onStartCommand never set
			// locationManager.
			if (ContextCompat.checkSelfPermission(SmarterVGApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(SmarterVGApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locationManager.removeUpdates(listener);
			}
		} catch (Exception ex) {
			// NOOP
		}
	}

	/**
	 * Continuous mode comes first, then getIsInHotZone, then the general value. For example,
	 * outside continuous mode, in the hot zone with nothing stored, the result is 150 m.
	 */
	private int getRequiredMinDistance() {
		if (continuousMode)
			return CONTINUOUS_MODE_MIN_DISTANCE;
		else if (LocManager2.getIsInHotZone())
			return Config.getMinDistanceInVegas();
		else
			return Config.getMinDistance();
	}

	/**
	 * Same order as getRequiredMinDistance. Outside continuous mode with nothing stored, the
	 * result is 180000 ms in the hot zone, otherwise 1800000 ms.
	 */
	private int getRequiredMinTime() {
		if (continuousMode)
			return CONTINUOUS_MODE_MIN_TIME;
		else if (LocManager2.getIsInHotZone())
			return Config.getMinTimeInVegas();
		else
			return Config.getMinTime();
	}

}
