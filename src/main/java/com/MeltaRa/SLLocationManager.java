/*
 * Keeps one process-wide location helper that seeds a fix from the providers' last known
 * locations, listens for live updates, and saves the latest good fix in default shared
 * preferences. start() reads which of the GPS and network providers are enabled, takes a recent or
 * accurate last-known fix (GPS first), and registers a listener for each enabled provider. Both
 * listeners feed locationUpdateHelper, which accepts the first fix passing its checks, stores it
 * and unregisters both. getCurrentLocation falls back to the stored coordinates when no fix is
 * held, and fromCache reports whether that happened.
 */
package com.MeltaRa;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class SLLocationManager 
{
	private static SLLocationManager mLocationManager = null;
	private static LocationManager mAndroidLocationManager = null;
	/**
	 * Static and replaced on every getInstance call, so shared preferences are read through the
	 * most recently passed context.
	 */
	private static Context mContext = null;
	/**
	 * Set by getCurrentLocation when it returns stored coordinates; cleared by each
	 * getCurrentLocation call and by fromCache.
	 */
	private boolean mIsCache;
	
	public static int LOCATION_START_SUCCESSFUL = 0;
	public static int LOCATION_DISABLE = 1;
	
	// Check if last location is with in 0.5h of the current time
	private static int LOCATION_AGE_ALLOWED = 30 * 60 * 1000;
	
	// Check if new location's accuracy is 1.5 mile or smaller
	private static int LOCATION_ACCURACY_ALLOWED = 2414;

	// Retrieve location once every min when listening
	private static int LOCATION_UPDATE_FREQUENCY = 60 * 1000;
	
	// Default preference key
	private final static String CACHE_KEY_LAT = "lat";
	private final static String CACHE_KEY_LON = "lon";
	
	private LocationListener mGpsListener = new LocationListener() 
	{    
		public void onLocationChanged(Location location) 
		{
			locationUpdateHelper(location);
		}

		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};
	
	private LocationListener mNetworkListener = new LocationListener() 
	{
		public void onLocationChanged(Location location) 
		{
			locationUpdateHelper(location);
		}

		public void onProviderDisabled(String provider){}
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	};	

	private Location mLastUpdatedLocation = null;
	private boolean mIsGpsEnabled = false;
	private boolean mIsNetworkEnabled = false;

	private SLLocationManager(){}

	/**
	 * Only the first call creates the instance and fetches the system LocationManager; later calls
	 * just swap in the new context.
	 */
	public static synchronized SLLocationManager getInstance(Context context) 
	{
		if(mLocationManager == null) 
		{
			mLocationManager = new SLLocationManager();
			mAndroidLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		}
		mContext = context;
		return mLocationManager;
	}
	
	private void locationUpdateHelper(Location location)
	{
		// Rejects fixes outside valid ranges, with a latitude or longitude of exactly 0, or with
		// accuracy worse than LOCATION_ACCURACY_ALLOWED metres; e.g. accuracy 3000 fails, 2414
		// passes.
		if(location != null)
		{
			// Check the data's correctness.
			if ((location.getLatitude() >= -90) &&  
				(location.getLatitude() <= 90) &&
				(location.getLongitude() >= -180) &&
				(location.getLongitude() <= 180) &&
				(location.getLatitude() != 0) &&
				(location.getLongitude() != 0) &&
				(location.getAccuracy() <= LOCATION_ACCURACY_ALLOWED))
			{
				mLastUpdatedLocation = location;
				
				// Save this location.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
					
				editor.putString(CACHE_KEY_LAT, new Double(mLastUpdatedLocation.getLatitude()).toString());
				editor.putString(CACHE_KEY_LON, new Double(mLastUpdatedLocation.getLongitude()).toString());
				editor.commit();
				
				// Stops both listeners after the first accepted fix, so live tracking ends until
				// start() is called again.
				removeLocationUpdates();
			}
		}
	}
	
	private Location getLastKnownLocation(String type)
	{
		Location lastKnownLocation = mAndroidLocationManager.getLastKnownLocation(type);
		
		if(lastKnownLocation != null)
		{
			long elapseTime = System.currentTimeMillis() - lastKnownLocation.getTime(); 
			
			// A fix passes if it is younger than 30 minutes or its accuracy beats the limit; e.g.
			// a 45-minute-old fix at 100 m is kept, while one at 3000 m is dropped.
			if(elapseTime < LOCATION_AGE_ALLOWED || lastKnownLocation.getAccuracy() < LOCATION_ACCURACY_ALLOWED)
			{
				return lastKnownLocation;
			}
		}
		
		return null;
	}
	
	private void removeLocationUpdates()
	{
		if(mIsGpsEnabled)
		{
			mAndroidLocationManager.removeUpdates(mGpsListener);
			mIsGpsEnabled = false;
		}
		
		if(mIsNetworkEnabled)
		{
			mAndroidLocationManager.removeUpdates(mNetworkListener);
			mIsNetworkEnabled = false;
		}
	}

	/**
	 * Returns LOCATION_START_SUCCESSFUL when at least one provider is enabled, else
	 * LOCATION_DISABLE. mLastUpdatedLocation is reset, so a fix from an earlier run is not reused.
	 */
	public int start() 
	{
		int returnValue = LOCATION_START_SUCCESSFUL;
		
		Criteria criteria = new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				
		mIsGpsEnabled = mAndroidLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		mIsNetworkEnabled = mAndroidLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		mLastUpdatedLocation = null;
		if(mIsGpsEnabled)
		{
			mLastUpdatedLocation = getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		// The network provider is consulted only when GPS gave no usable fix.
		if(mLastUpdatedLocation == null && mIsNetworkEnabled)
		{
			mLastUpdatedLocation = getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}			

		// Request for User Location service.
		if(mIsGpsEnabled && mIsNetworkEnabled)
		{
			// Updates are requested every 60 seconds with no minimum distance; the enabled flags
			// also record which listeners removeLocationUpdates must detach.
			mAndroidLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_FREQUENCY, 0, mGpsListener);
			mAndroidLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_FREQUENCY, 0, mNetworkListener);		
		}
		else if(mIsGpsEnabled && !mIsNetworkEnabled)
		{
			mAndroidLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_FREQUENCY, 0, mGpsListener);
		}
		else if(mIsNetworkEnabled && !mIsGpsEnabled)
		{
			mAndroidLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_FREQUENCY, 0, mNetworkListener);
		}
		else 
		{
			returnValue = LOCATION_DISABLE;
		}
		
		return returnValue;
	}

	public void stop() 
	{
		removeLocationUpdates();
	}
	
	/**
	 * Reports whether the most recent getCurrentLocation used stored coordinates, then clears the
	 * flag, so a second call returns false.
	 */
	public boolean fromCache()
	{
		boolean isCache = mIsCache;
		mIsCache = false;
		
		return isCache;
	}
	
	/**
	 * With no live fix this builds one from the stored coordinates, tagged with the network
	 * provider, and sets mIsCache; a live fix clears it. Returns null when nothing has been stored.
	 */
	public Location getCurrentLocation() 
	{
		Location loaction = mLastUpdatedLocation;
		mIsCache = false;
		
		if(loaction == null)
		{
			// Get from last use location.
			String latitude = PreferenceManager.getDefaultSharedPreferences(mContext).getString(CACHE_KEY_LAT, null);
			String longitude = PreferenceManager.getDefaultSharedPreferences(mContext).getString(CACHE_KEY_LON, null);
			
			if(latitude != null && longitude != null)
			{
				loaction = new Location(LocationManager.NETWORK_PROVIDER);
				loaction.setLatitude(new Double(latitude));
				loaction.setLongitude(new Double(longitude));
				
				mIsCache = true;
			}
		}
		
		return loaction;
	}
	
	/**
	 * Builds a query-string fragment such as "&latitude=12.5&longitude=-3.25", plus
	 * "&locCache=true" when the stored coordinates were used, or an empty string when no location
	 * exists.
	 */
	public String getCurrentLocationString()
	{
		String locString = "";
		Location location = getCurrentLocation();
		if(location != null)
		{
			locString = "&latitude=" + location.getLatitude() +
				"&longitude=" + location.getLongitude();
			
			if(mIsCache)
			{
				locString += "&locCache=true";
			}			
		}
		
		return locString;
	}
}
