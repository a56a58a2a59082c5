/*
 * Connects a native library to Java helpers: a static block loads the library and ignores a load
 * failure, and native methods receive activity resume, pause and destroy events.
 * initialize(Activity) stores the activity, registers a new instance as lifecycle listener and
 * returns a persisted instance id; each callback forwards only for activities of the stored
 * activity's class. Other static helpers read versions from client classes found by reflection,
 * keep the latest event record per type in mAppGuardData, make blocking HTTP requests, and report
 * proxy and VPN state through the static mContext. Most errors are swallowed and become empty or
 * false results.
 */
package com.daldavel.security;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Hercules implements Application.ActivityLifecycleCallbacks {

    	/**
    	 * Read by the network status helpers; when it is null, getProxyConnStatus and
    	 * getVPNConnStatus catch the failure and return false.
    	 */
    	public static Context mContext = null;
    	/**
    	 * Compared by class in the lifecycle callbacks; while it is null, each callback reaches
    	 * the native method with true and an empty hash.
    	 */
    	public static Activity mActivity = null;
    	
    	/**
    	 * Filled once by getUniqueInstanceId, then returned from this cache.
    	 */
    	public static String mUniqueUserId = "";
    	public static final int mVersion = 20250219;
    	
    	static {
    		try {
    			System.loadLibrary("Hercules");
    		} catch (UnsatisfiedLinkError e) {
    		}
    	}
    	
    	/**
    	 * Instances are created only by initialize(Activity), to act as the lifecycle listener.
    	 */
    	private Hercules() { }
    	
    	public static native int initialize(Activity activity, String hash);
    	
    	
    	/**
    	 * Does nothing when the reflected Sdk.Version class can be loaded; otherwise a client
    	 * instance is created and setUserId is invoked on it, and any failure is ignored.
    	 */
    	public static void setAppguardUserId (String userId) {
    		try {
    			Class.forName("com.inca.security.AppGuard.Sdk.Version");
    			return;
    		} catch (Exception ex) {
    		}
    		
    		try {
    			Class<?> c = Class.forName("com.inca.security.AppGuard.AppGuardClient");
    			Object i = c.newInstance();
    			Method m = c.getDeclaredMethod("setUserId", String.class);
    			m.invoke(i, userId);
    		} catch (Exception e) {
    		}    	
    	}    
    	
    	
    	/**
    	 * Keyed by the event type as a decimal string; a later event of the same type replaces the
    	 * earlier record.
    	 */
    	public static final JSONObject mAppGuardData = new JSONObject();
    	/**
    	 * Epoch seconds of the last record stored by setAppGuardData.
    	 */
    	public static long mLastUpdated = 0;
    	
    	/**
    	 * Type 0 is ignored. The sign carries the kill flag: 5 stores kill=1 under key "5", while
    	 * -5 stores a record without kill under the same key "5".
    	 */
    	public static void setAppGuardData(int type, byte[] data, final EventParser parser) {
    		if (type == 0) return;
    		
    		try {
    			// a positive type marks an event that killed the app
    			boolean kill = false;
    			if (type > 0) {
    				kill = true;
    			} else {
    				type = -type; 
    			}
    			
    			JSONObject json = new JSONObject();	
    			json.put("time", System.currentTimeMillis() / 1000);
  
    			if (kill) {
    				json.put("kill", 1);
    			}
    			
    			if (data != null) {
    				// Skips empty data and a lone zero byte: {0} adds no data field, but {0,0} and
    				// {7} do.
    				if ((data.length > 0) && ((data.length > 1) || (data[0] != 0))) {
    					
    					Object[] events = null;
    					
    					// One parsed string is stored as a string and several as an array; a
    					// parser exception or a non-String element counts as no result.
    					try {
    						events = parser.parse(type, data);
    						if (events != null && events.length > 0) {
    							if (events.length == 1) {
    								json.put("data", (String) events[0]);
    							} else {
    								JSONArray dataList = new JSONArray();
    								for (int i = 0; i < events.length; ++i) {
    									dataList.put((String) events[i]);
    								}
    								json.put("data", dataList);
    							}
    						}    						
    					} catch (Exception e) {
    						events = null;
    					}
    				
    					if (events == null || events.length == 0) {
    						try {
    							// Falls back to the raw bytes decoded with the platform default
    							// charset.
    							json.put("data", new String(data, 0, data.length));
    						} catch (Exception e) {    							
    						}
    					}
    				}
    			}
    			
    			mAppGuardData.put(String.valueOf(Math.abs(type)), json);
    			
    			mLastUpdated = System.currentTimeMillis() / 1000;
    			
    		} catch (Exception e) {
    		}
    	}
    	
    	
    	public static String getAppGuardData() {
    		return mAppGuardData.toString();
    	}
    	
    	
    	/**
    	 * Returns "" if the client class, getVersion or the invoke fails, or if getVersion returns
    	 * null. Each version int is appended in hex, so 0x1234 adds " Sdk:1234"; if the Extra
    	 * class is missing, the Sdk part is still kept.
    	 */
    	public static String getAppguardVersion() {
    		String version = "";
    		
    		try {
    			Class<?> c = Class.forName("com.inca.security.AppGuard.AppGuardClient");
    			Object i = c.newInstance();
    			Method m = c.getDeclaredMethod("getVersion");
    			version = (String)m.invoke(i);
    		} catch (Exception e) {
    			return version;
    		}
    		
    		if (version == null) return "";
    		
    		try {
    			Field a;
    			a = Class.forName("com.inca.security.AppGuard.Sdk.Version").getField("SDK_VERSION");
    			version += String.format(" Sdk:%x", a.getInt(null));
    			
    			a = Class.forName("com.inca.security.AppGuard.Extra.Version").getField("EXTRA_VERSION");
    			version += String.format(" Extra:%x", a.getInt(null));
    		} catch (Exception e) {
    		}
    		
    		return version;
    	}
    	
    	
    	public static String getXigncodeVersion() {
    		String version = "";
    		
    		try {
    			Class<?> c = Class.forName("com.wellbia.xigncode.XigncodeClient");				
    			int rev = 0;
    			
    			// do/while(false) serves as a block to break out of: a null inner client or a
    			// revision of 0 or less leaves version empty.
    			do {
    				Method m;
    				
    				Object instance = c.getMethod("getInstance").invoke(null);
    				Field f = c.getDeclaredField("mXigncodeClient");
    				f.setAccessible(true);
    				// The version data sits on the private inner client held by the singleton, so
    				// the following reflection uses that object's class.
    				instance = f.get(instance);
    				if (instance == null) break;	
    				
    				c = instance.getClass();
    				m = c.getDeclaredMethod("ZCWAVE_GetRevision");
    				m.setAccessible(true);
    				rev = (int)m.invoke(instance);
    				if (rev <= 0) break;
    				
    				version = "Rev:" + rev;  				
    				
    				// If this field cannot be read, the caught exception leaves version as "Rev:n"
    				// without the Sdk part.
    				f = c.getDeclaredField("JAR_VERSION");				
    				f.setAccessible(true);
    				int sdkVersion = f.getInt(instance);
    				version += " Sdk:" + sdkVersion;
    			} while (false);
    			
    		} catch (Exception e) {    			
    		}
    		
    		return version;
    	}
    	
    	/**
    	 * Each call registers one more listener, so after two calls every lifecycle event is
    	 * forwarded twice.
    	 */
    	private static String initialize(Activity activity) {
    		mActivity = activity;
    		activity.getApplication().registerActivityLifecycleCallbacks(new Hercules());    		
    		return getUniqueInstanceId(activity);
    	}
    	
    	/**
    	 * hash receives the activity class's toString(), or "" together with true when the class
    	 * comparison throws.
    	 */
    	private static native void onResume(boolean isCallFromOtherActivity, String hash);
    	
    	private static native void onPause(boolean isCallFromOtherActivity, String hash);
    	
    	private static native void onDestroy(boolean isCallFromOtherActivity, String hash);
    	
    	
    	public static native void setDeviceId(String deviceId);

    	public static native void setDevBuild (String path);

    	public static native void setPlayerId (String userId);

    	// Builds a persistent "XXXX-XXXX-XXXX" id from the first 12 hex digits of a random UUID
    	public static String getUniqueInstanceId(Activity activity) {
		// Preferences are read only while the cache is empty; apply() stores the id, so later
		// launches reuse it.
		if (mUniqueUserId == null || mUniqueUserId.isEmpty()) {

			 SharedPreferences herculesPref = activity.getSharedPreferences("HerculesPreferences", Context.MODE_PRIVATE);    		    		
		    	 mUniqueUserId = herculesPref.getString("unique-instance-id", "");
		    	 if (mUniqueUserId == null || mUniqueUserId.isEmpty()) {			 
				UUID guid = UUID.randomUUID();
				// The 12 hex digits are parsed in base 16, reduced mod 10^12 and zero-padded; for
				// example, hex 000000000fff is 4095, which becomes "000000004095" and then
				// "0000-0000-4095".
				mUniqueUserId = String.format(Locale.US, "%012d", Math.abs(Long.parseLong(guid.toString().substring(0, 8) + guid.toString().substring(9, 13), 16) % 1000000000000L));
				mUniqueUserId = mUniqueUserId.substring(0, 4) + "-" + mUniqueUserId.substring(4, 8) + "-" + mUniqueUserId.substring(8, 12);
				
				herculesPref.edit().putString("unique-instance-id", mUniqueUserId).apply();
		    	 }
    	}
    	
    	return mUniqueUserId;
    }
    	
    	/**
    	 * Blocks the calling thread. Uses GET when postData is null, otherwise POSTs it as
    	 * octet-stream; any failure, including an HTTP error status that makes getInputStream
    	 * throw, is printed and yields null.
    	 */
    	public static byte[] HttpRequest(String url, byte[] postData) {
		byte[] responseData = null;
		
		try {
			HttpURLConnection urlConn = (HttpURLConnection)( new URL(url)).openConnection();
			try {
				urlConn.setDoOutput(postData != null);
				urlConn.setUseCaches(false);
				urlConn.setDefaultUseCaches(false);
				
				if (postData == null) {
					urlConn.setRequestMethod("GET");
				} else {
					urlConn.setRequestMethod("POST");
					urlConn.setRequestProperty("Content-Type", "application/octet-stream");
					OutputStream out = urlConn.getOutputStream();
					out.write(postData);
					out.close();
				}
				
				InputStream in = urlConn.getInputStream();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				
				byte[] buffer = new byte[4096];
				
				// read returns -1 only at end of stream, so the loop copies the whole body in 4 KB
				// chunks.
				while (true) {
					int rd = in.read(buffer);
					if (rd < 0) break;
					os.write(buffer, 0, rd);
				}
				
				responseData = os.toByteArray();
				
				in.close();
				os.close();
				
			} finally {
				// Runs even when sending or reading throws, so the connection is always released.
				urlConn.disconnect();
			}			
		} catch (Exception e) {
			e.printStackTrace();			
		}
		
		return responseData;
	}
    	
 /**
  * True only while Wi-Fi or WiMAX is connected and the JVM http.proxyHost property is non-empty.
  * There is no catch here, so errors reach the caller.
  */
 @SuppressWarnings("deprecation")
	   private static boolean getProxyConnStatus_Lollipop() {
           
           final ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
           final NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
           final NetworkInfo wimax = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
           
       	if ( (wifi != null && wifi.isConnected()) || 
       			(wimax != null && wimax.isConnected()) ) {    
       		String proxyHost = System.getProperty("http.proxyHost");
       		
           	if ( proxyHost != null && !proxyHost.isEmpty() )
           		return true;
               }
       	
       	return false;
   }
	    	
		/**
		 * Uses the system default proxy; it counts as set only when it has a non-empty host.
		 */
		public static boolean getProxyConnStatus() {
	    		boolean isProxySet = false;
	    		
	    		try {	    		
	    			ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    			
	    			final ProxyInfo proxyInfo = connManager.getDefaultProxy();
	    			if (proxyInfo != null) {
	    				final String proxyHost = proxyInfo.getHost();
	    				if (proxyHost != null && !proxyHost.isEmpty()) {
	    					isProxySet = true;
	    				}
	    			}
	    		}
	    		catch (Exception e) 	{}	    		
	   	  	
	    		return isProxySet;
	    	}


    	/**
    	 * True only when the active network's capabilities include VPN transport; no capabilities
    	 * or any exception gives false.
    	 */
    	public static boolean getVPNConnStatus() {    		
    		boolean vpnEnable = false;
    		
    		try {
    			ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    			
    			NetworkCapabilities _network = connManager.getNetworkCapabilities(connManager.getActiveNetwork());
    			if(_network != null && _network.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
    				vpnEnable = true;
    			}
    			
    		} catch (Exception e) {
    		}
    		
    		return vpnEnable;
    	}
    	
    	
    	@Override
    	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {    		
    	}
    	
    	@Override
    	public void onActivityStarted(Activity activity) {
    	}
    	
    	/**
    	 * The match is by class, not by instance, so a new instance of the same activity class is
    	 * also forwarded, while activities of other classes are ignored.
    	 */
    	@Override
    	public void onActivityResumed(Activity activity) {    		
    		try {
    			if (mActivity.getClass() == activity.getClass()) {
    				onResume(false, activity.getClass().toString());
    			}
    		} catch (Exception e) {
    			onResume(true, "");
    		}    		
    	}
    	
    	@Override
    	public void onActivityPaused(Activity activity) {    		
    		// Same class filter as onActivityResumed; a null mActivity sends true with an empty
    		// hash.
    		try {
    			if (mActivity.getClass() == activity.getClass()) {
    				onPause(false, activity.getClass().toString());
    			}
    		} catch (Exception e) {
    			onPause(true, "");
    		}
    	}
    	
    	@Override
    	public void onActivityStopped(Activity activity) {
    	}
    	
    	@Override
    	public void onActivitySaveInstanceState(Activity activity, Bundle data) {
    	}
    	
    	@Override
    	public void onActivityDestroyed(Activity activity) {
    		// Same class filter; destroying a different activity class sends nothing to the native
    		// side.
    		try {
	    		if (mActivity.getClass() == activity.getClass()) {
	    			onDestroy(false, activity.getClass().toString());
	    		}
			} catch (Exception e) {
				onDestroy(true, "");
			}
    	}
    
}
