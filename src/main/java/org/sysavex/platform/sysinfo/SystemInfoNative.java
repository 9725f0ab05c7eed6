/*
 * Reports Android device details for SystemInfoInterface, reading ANDROID_ID and the locale
 * through the Context given to the constructor and the rest from Build fields. getDeviceName
 * reuses getDeviceUniqueId and passes it through cleanDeviceName.
 */
package org.sysavex.platform.sysinfo;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Information about system associated with the current Android device. 
 */
public class SystemInfoNative implements SystemInfoInterface{

	private Context ctx;

	public SystemInfoNative(Context ctx){
		this.ctx=ctx;
	}

	@Override
	public String getDeviceUniqueId() {
		//Retrieve unique id associated to current Android device
		String andId=Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// String concatenation yields "android-null" if the ANDROID_ID lookup returns null.
		String d=SystemInfoConstants.PREFIX_DEVID_ANDROID+andId;
		return d;
	}

	@Override
	public String getPlatform() {
		String p = SystemInfoConstants.PLATFORM_ANDROID;
		return p;
	}

	@Override
	public String getPlatformVersion() {
		//Return the platform release version string
		String v = ""+Build.VERSION.RELEASE;
		return v;
	}

	@Override
	public String getMaker() {
		// Prefixing "" turns a null field into the text "null" rather than a null result.
		String maker = ""+Build.MANUFACTURER;
		return maker;
	}

	@Override
	public String getModel() {
		String model = ""+Build.MODEL;
		return model;
	}

	@Override
	public String getSystemLanguage() {
		String currentLanguage = ctx.getResources().getConfiguration().locale.getLanguage();
		return currentLanguage;
	}

	@Override
	public boolean setSystemLanguage(String langCode) {
		return false;
	}

	@Override
	public String getDeviceName() {
		// The name is the prefixed unique id, such as "android-" plus the ANDROID_ID.
		String d = getDeviceUniqueId();
		String name = cleanDeviceName(d);
		return name;
	}

	private String cleanDeviceName(String devName){
		char[] name=devName.toCharArray();
		for (int x=0; x<name.length; x++){
			char c=name[x];
			// Any character other than an ASCII letter, a digit, '-' or '_' becomes '_', so "a
			// b.c" becomes "a_b_c" and the length never changes.
			if (((c<'a')||(c>'z'))&&
					((c<'A')||(c>'Z'))&&
					((c<'0')||(c>'9'))&&(c!='-')&&(c!='_')){
				name[x]='_';
			}
		}
		return new String(name);
	}
	
}
