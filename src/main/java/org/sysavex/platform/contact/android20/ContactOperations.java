package org.sysavex.platform.contact.android20;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.sysavex.exceptions.InvalidParameterException;
import org.sysavex.platform.contact.data.EmailContent;
import org.sysavex.platform.contact.data.SMSContent;

/**
 * Static helpers that mostly hand work to other apps through intents. The two call-history methods
 * query the call log provider directly.
 */
public class ContactOperations {

	public static boolean isSilentSMSSupported() {
		return false;
	}
	public static boolean isInteractiveSMSSupported() {
		return true;
	}

	public static void sendSMSInteractive(SMSContent sms,Context activityCtx) throws org.sysavex.exceptions.InvalidParameterException, IOException {
		// The destination is appended to the smsto: scheme exactly as given, with no encoding.
		Uri uri = Uri.parse("smsto:"+sms.getDestination()); 
		Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
		smsIntent.putExtra("sms_body", sms.getBody());
		Intent smsChooser=Intent.createChooser(smsIntent, "Send your sms in:");
		// NEW_TASK is required by Android when startActivity is called from a non-Activity
		// context. With it, any kind of Context can be passed in.
		smsChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activityCtx.startActivity(smsChooser); 
	}

	public static void sendSMSSilent(SMSContent sms,Context activityCtx) throws InvalidParameterException, IOException{
		throw new InvalidParameterException("Not supported yet");
	}

	public static void sendSMS(SMSContent sms,Context activityCtx) throws InvalidParameterException, IOException{
		if (isSilentSMSSupported()) {
			sendSMSSilent(sms,activityCtx);
		} else {
			if (isInteractiveSMSSupported()) {
				sendSMSInteractive(sms,activityCtx);
			} else {
				throw new InvalidParameterException("Not supported yet");
			}
		}

	}

	public static boolean isSilentEmailSupported() {
		return false;
	}

	public static boolean isInteractiveEmailSupported() {
		return true;
	}

	public static void sendEmailInteractive(EmailContent email,Context activityCtx) throws InvalidParameterException{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
		// The message/rfc822 type narrows the chooser to apps that handle email.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, email.getDestinations());
		emailIntent.putExtra(Intent.EXTRA_CC, email.getCC()); 
		emailIntent.putExtra(Intent.EXTRA_BCC, email.getBCC()); 
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject()); 
		emailIntent.putExtra(Intent.EXTRA_TEXT, email.getBody());
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// Null attachments are treated as none. Each entry is taken as a local file path and
		// turned into a file: URI.
		for (String attStr:email.getAttachments() == null ? new String[0] : email.getAttachments()) {
			Uri uriFile=Uri.fromFile(new File(attStr));
			emailIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
			uris.add(uriFile);
		}
		// With one attachment, EXTRA_STREAM stays a single Uri under ACTION_SEND. From two on, the
		// action becomes ACTION_SEND_MULTIPLE and EXTRA_STREAM is replaced by the whole list, so 3
		// paths give a list of 3 Uris.
		if (uris.size() > 1) {
			emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		Intent emailChooser=Intent.createChooser(emailIntent, "Send your email in:");
		emailChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activityCtx.startActivity(emailChooser);
	}

	public static void sendEmailSilent(EmailContent email,Context activityCtx) throws InvalidParameterException{
		throw new InvalidParameterException("Not supported yet");
	}

	public static void sendEmail(EmailContent email,Context activityCtx) throws InvalidParameterException, IOException{
		if (isSilentEmailSupported()) {
			sendEmailSilent(email,activityCtx);
		} else {
			if (isInteractiveEmailSupported()) {
				sendEmailInteractive(email,activityCtx);
			} else {
				throw new InvalidParameterException("Not supported yet");
			}
		}
	}

	public static void callNumber(String number,Context activityCtx){
		// ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
		activityCtx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+number)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); 
	}

	public static void refreshCallHistory(Context activityCtx) {
		String[] strFields={CallLog.Calls.NUMBER,CallLog.Calls.TYPE,CallLog.Calls.CACHED_NAME,CallLog.Calls.CACHED_NUMBER_TYPE,
				CallLog.Calls.DATE,CallLog.Calls.DURATION
		};
		// Rows come back newest call first.
		String strOrder = CallLog.Calls.DATE + " DESC";
		Vector returnValues=new Vector();
		String value="";
		value=CallLog.Calls.CONTENT_URI.toString();
		Cursor managedCursor = activityCtx.getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, null, null, strOrder);
		if (managedCursor.getCount()>0) {
			if (managedCursor.moveToFirst()) {
				do {
					value=managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.NUMBER));
					value=managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.TYPE));
					value=managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
					value=managedCursor.getString(managedCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));
				} while (managedCursor.moveToNext());
			}
		} else {
			// An empty call log is reported only by a short toast.
			Toast.makeText(activityCtx.getApplicationContext(), "Call log empty", Toast.LENGTH_SHORT).show();
		}
		// The cursor is closed on both the empty and the non-empty path.
		managedCursor.close();
	}

	/**
	 * @param number Phone number to delete
	 * @return true if one or more entries were deleted
	 */
	public static boolean deleteCallFromHistory(String number,Context activityCtx) {
		String strUriCalls = "content://call_log/calls";
		Uri UriCalls = Uri.parse(strUriCalls);
		String queryString = "NUMBER=?";
		// The number is bound as a selection argument, so it is matched as a value rather than
		// spliced into the clause. The deleted-row count decides the result: 2 gives true, 0 gives
		// false.
		int i = activityCtx.getContentResolver().delete(UriCalls, queryString, new String[] {number});
		if (i >= 1)
			return true;
		return false;
	}

}
