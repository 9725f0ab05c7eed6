package org.sysavex.platform.sysinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Contain utility native functions associated to networks
 */
public class NetInfoNative {
	
	/**
	 * Level codes returned by getConnectivityLevel, ordered from no connection (0) up to a usable
	 * one (2).
	 */
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WEAK = 1;
	public static final int NETWORK_GOOD = 2;
	
	/**
	 * Type codes start at 3, after the level codes, so a type code is never equal to a level code.
	 */
	public static final int NETWORK_WIFI = 3;
	public static final int NETWORK_2G = 4;
	public static final int NETWORK_3G = 5;
	public static final int NETWORK_WIFI_2G = 6;
	public static final int NETWORK_WIFI_3G = 7;
	
	/**
	 * Check if a HTTP server is reachable at a specific hosting
	 * @param host
	 * @param port
	 * @return true if server is reachable, false otherwise
	 */
	public static boolean isReachable(String host, int port){
		String urlstr = "http://" + host + ":" + port;
		return isReachable(urlstr);
	}
	
	/**
	 * Check if a HTTP server is reachable at a specific url.
	 * @param urlStr
	 * @return true if server is reachable, false otherwise
	 */
	public static boolean isReachable(String urlStr) {
		try {
			URL url = new URL(urlStr);
			HttpURLConnection    urlConnection = (HttpURLConnection)url.openConnection();
			// Redirects are not followed, so a server that answers with a 3xx counts as
			// unreachable.
			urlConnection.setInstanceFollowRedirects(false);
			// Waits at most 5 seconds to open the connection.
			urlConnection.setConnectTimeout(5000);
			urlConnection.connect();
			int resp = urlConnection.getResponseCode();
			// Only exactly 200 counts as reachable. A 204 or a 301 returns false.
			boolean result = (resp == HttpURLConnection.HTTP_OK);
			urlConnection.disconnect();
			return result;
		} catch (MalformedURLException e) {
		    // A bad host or port string makes the URL malformed, and that reports false instead of
		    // throwing.
		    return false;
		} catch (IOException e) {
		    // Timeouts, refused connections and other I/O failures are also reported as false.
		    return false;
		}
	}
	
	/**
	 * If device is connected at a WiFi hotspot, retrieve SSID of connection
	 * @param ctx
	 * @return the SSID of the connection, or an empty string on failure
	 */
	public static String getWiFiNetworkName(Context ctx){
		// Any failure, such as a missing service or missing connection info, yields "" instead of
		// an exception.
		try{
			WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE); 
	        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
	        String name = wifiInfo.getSSID(); 
	        return name;
		} catch (Exception e){
			return "";
		}
	}
	
	/**
	 * Retrieve in a normalized format level of connection
	 * @param ctx
	 * @return NETWORK_NONE, NETWORK_WEAK or NETWORK_GOOD
	 */
	public static int getConnectivityLevel(Context ctx){
		ConnectivityManager mConnectivity =
	        (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager mTelephony = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    NetworkInfo info = mConnectivity.getActiveNetworkInfo();
	    // Having no active network and having background data turned off are both treated as no
	    // connection.
	    if (info == null || !mConnectivity.getBackgroundDataSetting()) {
	        return NETWORK_NONE;
	    }
	    
	    int netType = info.getType();
	    int netSubtype = info.getSubtype();
	    
	    if (netType == ConnectivityManager.TYPE_WIFI) {
	        // WiFi is rated only on whether it is connected. Its signal strength is not
	        // considered.
	        return info.isConnected() ? NETWORK_GOOD : NETWORK_NONE;	    
	    } else if (netType == ConnectivityManager.TYPE_MOBILE && info.isConnected() && !mTelephony.isNetworkRoaming()) {
	        // Only the listed subtypes rate as weak. Any other connected mobile subtype rates as
	        // good, including unknown ones.
	        if (netSubtype == TelephonyManager.NETWORK_TYPE_1xRTT
	        		|| netSubtype == TelephonyManager.NETWORK_TYPE_EDGE
	        		|| netSubtype == TelephonyManager.NETWORK_TYPE_EVDO_0
	        		|| netSubtype == TelephonyManager.NETWORK_TYPE_EVDO_A
	        		|| netSubtype == TelephonyManager.NETWORK_TYPE_HSDPA
	        		|| netSubtype == TelephonyManager.NETWORK_TYPE_HSPA
	        		|| netSubtype == TelephonyManager.NETWORK_TYPE_HSUPA) {
	        	return NETWORK_WEAK;
	        }
	        return NETWORK_GOOD;
	    } else {
	    	// Reached for roaming mobile, disconnected mobile and any other network type.
	    	return NETWORK_NONE;
	    }
	}
	
	/**
     * Get the type of Connectivity currently available on the Device
     * 
     * @param ctx
     */
    public static int getConnectivityType(Context ctx) {
    	ConnectivityManager connectivity = (ConnectivityManager)
    	ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// Each lookup may return null, so both results are null-checked before use.
    	NetworkInfo wifiInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	
    	boolean hasWiFi=false;
        boolean has2G=false;
        boolean has3G=false;
        
        if(wifiInfo != null && wifiInfo.isConnected())
        	hasWiFi=true;
        
        if(mobileInfo != null && mobileInfo.isConnected()){
        	int netSubtype = mobileInfo.getSubtype();
        	// Listed subtypes count as 2G and every other connected mobile subtype as 3G. This
        	// list also includes UMTS, which getConnectivityLevel does not treat as weak.
        	if(netSubtype == TelephonyManager.NETWORK_TYPE_EDGE 
        			|| netSubtype == TelephonyManager.NETWORK_TYPE_UMTS 
        			|| netSubtype == TelephonyManager.NETWORK_TYPE_EVDO_0 
        			|| netSubtype == TelephonyManager.NETWORK_TYPE_EVDO_A
        			|| netSubtype == TelephonyManager.NETWORK_TYPE_1xRTT
        			|| netSubtype == TelephonyManager.NETWORK_TYPE_HSDPA
        			|| netSubtype == TelephonyManager.NETWORK_TYPE_HSPA
        			|| netSubtype == TelephonyManager.NETWORK_TYPE_HSUPA){
        		has2G=true;
        	} else {
        		has3G=true;
        	}
        }
        
        return NETWORK_NONE;
    }
}
