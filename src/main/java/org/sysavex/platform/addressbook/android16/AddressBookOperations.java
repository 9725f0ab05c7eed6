/*
 * Static address-book helpers for Android that take a Context and work with contacts, raw contacts
 * and groups by their Android ids, names or URIs. The two interactive methods hand work to the
 * system contacts application through intents. One opens a contact picker whose choice comes back
 * to the calling activity. The other opens an insert-or-edit screen prefilled with generated
 * values. No state is kept between calls apart from the constant picker request code.
 */
package org.sysavex.platform.addressbook.android16;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.Vector;

import org.sysavex.platform.addressbook.AndroidIbiGroup;
import org.sysavex.platform.addressbook.data.IbiContactNative;

public class AddressBookOperations {

	/**
	 * Request code sent with the picker intent. The activity's onActivityResult receives this
	 * value, 0, as requestCode and must compare against it to tell the picked contact apart from
	 * other results.
	 */
	private static final int CONTACT_PICKER_RESULT = 0;
	
	
	
	private static boolean retrieveUrl(IbiContactNative newContact, int id, Context activity) {
		return false;
	}
	
	private static boolean retrieveOrganisation(IbiContactNative newContact, int id, Context activity) { 	
		return false;
	}
	
	private static boolean retrieveName(IbiContactNative newContact, int id, Context activity) { 	
		return false;
	}

	
	private static boolean retrieveBirthday(IbiContactNative newContact, int id, Context activity) { 
		return false;
	}

	private static boolean retrieveAddresses(IbiContactNative newContact, 
			int contactId, Context activity) {
		return false;
	}
	

	
	private static boolean retrievePhones(IbiContactNative newContact, Cursor cursor, int id,
			Context activity) {	 
	  	
		return false;
	} 
	
	 
	
	private static boolean retrieveEmails(IbiContactNative newContact, Cursor cursor, int id, Context activity) { 		
		return false;
	}
	

    private static IbiContactNative nativeToSysavex(Cursor cursor, Context activity) {

		return null;
	}

	
	
	
	
	private static String[] getAccountInfo(Context activityCtx) {

		return null;
	}
	
	
	public static String createGroup(String groupName, Context activity) { 
		return null;
	}
	
	
	public static boolean updateGroup(AndroidIbiGroup ibiGroup, Context activity) { 
		return false;
	}
	
	
	public static boolean deleteGroupByID(long grpId, Context activity) {	
		return false;
	}
	

	public static boolean deleteGroupByName(String groupName, Context activity) {
		return false;
	}

	public static boolean deleteGroupByURI(String groupUri, Context activity) {
		return false;
	}
	
	

	public static Vector getGroupIds(String groupName, Context activity) {
		return null;
	}
	
	
	
    public static String getGroupName( long grpID, Context activity) {
		return null;
	}

	
	
	
	
    public static String addContactSilent(IbiContactNative sysavexContact,
            Context activityCtx) {

		return null;
	}

	public static boolean updateContact(IbiContactNative contact, Context activity) {

		return false;		
	}
	
	
	private static String getContactIdsFromURI(String contactUri, Context activityCtx) {


		return null;
	}


	public static Vector listContacts(Context activity) {
		return null;
	}

	public static boolean deleteContactById(long contactId, Context activity) {
		return false;
	}

	public static boolean deleteContactByURI(String contactUri, Context activity) {
		return false;
	}

	
	public static IbiContactNative getContactByUri(String contactUri, Context activity) {
		return null;
	}



	public static IbiContactNative getContactByID(long contactID, long rawID, Context activity) {
		return null;
	}
	

	public static boolean existContact(long androidID,long androidRawIds, Context activity) {
		return false;
	
	}
	
	


    public static boolean addGroupMembership(long grpID, long androidID, long androidRawIds, Context activity) {
		return false;
	}

    
    
    public static boolean deleteGroupMemberships(long grpID, Context activity) {
		return false;
	}
    

	public static boolean deleteGroupMembership(String groupName,
			long androidRawContactId, Context activity) {
		
		return false;
	}
	
	
	public static Vector listMembershipsByName(String groupName, Context activity) {
		return null;
	}
	
	public static Vector listMembershipsByGroupId(String groupId, Context activity) {
		return null;
	}

	
	public static void displayMemberships(Context activity) {

		return;
	}	
	

	public static void displayContacts(Context activity) {

		return;
	}
	

	public static void displayGroups(Context activity) {	
		return ;
	}
	
		
	
	public static Vector listGroupsIds(Context activity) {
		return null;
	}

	public static Vector listGroupContacts(String groupName, Context activity){
		return null;
	}


	/**
	 * Needs an Activity rather than a plain Context because startActivityForResult is an Activity
	 * method. The call returns at once and the user's choice arrives later.
	 */
	public static void selectContactInteractive(Activity activity) {

		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
		// The directory MIME type of Contacts makes the picker list whole contacts, so the result
		// carries a URI of one chosen contact.
		contactPickerIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		activity.startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT); 
		//the picked contact is delivered to the activity's onActivityResult

	}



	/**
	 * Uses startActivity rather than startActivityForResult, so nothing is reported back and the
	 * caller cannot tell whether a contact was saved.
	 */
	public static void addContactInteractive(Activity activity) {

		// The suffix is the current time in milliseconds modulo 10000, so it ranges from 0 to
		// 9999. A clock reading of 987654321 ms gives "New Contact 4321".
		String name = "New Contact " + (System.currentTimeMillis() % 10000);
		// Only the last millisecond digit is appended, so the number varies in one digit from 0 to
		// 9. Calls whose clock readings end in the same digit produce the same number.
		String personalPhone = "01555000" + (System.currentTimeMillis() % 10);
		String company = "Example Corp";
		String address = "1 Example Street, 00000 Sampletown, Exampleland";

		// ACTION_INSERT_OR_EDIT with the single-contact item type lets the user either choose an
		// existing contact to receive these values or create a new one.
		Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

		// These extra keys are the string values of ContactsContract.Intents.Insert NAME, PHONE,
		// COMPANY and POSTAL, which the contacts editor reads to prefill its fields.
		i.putExtra("name", name);
		i.putExtra("phone", personalPhone);
		i.putExtra("company", company);
		i.putExtra("postal", address);
		activity.startActivity(i);

	}
}
