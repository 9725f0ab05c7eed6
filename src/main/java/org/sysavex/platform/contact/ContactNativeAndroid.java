package org.sysavex.platform.contact;

import android.content.Context;
import android.os.Build;

import org.sysavex.platform.contact.android20.ContactOperations;
import org.sysavex.platform.contact.data.EmailContent;
import org.sysavex.platform.contact.data.SMSContent;
import org.sysavex.utils.IContext;

/**
 * Android-backed contact operations. Every action needs a Context stored in IContext under
 * "ANDROID_CONTEXT" and throws if none is set.
 */
public class ContactNativeAndroid {

	int androidVersion;
	public ContactNativeAndroid() {
		// Build.VERSION.SDK holds the API level as a string. It is parsed once here, so the level
		// is fixed for this object's lifetime.
		androidVersion=Integer.parseInt(Build.VERSION.SDK);
	}

	public boolean isSilentSMSSupported() {
		return false;
	}

	public boolean isInteractiveSMSSupported() {
		return true;
	}

	public void sendSMSInteractive(SMSContent sms) throws Exception {
		Context activityCtx=(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null){
			throw new Exception("No android activity set");
		}
		// API levels 1 to 5 are rejected. Every other value, including any higher level, reaches
		// ContactOperations. The same switch guards the methods below.
		switch (androidVersion) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			throw new Exception("Android version not supported yet = "+androidVersion);
		default:
			ContactOperations.sendSMSInteractive(sms,activityCtx);
		}
	}

	public void sendSMSSilent(SMSContent sms) throws Exception{
		throw new Exception("Not supported yet");
	}

	/**
	 * Silent is checked first, but isSilentSMSSupported always returns false, so this always ends
	 * in the interactive path or its exceptions.
	 */
	public void sendSMS(SMSContent sms) throws Exception {
		if (isSilentSMSSupported()) {
			sendSMSSilent(sms);
		} else {
			if (isInteractiveSMSSupported()) {
				sendSMSInteractive(sms);
			} else {
				throw new Exception("Not supported yet");
			}
		}

	}

	public boolean isSilentEmailSupported() {
		return false;
	}

	public boolean isInteractiveEmailSupported() {
		return true;
	}

	public void sendEmailInteractive(EmailContent email) throws Exception {
		Context activityCtx=(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null){
			throw new Exception("No android activity set");
		}		
		// A null email is rejected here, before ContactOperations reads its fields.
		if (email==null) {
			throw new Exception("Invalid parameter");
		}
		switch (androidVersion) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			throw new Exception("Android version not supported yet = "+androidVersion);
		default:
			ContactOperations.sendEmailInteractive(email,activityCtx);
		}
	}

	public void sendEmailSilent(EmailContent email) throws Exception{
		throw new Exception("Not supported yet");
	}

	public void sendEmail(EmailContent email) throws Exception{
		if (isSilentSMSSupported()) {
			sendEmailSilent(email);
		} else {
			if (isInteractiveSMSSupported()) {
				sendEmailInteractive(email);
			} else {
				throw new Exception("Not supported yet");
			}
		}


	}

	public void callNumber(String number) throws Exception {
		Context activityCtx=(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null){
			throw new Exception("No android activity set");
		}		
		switch (androidVersion) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			throw new Exception("Android version not supported yet");
		default:
			ContactOperations.callNumber(number,activityCtx);
		}


	}

	public void refreshCallHistory() throws Exception {
		Context activityCtx=(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null){
			throw new Exception("No android activity set");
		}
		switch (androidVersion) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			throw new Exception("Android version not supported yet");
		default:
			ContactOperations.refreshCallHistory(activityCtx);
		}

	}

	public void deleteCallFromHistory(String number) throws Exception {
		Context activityCtx=(Context)IContext.get("ANDROID_CONTEXT");
		if (activityCtx==null){
			throw new Exception("No android activity set");
		}
		switch (androidVersion) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			throw new Exception("Android version not supported yet");
		default:
			ContactOperations.deleteCallFromHistory(number,activityCtx);
		}


	}

}
