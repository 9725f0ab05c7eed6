/*
 * Reads and writes the Android contacts provider for the app's IbiContactNative contacts and its
 * groups. Reads go through nativeToSysavex, which takes a Contacts cursor row, finds the contact's
 * raw contact and calls the retrieve helpers; each helper queries one kind of Data row and fills a
 * field of the new contact. addContactSilent, updateContact, createGroup and updateGroup collect
 * ContentProviderOperations and apply them in a single applyBatch call. The group-membership
 * methods look up group ids by title and then query or delete GroupMembership data rows. Every
 * method is static and works through the given Context's ContentResolver, so the class keeps no
 * state besides its logger and request code.
 */
package org.sysavex.platform.addressbook.android20;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.sysavex.platform.addressbook.AndroidIbiGroup;
import org.sysavex.platform.addressbook.data.AddressType;
import org.sysavex.platform.addressbook.data.EmailType;
import org.sysavex.platform.addressbook.data.IbiContactAddress;
import org.sysavex.platform.addressbook.data.IbiContactNative;
import org.sysavex.platform.addressbook.data.PhoneType;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public class AddressBookOperations {
	/**
	 * Every trace and warn call in this class is wrapped in Log.DEBUG_MODE, so the message strings
	 * are only built when debugging is on.
	 */
	private static IbiLoggerInterface LOG=Log.getLog(AddressBookOperations.class.getName());

	
	/**
	 * Request code passed to startActivityForResult by selectContactInteractive; the calling
	 * activity sees it as the requestCode of the picker's result.
	 */
	private static final int CONTACT_PICKER_RESULT = 0;
	
	////////////////////////////////////////////
	// User retrieval of contact
	////////////////////////////////////////////
	private static boolean  retrieveUrl(IbiContactNative newContact, int rawContactId, Context activity)
	{ 	
		// A null projection returns every Data column. The three placeholders are bound in order
		// to the raw contact id, the Website mime type and the homepage type code, so only
		// homepage website rows match.
		String[] columns = null; //selection columns
		String whereClause="raw_contact_id = ? AND mimetype = ? AND data2 = ?"; //WHERE cause for find
		String[] whereParameters={rawContactId+"",
				ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, 
				ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE+""}; //variables for WHERE cause

		Cursor websites =activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, whereClause, whereParameters,null); 	
         
		try{ 
    		// Only the first matching row is used. If there is no homepage row, the URL is left as
    		// it was and the method still returns true; false comes only from an exception while
    		// the cursor is read.
    		if ( websites.moveToFirst() ) 
       		{ 
      			String url  =        	websites.getString( websites.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL)); 
    	    	newContact.setURL(url); 
      		}
      		websites.close() ; 
      		return true; 
		}
		catch (Exception e)
		{
			e.printStackTrace();
    		websites.close() ; 
    		return false;	
		}
	}



	private static Uri retrievePhotoUri(IbiContactNative newContact, Context activityCtx) 
	{ 
		try{
			// This only checks that a Photo data row exists for the aggregate contact, matched on
			// CONTACT_ID equal to getAndroidId(). The id and mime type are concatenated into the
			// selection, not bound as parameters.
			Cursor cur = activityCtx.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI, 
					null,
					ContactsContract.Data.CONTACT_ID 
					+ "=" 
					+ newContact.getAndroidId() 
					+ " AND " 
					+ ContactsContract.Data.MIMETYPE 
					+ "='" 
					+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE 
					+ "'", null, null);
			
			// Both a null cursor and an empty one mean no photo, and the caller then reads no
			// bytes.
			if (cur != null) 
			{
				if (!cur.moveToFirst()) 
				{
					return null; // no photo
				}
			}  
			else 
			{
				return null; // error in cursor process
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null; // no photo
		}

		// The photo is then read through the contact's Contacts.Photo sub-directory, in the form
		// .../contacts/<id>/photo, and not through the Data row found above.
		Uri person = ContentUris.withAppendedId(Contacts.CONTENT_URI, newContact.getAndroidId());
    	Uri photo = Uri.withAppendedPath(person, Contacts.Photo.CONTENT_DIRECTORY);
		return photo; 
	}
	
	

	
	/**
	 * Returns the raw photo bytes, trimmed to the exact length read, or null when there is no
	 * photo or reading fails.
	 */
	private static byte[] retrievePhotoContent(IbiContactNative newContact, Context activityCtx) 
	{ 
		Uri photoUri=retrievePhotoUri(newContact, activityCtx);
		if (photoUri==null) return null; // no photo attached to contact

        try {
			// available() is only an estimate of the remaining bytes, so it sets the starting size
			// and is not trusted as the total.
			InputStream inputStream = activityCtx.getContentResolver().openInputStream(photoUri);
			int totalLength=inputStream.available();
			  // The buffer starts at 1024 bytes or more, so the doubling below never starts from a
			  // zero-length array.
			  byte[] bytes = new byte[Math.max(totalLength, 1024)];

			  // read until the stream ends, the buffer growing as needed
			  int start = 0;
			  int incr=0;
			  do {
				  // The buffer doubles only when it is completely full. Example: available() gives
				  // 0, so the buffer is 1024 bytes; a 3000-byte photo fills it, grows it to 2048,
				  // fills that, grows it to 4096, then read returns -1 with start at 3000.
				  if (start == bytes.length) bytes = java.util.Arrays.copyOf(bytes, 2 * bytes.length);
			      incr=inputStream.read(bytes,start,bytes.length  - start);
				  // read returns -1 only at end of stream. A zero-length read cannot happen,
				  // because the requested length is always at least 1 after the growth check.
				  if (incr < 0) break;
				  		start += incr;
			  } while (true);
			  // Trims the array to the bytes actually read, 3000 in the example above, so spare
			  // capacity is not stored as photo data.
			  bytes = java.util.Arrays.copyOf(bytes, start);
			  
			  
			    return bytes;
			  
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} 
		

	}



	
	/////////////////////////////////////////////////////
	// Retrieve the available photo, if any
	/////////////////////////////////////////////////////
	private static boolean retrievePhoto(IbiContactNative newContact, Context activity) 
	{ 
		// When there is no photo, setPhoto is not called and the contact keeps whatever photo it
		// already had.
		byte []photoContent=retrievePhotoContent(newContact, activity);
		if (photoContent==null) return false;
		newContact.setPhoto(photoContent);
		return true;
	}
	
	
	
	
	/**
	 * Looks up the first Organization data row of the raw contact. It returns true whether or not
	 * such a row exists, and false only if reading the cursor throws.
	 */
	private static boolean retrieveOrganisation(IbiContactNative newContact, int rawContactId, Context activity)
	{
        Cursor orgCur = null; 
		
		String[] columns = null; //selection columns
		// Both placeholders are bound: the raw contact id as a string, then the Organization mime
		// type.
		String whereClause="raw_contact_id = ? AND mimetype = ?"; //WHERE cause for find
		String[] whereParameters={rawContactId+"",ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}; //variables for WHERE cause
					
		orgCur =activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, whereClause, whereParameters,null); 	
         
		try{ 
    		if ( orgCur.moveToFirst() ) 
       		{ 
      			String orgName  =        	orgCur.getString( orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
      			String orgJobTitle  =        	orgCur.getString( orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)); 
      		}
      		orgCur.close() ; 
      		return true; 
		}
		catch (Exception e)
		{
			e.printStackTrace();
    		orgCur.close() ; 
    		return false;	
		}
	}
	
	
		
	/**
	 * Fills the first and last name from the raw contact's StructuredName row. Returning false
	 * makes nativeToSysavex fall back to the display name.
	 */
	private static boolean retrieveName(IbiContactNative newContact, int rawContactId, Context activity)
	{
		// get names for the raw contact here
		Cursor names = null; 
		
		String[] columns = null; //selection columns
		String whereClause="raw_contact_id = ? AND mimetype = ?"; //WHERE cause for find
		// The int id is widened to long here; the resulting string is the same as Integer.toString
		// would give.
		String[] whereParameters={Long.toString(rawContactId),ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}; //variables for WHERE cause

		names = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, whereClause, whereParameters,null); 	
		// The first row that reads without an exception sets both names, closes the cursor and
		// returns true. A row that throws is logged and the next one is tried. A null column
		// simply sets a null name.
		while (names.moveToNext()) { 
    		try {
    			String firstname  =        	names.getString( names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME) ); 
    			String lastname =       	names.getString( names.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME) ); 
    			newContact.setFirstName(firstname);
    			newContact.setLastName(lastname);
	    		names.close() ; 
	    		return true;
    		} catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    	} 
		names.close() ; 
		return false;
	}

	/**
	 * Called from nativeToSysavex with the raw contact id, which is compared here against
	 * Data.CONTACT_ID. Only the first birthday row found is examined.
	 */
	private static boolean retrieveBirthday(IbiContactNative newContact, int contactId, Context activity)
	{
		Uri what = ContactsContract.Data.CONTENT_URI;
		// Only START_DATE is projected, which is why the value is read below by index 0.
		String[] columns = new String[]{ContactsContract.CommonDataKinds.Event.START_DATE}; //selection columns
		// The selection is built by concatenation from constants and an int, so it needs no
		// parameters and whereParameters stays null.
		String whereClause=ContactsContract.Data.CONTACT_ID + "=" + contactId
				+" AND "+ContactsContract.Data.MIMETYPE + "= '" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'"
				+" AND "+ContactsContract.CommonDataKinds.Event.TYPE + "="+ ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY; //WHERE cause for find
		String[] whereParameters=null; //variables for WHERE cause

		Cursor bdays = activity.getContentResolver().query(what, columns, whereClause, whereParameters, null);
		if (bdays!=null){
			while (bdays.moveToNext()){ 
				try {
					String bdDate  =        	bdays.getString(0); 
					if(Log.DEBUG_MODE){LOG.trace("BDAY for "+contactId+" "+bdDate);}
					// The pattern matches the one addContactSilent writes, so dates round-trip.
					// Example: "1980-05-17" parses to midnight, local time, on 17 May 1980, while
					// a stored "17/05/1980" throws ParseException, is caught and makes the method
					// return false without trying later rows.
					String dateFormatDesire ="yyyy-MM-dd";
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormatDesire);
					Date bday = sdf.parse(bdDate);
					if(Log.DEBUG_MODE){LOG.trace("BDAY "+bday.toGMTString());}
					newContact.setBirthday(bday);
					return true;
				} catch (Exception e) {
					if(Log.DEBUG_MODE){LOG.warn("BDAY INVALID");}
					e.printStackTrace();
					return false;
				}
			}
		}
		return false;
	}
	
	
	private static boolean retrieveAddresses(IbiContactNative newContact, int rawContactId, Context activity)
	{
	// Becomes true only once at least one HOME or WORK address has been stored; rows of other
	// types leave it unchanged.
	boolean flagRetrieved=false;
    String note =null; 
    
	String[] columns = null; //selection columns
	String whereClause="raw_contact_id = ? AND mimetype = ?"; //WHERE cause for find
	String[] whereParameters={Long.toString(rawContactId), 
			ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}; //variables for WHERE cause

	Cursor addresses = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, whereClause, whereParameters,null); 	
         
	
	while (addresses.moveToNext()){
		try{ 
			String poBox   = addresses.getString( addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
			String region   = addresses.getString( addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
			String street   = addresses.getString( addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
			String city   = addresses.getString( addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
			String zipcode   = addresses.getString( addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
			String country   = addresses.getString( addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
			int type = addresses.getInt(addresses.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)); 
			
			// A fresh address object is built for each row, so each stored entry has its own
			// instance.
			IbiContactAddress thisAddress=new IbiContactAddress();
			thisAddress.setCity(city);
			thisAddress.setStreet(street);
			thisAddress.setCountry(country);
			thisAddress.setZipcode(zipcode);
			
  			// Only the home and work postal types are kept; any other type, such as TYPE_OTHER, is
  			// dropped. A second row of the same type is put under the same key.
  			switch (type) { 
    			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME: 
    				newContact.getAddresses().put(AddressType.HOME, thisAddress);
    				flagRetrieved=true;
    				break; 
    			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
    				newContact.getAddresses().put(AddressType.WORK, thisAddress);
    				flagRetrieved=true;
    				break;
   			}

  		}
  		catch (Exception E) {/* ignore the problem data and read the other addresses*/}

  	} 	

		addresses.close() ;
		return flagRetrieved;
	}
	
	
	
	
 	/**
 	 * Copies the raw contact's phone numbers into the contact's phone map. It returns true once
 	 * the cursor has been walked, even if nothing matched.
 	 */
 	private static boolean retrievePhones(IbiContactNative newContact, Cursor cursor, int rawContactId, Context activity)
 	{
        // Phone.CONTENT_URI already limits the results to phone rows; the mime type condition
        // repeats that restriction inside the selection.
        Uri what = CommonDataKinds.Phone.CONTENT_URI;
        String[] columns = null; //selection columns
        String whereClause = Phone.RAW_CONTACT_ID + " = ? AND " +  Phone.MIMETYPE + " = ?";
        String[] whereParameters = new String[]{Long.toString(rawContactId),  Phone.CONTENT_ITEM_TYPE};
        
		Cursor phones = activity.getContentResolver().query(what, columns, whereClause, whereParameters, null); 
        // get a list of phone numbers 
		while (phones.moveToNext()) {
    		try{ 
        		String phoneNumber = phones.getString( phones .getColumnIndex(Phone.NUMBER) ) ; 
        		int phoneType  = phones.getInt(phones .getColumnIndex(Phone.TYPE)) ; 
        		
	    		// The mapping is the reverse of the one addContactSilent and updateContact write:
	    		// TYPE_FAX_WORK becomes FAX. Other Android types, such as home fax or pager, are
	    		// skipped. A row that fails to read is ignored, and the loop goes on.
	    		switch (phoneType) { 
	    			case Phone.TYPE_HOME: 
	    				newContact.getPhoneNumbers().put(PhoneType.HOME, phoneNumber);
	    				break; 
	    			case Phone.TYPE_MOBILE:
	    				newContact.getPhoneNumbers().put(PhoneType.MOBILE, phoneNumber);
	    				break ;
	    			case Phone.TYPE_WORK: 
	    				newContact.getPhoneNumbers().put(PhoneType.WORK, phoneNumber);
	    				break ;
	    			case Phone.TYPE_FAX_WORK: 
	    				newContact.getPhoneNumbers().put(PhoneType.FAX, phoneNumber);
	    				break ;
	    			case Phone.TYPE_OTHER: 
	    				newContact.getPhoneNumbers().put(PhoneType.OTHER, phoneNumber);
	    				break ;
	    			
	    		} 
  			}
      			catch (Exception E) {/* ignore the problem data and read the other phones*/}
      	}
        phones.close();
        return true;
	}
 	
 	
 	
	
	
	/**
	 * Copies home and work email addresses of the raw contact into the contact's email map. It
	 * returns true in every path that does not throw, including when the query gives a null
	 * cursor.
	 */
	private static boolean retrieveEmails(IbiContactNative newContact, Cursor cursor, int rawContactId, Context activity)
	{ 
    	Uri what = CommonDataKinds.Email.CONTENT_URI;
        // The projection includes TYPE because the switch below needs it; DATA holds the address
        // itself.
        String[] columns =   new String[]{CommonDataKinds.Email.DATA, CommonDataKinds.Email.DISPLAY_NAME, CommonDataKinds.Email.TYPE}; //selection columns
        String whereClause = CommonDataKinds.Email.RAW_CONTACT_ID + " = ? AND " + 
    							CommonDataKinds.Email.MIMETYPE + " = ?";
    	String[] whereParameters = new String[]{ Long.toString(rawContactId), CommonDataKinds.Email.CONTENT_ITEM_TYPE};
    		
		Cursor emails = activity.getContentResolver().query(what, columns, whereClause, whereParameters, null); 
    	if (emails!=null){
    		while (emails.moveToNext()) { 
    			try{ 
    			String email = emails.getString(emails.getColumnIndex(CommonDataKinds.Email.DATA) ); 
    			int emailType = emails.getInt(emails.getColumnIndex(CommonDataKinds.Email.TYPE) ); 
    			// Rows with a null address are skipped. Of the typed rows, only home and work are
    			// kept, so mobile or other addresses are lost on read.
    			if(email!=null)
    			{
    				switch (emailType) { 
    	    			case Email.TYPE_HOME: 
    	    				newContact.getEmailIds().put(EmailType.HOME, email);
    	    				break; 
    	    			case Email.TYPE_WORK:
    	    				newContact.getEmailIds().put(EmailType.WORK, email);
    	    				break;
    	    			
	    			} 
      			
    			}
      		
    			}
      			catch (Exception E) {/* ignore the problem data and read the other email*/
    				E.printStackTrace();
    			}
    		}

    		emails.close();
    		return true;
    	}
    	return true;
	}
 	
 	
	/**
	 * Turns the Contacts row the cursor is positioned on into an IbiContactNative. The caller must
	 * already have moved the cursor onto a row, or the first getInt throws.
	 */
	private static IbiContactNative nativeToSysavex(Cursor cursor, Context activity) 
	{
		IbiContactNative newContact=new IbiContactNative();
		// The aggregate contact id comes from Contacts._ID of the current row.
		int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        // Falls back to the contact id when no raw contact is found, so the data queries below
        // always receive some id.
        int rawcontactId = contactId;
        // the data rows belong to the contact's raw contact
        Cursor raws = activity.getContentResolver().query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID},
        		RawContacts.CONTACT_ID + " = ?", new String[]{Integer.toString(contactId)}, null);
        // Only the first raw contact of the aggregate is used. Data rows belonging to other raw
        // contacts merged into the same contact are not read.
        if (raws != null) {
        	if (raws.moveToFirst())
        		rawcontactId = raws.getInt(0);
        	raws.close();
        }
        // Must come before retrievePhoto, which reads the id back through getAndroidId to find the
        // photo.
        newContact.setAndroidIds(contactId, rawcontactId);
        boolean ok;
        ok = retrieveName(newContact, rawcontactId, activity);
        
        // then check if there is a display name
        if (!ok)
        {
        	try {
    			String lastname  =   cursor.getString( cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); 
    			newContact.setLastName(lastname);
        	}
        	catch (Exception e) 
        	{
        		// no name available anyway
        	}
        }
        // Each helper fills its own fields and the results are not checked, so a failure in one
        // kind of data does not stop the others from being read.
        ok = retrievePhoto(newContact,activity);
        ok = retrieveBirthday(newContact,rawcontactId,activity);
        ok = retrieveUrl(newContact, rawcontactId, activity);
        ok = retrieveOrganisation(newContact, rawcontactId, activity);
        ok = retrieveAddresses(newContact, rawcontactId, activity);
        ok = retrievePhones(newContact, cursor, rawcontactId, activity);
        ok = retrieveEmails(newContact, cursor, rawcontactId, activity);
        return newContact;
	}
	

	
	/**
	 * Returns {accountType, accountName}. Both are null when no account has the type tested below,
	 * and the rows are then written with null account columns.
	 */
	private static String[] getAccountInfo(Context activityCtx)
	{
		String[] accountInfo=new String[2];
		String accountType = null ;
		String accountName = null ;

		AccountManager aManager = AccountManager.get(activityCtx) ;
		Account []accounts =  AccountManager.get(activityCtx).getAccounts() ;

		// use the Google account if there is one, else the type and name stay null
		for (int i=0; i<accounts.length;i++)
		{
			// Takes the first account whose type equals this exact string; the order of accounts
			// returned by AccountManager decides which one wins if several match.
			if (accounts[i].type.equals("comm.google")) { accountType=accounts[i].type ; accountName=accounts[i].name ; break; }
		}
		accountInfo[0]=accountType;
		accountInfo[1]=accountName;
		return accountInfo;
	}

	
	/**
	 * Takes the URI of a raw contact returned by an insert and returns "contactId#rawContactId",
	 * or null when the query gives no row.
	 */
	private static String getContactIdsFromURI(String contactUriStr, Context activityCtx)
	{
		// The URI points at a single raw contact row, so the query needs no selection and returns
		// at most one row.
		Uri what = Uri.parse(contactUriStr);
         String[] columns = new String[]{RawContacts.CONTACT_ID,RawContacts._ID};   
        String whereClause = null ;
        String[] whereParameters = null ;  
          
        Cursor cursor = activityCtx.getContentResolver().query(what, columns, whereClause, whereParameters, null);
        
        // only one element returned
        while (cursor.moveToNext()) { 
        	// The variable named id holds RawContacts._ID and the one named rawid holds
        	// CONTACT_ID, so the result puts the aggregate id first. Example: contact 12 with raw
        	// contact 34 gives "12#34".
        	String id  =   cursor.getString( cursor.getColumnIndex(RawContacts._ID) ) ; 
        	String rawid  =   cursor.getString( cursor.getColumnIndex(RawContacts.CONTACT_ID) ) ; 
        	String ids=rawid+"#"+id;
        	return ids;
        }
	
        return null;
	}
	
	
	
	
	

    /**
     * Inserts one group row and returns its new URI as a string, or null after showing a short
     * toast if the batch fails.
     */
    public static String createGroup(String groupName, Context activityCtx) {
    	String []accountInfo=getAccountInfo(activityCtx);
		String accountType = accountInfo[0] ;
		String accountName = accountInfo[1] ;

		Uri GroupContentURI = Groups.CONTENT_URI;

		ArrayList<ContentProviderOperation> ops = 
				new ArrayList<ContentProviderOperation>();

		// subscribe a group to a user account
		ContentProviderOperation.Builder builder =
				ContentProviderOperation.newInsert(GroupContentURI);


		// The account comes from getAccountInfo; when no account matched, the group is written
		// with null account name and type.
		builder.withValue(Groups.ACCOUNT_NAME, accountName);
		builder.withValue(Groups.ACCOUNT_TYPE, accountType);
		builder.withValue(Groups.DELETED, 0);
		// updateGroup writes the same fixed note text, so groups created or updated here carry
		// identical notes.
		builder.withValue(Groups.NOTES, "#ibi\n");
		builder.withValue(Groups.GROUP_VISIBLE, 1);
		builder.withValue(Groups.TITLE, groupName);

		ops.add(builder.build());

		try {
			ContentProviderResult [] results = activityCtx.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
			// The single insert's result URI ends with the new group id, for example .../groups/7,
			// which is the form deleteGroupByURI parses.
			String groupUriStr=results[0].uri.toString();

			return groupUriStr;            

		} catch (Exception e) 
		{
			// The application context is used for the toast, so the toast does not hold on to the
			// caller's context.
			Context ctx = activityCtx.getApplicationContext();
			CharSequence txt = "Failed to create context";
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(ctx, txt, duration);
			toast.show();		
		}    
		return null;
	}    

	/**
	 * Rewrites the title, note, visibility and deleted flag of the group row whose _ID equals
	 * groupObj.getUID(). It returns false for null input or when the batch throws.
	 */
	public static boolean updateGroup(AndroidIbiGroup groupObj, Context activityCtx) {
		if (groupObj==null || groupObj.getUID()==null || activityCtx==null) return false;
		String []accountInfo=getAccountInfo(activityCtx);
		String accountType = accountInfo[0] ;
		String accountName = accountInfo[1] ;
	
	Uri GroupContentURI = Groups.CONTENT_URI;
	
	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	
	// UID is bound to _ID, so it must be the numeric group row id written as a string. If no row
	// matches, the update changes nothing and the method still returns true.
	String what = Groups._ID + " = ?";
	String [] whatParam = new String[] { groupObj.getUID() } ;
	ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(GroupContentURI);
	builder.withSelection(what, whatParam) ;
	// Writing DELETED as 0 also clears the flag on a group that was marked deleted.
	builder.withValue(Groups.DELETED, 0);
	builder.withValue(Groups.NOTES, "#ibi\n");
	builder.withValue(Groups.GROUP_VISIBLE, 1);
	builder.withValue(Groups.TITLE, groupObj.getGroupName());
	
	ops.add(builder.build());
	
		
			try {
				activityCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				
				return true;            
					
				} catch (Exception e) {
				e.printStackTrace();
				return false;
				}
	
	
		}    

	
	
	
	/**
	 * Returns true only when the delete removed at least one row; a provider exception returns
	 * false.
	 */
	public static boolean deleteGroupByID(long grpId, Context activityCtx)
	{
		 Uri what = Groups.CONTENT_URI;
		 String where = Groups._ID +" = ?";
		 String[] whereParameters={grpId+""};
		 
			int delete = 0;
			try {
				delete = activityCtx.getContentResolver().delete(what, where, whereParameters);
				// Observers of the Groups URI are told about the change after the delete.
				activityCtx.getContentResolver().notifyChange(ContactsContract.Groups.CONTENT_URI, null);
							  if (delete!=0) return true;
							  else return false;
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
	
	}
	
	
	
	

	/**
	 * Deletes every group with exactly this title, not just the first. It returns true whether or
	 * not any row matched.
	 */
	public static boolean deleteGroupByName(String groupName, Context activity) {
		Uri what = Groups.CONTENT_URI;
		String where = Groups.TITLE+" = ?";
		String[] whereParameters={groupName};
		 
			try {
				activity.getContentResolver().delete(what, where, whereParameters);
				activity.getContentResolver().notifyChange(ContactsContract.Groups.CONTENT_URI, null);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
	}

	
	
	
	/**
	 * Deletes the group named by a URI such as those createGroup returns.
	 */
	public static boolean deleteGroupByURI(String groupUri, Context activity) {
		Uri uri=Uri.parse(groupUri);
		// Example: ".../groups/7" gives 7. A last segment that is not a number, or one beyond the
		// int range, throws NumberFormatException here, before the try block, so the exception
		// reaches the caller.
		int grpId = Integer.parseInt(uri.getLastPathSegment());
		String where = Groups._ID+" = ?";
		String[] whereParameters={grpId+""};
		Uri what = Groups.CONTENT_URI;



			try {
				activity.getContentResolver().delete(what, where, whereParameters);
				activity.getContentResolver().notifyChange(ContactsContract.Groups.CONTENT_URI, null);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		
		
	}

	/**
	 * Returns one {id, title} String pair for each non-deleted group with exactly this title, or
	 * an empty Vector if none match.
	 */
	public static Vector getGroupIds(String groupName, Context activity)
	{
		Vector res=new Vector();
		String[] columns = new String[]{Groups.DELETED, Groups._ID, Groups.TITLE};  
		// Only the title is bound as a parameter; DELETED = 0 leaves out rows flagged as deleted.
		String where = Groups.DELETED+" = 0 AND "+Groups.TITLE+" = ?";
		String[] whereParameters={groupName};
		String orderBy=null;
		Cursor groups = activity.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
					columns, where, whereParameters, orderBy);

		while (groups.moveToNext()) { 
    			String deleted   = groups.getString( groups.getColumnIndex(ContactsContract.Groups.DELETED)) ;
    			String id   = groups.getString( groups.getColumnIndex(ContactsContract.Groups._ID)) ;
    			String title   = groups.getString( groups.getColumnIndex(ContactsContract.Groups.TITLE)) ;    			
    		  if(Log.DEBUG_MODE){LOG.trace("Adding group "+title+" with id "+id+" del status "+deleted);}
    			String []groupDef=new String[2];
    			groupDef[0]=id;
    			groupDef[1]=title;
    			res.add(groupDef);
    	}   
		return res;
	}


	/**
	 * The caller must pass the id of an existing, non-deleted group.
	 */
	public static String getGroupName(long groupId, Context activityCtx)
	{
		Vector res=new Vector();
		String[] columns = new String[]{Groups.DELETED, Groups._ID, Groups.TITLE};  
		String where = Groups.DELETED+" = 0 AND "+Groups._ID+" = ?";
		String[] whereParameters={groupId+""};
		String orderBy=null;
		Cursor groups=activityCtx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
				columns, where, whereParameters, orderBy);
		// The result of moveToNext is not checked. With no matching group, the cursor stays before
		// the first row and the getString below throws, and that exception reaches the caller.
		groups.moveToNext() ; 
		String title   = groups.getString( groups.getColumnIndex(ContactsContract.Groups.TITLE)) ;    			
		return title;
	}

	
	/**
	 * Creates a new raw contact with all of the contact's supported data in one batch. It returns
	 * "contactId#rawContactId", or null after a toast when the batch fails.
	 */
	public static String addContactSilent(IbiContactNative contact, Context pimActivity)
	{
		String accountType = null ;
		String accountName = null ;

		AccountManager aManager = AccountManager.get(pimActivity) ;
		Account []accounts =  AccountManager.get(pimActivity).getAccounts() ;

		// use the Google account if there is one, else the type and name stay null
		for (int i=0; i<accounts.length;i++)
		{
			// Uses the same account selection as getAccountInfo; with no match, the contact is
			// stored with null account columns.
			if (accounts[i].type.equals("comm.google")) { accountType=accounts[i].type ; accountName=accounts[i].name ; break; }
		}

		if(Log.DEBUG_MODE){LOG.trace("== name "+accountName+" type "+accountType);}

			Uri DataContentURI = Data.CONTENT_URI;
			Uri RawContactURI = RawContacts.CONTENT_URI;

			// Order matters in this batch. Operation 0 inserts the raw contact, and every data
			// insert below uses withValueBackReference(..., 0) to take its RAW_CONTACT_ID from
			// that insert's result. Moving or removing the first operation would attach the data
			// rows to the wrong id.
			ArrayList<ContentProviderOperation> ops = 
					new ArrayList<ContentProviderOperation>();

			// Create the raw contact; the data rows below refer back to it
			ContentProviderOperation.Builder builder =
					ContentProviderOperation.newInsert(RawContactURI);
			builder.withValue(RawContacts.ACCOUNT_TYPE,accountType);
			builder.withValue(RawContacts.ACCOUNT_NAME,accountName);
			
			
			ops.add(builder.build());

			// Home address 
			if (contact.getAddresses().containsKey(AddressType.HOME))
			{
				// The home and work addresses each become their own StructuredPostal row. REGION
				// is filled from the address's state field.
				builder = ContentProviderOperation.newInsert(DataContentURI);
				IbiContactAddress addr = (IbiContactAddress) contact.getAddresses().get(AddressType.HOME);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.Data.MIMETYPE, 
					    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addr.getCity());
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addr.getCountry());
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addr.getStreet());
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addr.getZipcode());	
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, addr.getState());	
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 
					    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) ;
				
				ops.add(builder.build());
			}
			// Work address 
			if (contact.getAddresses().containsKey(AddressType.WORK))
			{
				builder = ContentProviderOperation.newInsert(DataContentURI);
				IbiContactAddress addr = (IbiContactAddress) contact.getAddresses().get(AddressType.WORK);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.Data.MIMETYPE, 
			        		ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addr.getCity());
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addr.getCountry());
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addr.getStreet());
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addr.getZipcode());	
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, addr.getState());	
				builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 
					    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) ;
				
				ops.add(builder.build());
			}

			
			
			
			// Each phone type present in the map becomes one Phone row. The types are chosen so
			// that retrievePhones maps them back to the same keys, with FAX written as
			// TYPE_FAX_WORK.
			if (contact.getPhoneNumbers().containsKey(PhoneType.HOME))
			{
			builder = ContentProviderOperation.newInsert(DataContentURI);
			String phoneNb = (String) contact.getPhoneNumbers().get(PhoneType.HOME);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, 
			        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNb);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME) ;
			ops.add(builder.build());
			}
			if (contact.getPhoneNumbers().containsKey(PhoneType.MOBILE))
			{
			builder = ContentProviderOperation.newInsert(DataContentURI);
			String phoneNb = (String) contact.getPhoneNumbers().get(PhoneType.MOBILE);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, 
			        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNb);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) ;
			ops.add(builder.build());
			}
			if (contact.getPhoneNumbers().containsKey(PhoneType.WORK))
			{
			builder = ContentProviderOperation.newInsert(DataContentURI);
			String phoneNb = (String) contact.getPhoneNumbers().get(PhoneType.WORK);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, 
			        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNb);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK) ;
			ops.add(builder.build());
			}
			if (contact.getPhoneNumbers().containsKey(PhoneType.FAX))
			{
			builder = ContentProviderOperation.newInsert(DataContentURI);
			String phoneNb = (String) contact.getPhoneNumbers().get(PhoneType.FAX);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, 
			        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNb);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK) ;
			ops.add(builder.build());
			}
			if (contact.getPhoneNumbers().containsKey(PhoneType.OTHER))
			{
			builder = ContentProviderOperation.newInsert(DataContentURI);
			String phoneNb = (String) contact.getPhoneNumbers().get(PhoneType.OTHER);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE, 
			        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNb);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) ;
			ops.add(builder.build());
			}
			
			

 			// Phone.RAW_CONTACT_ID and Email.RAW_CONTACT_ID name the same raw_contact_id column of
 			// the Data table, so the back-reference points at the raw contact either way.
 			if (contact.getEmailIds().containsKey(EmailType.HOME))
			{
				builder = ContentProviderOperation.newInsert(DataContentURI);
				String email = (String) contact.getEmailIds().get(EmailType.HOME);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.Data.MIMETYPE, 
				        			ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, email);
				builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
				ops.add(builder.build());
			}

 			if (contact.getEmailIds().containsKey(EmailType.WORK))
			{
				builder = ContentProviderOperation.newInsert(DataContentURI);
				String email = (String) contact.getEmailIds().get(EmailType.WORK);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.Data.MIMETYPE, 
				        			ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, email);
				builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
				ops.add(builder.build());
			}
        	
 			// Only a non-null URL produces a Website row, typed as homepage so that retrieveUrl
 			// finds it again.
 			if (contact.getURL()!=null)
			{
				builder = ContentProviderOperation.newInsert(DataContentURI);
				String url = contact.getURL();
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0);
				builder.withValue(ContactsContract.Data.MIMETYPE, 
									ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Website.DATA, url);
				builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
				ops.add(builder.build());
			}
			
			// Structured name; the display name is generated from the first and last name
			builder = ContentProviderOperation.newInsert(DataContentURI);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Data.MIMETYPE,ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getFirstName());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getLastName());				
			ops.add(builder.build());

        	// Formatted with the same pattern retrieveBirthday parses. Example: a Date on 17 May
        	// 1980 is written as "1980-05-17".
        	if (contact.getBirthday()!=null)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String dateStr    = sdf.format(contact.getBirthday());
				builder = ContentProviderOperation.newInsert(DataContentURI);
				builder.withValueBackReference(Event.RAW_CONTACT_ID, 0);
				builder.withValue(Data.MIMETYPE,
						Event.CONTENT_ITEM_TYPE);
				builder.withValue(Event.START_DATE, dateStr);
				builder.withValue(Event.TYPE, Event.TYPE_BIRTHDAY);
				ops.add(builder.build());
        	}
				
			try {
				// results[0] belongs to the raw contact insert, the first operation, so its URI
				// identifies the new raw contact.
				ContentProviderResult [] results = pimActivity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				String contactUriStr=results[0].uri.toString();
				// Returns the raw contact URI turned into the "contactId#rawContactId" form by
				// getContactIdsFromURI.
				String ids=getContactIdsFromURI(contactUriStr,pimActivity);
				return ids; 

				
				} catch (Exception e) {
					Context ctx = pimActivity.getApplicationContext();
					CharSequence txt = "Failed to create context";
					int duration = Toast.LENGTH_SHORT;

					Toast toast = Toast.makeText(ctx, txt, duration);
					toast.show();		
				}
			
			
			return null;
	}


	
	
	/**
	 * Replaces the contact's phone, email, postal and website rows, updates its name row in place,
	 * and returns false for bad ids or when the batch throws. Birthday, photo and organisation
	 * rows are not part of this batch and stay as they are.
	 */
	public static boolean updateContact(IbiContactNative contact, Context activityCtx)
	{
		// Both the raw id and the aggregate id must be positive; otherwise nothing is sent to the
		// provider.
		if (contact==null || contact.getAndroidRawId()<=0 || contact.getAndroidId()<=0) return false;

		// All deletes are added before any inserts. Because the batch runs in order, the newly
		// inserted rows are not removed by the deletes that come before them.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	  
	    Uri DataContentURI = Data.CONTENT_URI;
		
	    // delete all existing phones
        String where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?"; 
      	String [] whereParams = new String[]{contact.getAndroidRawId()+"", Phone.CONTENT_ITEM_TYPE} ;
      	ContentProviderOperation.Builder builder =null;
        // Each delete matches on raw contact id and one mime type, so data of other kinds, such as
        // the name or birthday, is kept.
        builder = ContentProviderOperation.newDelete(DataContentURI);
     	builder.withSelection(where, whereParams);
     	ops.add(builder.build());
      	
	    // delete all existing emails
        where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?"; 
      	whereParams = new String[]{contact.getAndroidRawId()+"", CommonDataKinds.Email.CONTENT_ITEM_TYPE} ;
        builder = ContentProviderOperation.newDelete(DataContentURI);
     	builder.withSelection(where, whereParams);
     	ops.add(builder.build());
 
     	// delete existing address
        where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?"; 
      	whereParams = new String[]{contact.getAndroidRawId()+"", CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE} ;
        builder = ContentProviderOperation.newDelete(DataContentURI);
     	builder.withSelection(where, whereParams);
     	ops.add(builder.build());
 
     	// delete existing websites
        where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?"; 
      	whereParams = new String[]{contact.getAndroidRawId()+"", CommonDataKinds.Website.CONTENT_ITEM_TYPE} ;
        builder = ContentProviderOperation.newDelete(DataContentURI);
     	builder.withSelection(where, whereParams);
     	ops.add(builder.build());

     	// delete notes in any case
        where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?"; 
      	whereParams = new String[]{contact.getAndroidRawId()+"", CommonDataKinds.Note.CONTENT_ITEM_TYPE} ;
        builder = ContentProviderOperation.newDelete(DataContentURI);
     	builder.withSelection(where, whereParams);
     	ops.add(builder.build());

  		if (contact.getAddresses().containsKey(AddressType.HOME))
		{
  			// Home address
  			builder = ContentProviderOperation.newInsert(DataContentURI);
			IbiContactAddress addr = (IbiContactAddress) contact.getAddresses().get(AddressType.HOME);
			// The raw contact already exists, so its id is written directly instead of using a
			// back-reference as addContactSilent does.
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, contact.getAndroidRawId());
			builder.withValue(ContactsContract.Data.MIMETYPE, 
				    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addr.getCity());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addr.getCountry());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addr.getStreet());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addr.getZipcode());	
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, addr.getState());	
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 
				    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) ;
			
			ops.add(builder.build());
		}
		if (contact.getAddresses().containsKey(AddressType.WORK))
		{
			builder = ContentProviderOperation.newInsert(DataContentURI);
			IbiContactAddress addr = (IbiContactAddress) contact.getAddresses().get(AddressType.WORK);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, contact.getAndroidRawId());
			builder.withValue(ContactsContract.Data.MIMETYPE, 
		        		ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, addr.getCity());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, addr.getCountry());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, addr.getStreet());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, addr.getZipcode());	
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, addr.getState());	
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 
				    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) ;
			
			ops.add(builder.build());
		}
  			
  		// Phone types are written with the same mapping as addContactSilent, with FAX becoming
  		// TYPE_FAX_WORK, so a later read gives back the same keys.
  		if (contact.getPhoneNumbers().containsKey(PhoneType.HOME))
		{
		builder = ContentProviderOperation.newInsert(DataContentURI);
		String phoneNb = (String) contact.getPhoneNumbers().get(PhoneType.HOME);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contact.getAndroidRawId());
		builder.withValue(ContactsContract.Data.MIMETYPE, 
		        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNb);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME) ;
		ops.add(builder.build());
		}
		if (contact.getPhoneNumbers().containsKey(PhoneType.MOBILE))
		{
		builder = ContentProviderOperation.newInsert(DataContentURI);
		String phoneNb = (String) contact.getPhoneNumbers().get(PhoneType.MOBILE);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contact.getAndroidRawId());
		builder.withValue(ContactsContract.Data.MIMETYPE, 
		        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNb);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) ;
		ops.add(builder.build());
		}
		if (contact.getPhoneNumbers().containsKey(PhoneType.WORK))
		{
		builder = ContentProviderOperation.newInsert(DataContentURI);
		String phoneNb = (String) contact.getPhoneNumbers().get(PhoneType.WORK);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contact.getAndroidRawId());
		builder.withValue(ContactsContract.Data.MIMETYPE, 
		        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNb);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK) ;
		ops.add(builder.build());
		}
		if (contact.getPhoneNumbers().containsKey(PhoneType.FAX))
		{
		builder = ContentProviderOperation.newInsert(DataContentURI);
		String phoneNb = (String) contact.getPhoneNumbers().get(PhoneType.FAX);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contact.getAndroidRawId());
		builder.withValue(ContactsContract.Data.MIMETYPE, 
		        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNb);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK) ;
		ops.add(builder.build());
		}
		if (contact.getPhoneNumbers().containsKey(PhoneType.OTHER))
		{
		builder = ContentProviderOperation.newInsert(DataContentURI);
		String phoneNb = (String) contact.getPhoneNumbers().get(PhoneType.OTHER);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contact.getAndroidRawId());
		builder.withValue(ContactsContract.Data.MIMETYPE, 
		        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNb);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) ;
		ops.add(builder.build());
		}
  		
  		
  		
  		if (contact.getEmailIds().containsKey(EmailType.HOME))
		{
			builder = ContentProviderOperation.newInsert(DataContentURI);
			String email = (String) contact.getEmailIds().get(EmailType.HOME);
			builder.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, contact.getAndroidRawId());
			builder.withValue(ContactsContract.Data.MIMETYPE, 
			        			ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, email);
			builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
			ops.add(builder.build());
		}

		if (contact.getEmailIds().containsKey(EmailType.WORK))
		{
			builder = ContentProviderOperation.newInsert(DataContentURI);
			String email = (String) contact.getEmailIds().get(EmailType.WORK);
			builder.withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, contact.getAndroidRawId());
			builder.withValue(ContactsContract.Data.MIMETYPE, 
			        			ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, email);
			builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			ops.add(builder.build());
		}
		
  		

			// A null URL leaves the contact without a website, because every website row was
			// deleted earlier in the batch.
			if (contact.getURL()!=null)
			{
				builder = ContentProviderOperation.newInsert(DataContentURI);
				String url = contact.getURL();
				builder.withValue(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, contact.getAndroidRawId());
				builder.withValue(ContactsContract.Data.MIMETYPE, 
									ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Website.DATA, url);
				builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
				ops.add(builder.build());
			}
			
			
			where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";	//expected value
			whereParams = new String[]{contact.getAndroidRawId()+"", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE} ;
	        // The name is updated in place. If the raw contact has no StructuredName row, the
	        // update matches nothing and the names are not stored.
	        builder = ContentProviderOperation.newUpdate(DataContentURI);
			builder.withSelection(where, whereParams) ;
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.getFirstName());
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.getLastName());				
			ops.add(builder.build());
			
			where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";	//expected value
			whereParams = new String[]{contact.getAndroidRawId()+"", ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE} ;
			builder = ContentProviderOperation.newUpdate(DataContentURI);
			builder.withSelection(where, whereParams) ;
	    	builder.withValue( ContactsContract.CommonDataKinds.Note.NOTE, "#ibi\n");
			ops.add(builder.build());

        	try {
				activityCtx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				return true;            
					
				} catch (Exception e) {
				e.printStackTrace();
				return false;
				}
		
	}



	/**
	 * List all the contacts
	 * on the phone
	 * 
	 * @return contact list
	 */
	public static Vector listContacts(Context activity)
	{
		Cursor cursor;
		Vector contacts = new Vector();

        // All columns of every aggregate contact are queried with no filter or ordering.
        Uri what = Contacts.CONTENT_URI;
        String[] columns = null; 
        String filter = null;
        String[] whereParameters = null ;  
        String orderBy = null ;  
        cursor = activity.getContentResolver().query(what, columns, filter, whereParameters, orderBy);
		// Each row leads to several further queries inside nativeToSysavex, so the cost grows with
		// the number of contacts.
		while (cursor.moveToNext()) { 
			IbiContactNative tmpContact=nativeToSysavex(cursor, activity);
			contacts.add(tmpContact); 
		}
		return contacts;
	}


	/**
	 * Deletes the contact from the addressbook

	 * @param rawContactId Android raw id of the contact
	 * @return true in the case of a successful deletion false otherwise
	 */
	public static boolean deleteContactById(long rawContactId, Context activity)
	{
        // Deletes the raw contact row by its _ID, not the aggregate contact.
        Uri what = RawContacts.CONTENT_URI;
        String where = RawContacts._ID+" = ?";
        String[] whereParameters = {rawContactId+""} ;
		
		try {
    		int delete = activity.getContentResolver().delete(what,where,whereParameters);
		    // Succeeds only when exactly one row was deleted; zero or several count as failure,
		    // and only a success sends a notification on the Data URI.
		    if(delete==1) {
                activity.getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
                return true;
		    }
		    else
		        return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Deletes whatever row the URI names. It returns true only when exactly one row was removed,
	 * and only then notifies observers of the Data URI.
	 */
	public static boolean deleteContactByURI(String contactUri, Context activity)
	{
		String[] params=null;
       String filter=null;
		  Uri uri=Uri.parse(contactUri);
  			try {
				int delete = activity.getContentResolver().delete(uri,filter,params);
				if(delete==1) {
				    activity.getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
			        return true;
				}
				else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		
	}




	/**
	 * The URI must name a Contacts row, since nativeToSysavex reads Contacts._ID and DISPLAY_NAME
	 * from it.
	 */
	public static IbiContactNative getContactByUri(String contactUri, Context activityCtx)
	{
		Cursor cursor;
		try {
			Uri uri=Uri.parse(contactUri);
	        cursor = activityCtx.getContentResolver().query(uri, null , null, null, null);
			// The result of moveToNext is not checked. For an empty result, the column read in
			// nativeToSysavex throws, the catch logs it, and the method returns null.
			cursor.moveToNext();
			IbiContactNative tmpContact=nativeToSysavex(cursor, activityCtx);
			return tmpContact; 
		} catch (Exception e) {
			e.printStackTrace();

		}
		
		return null ; 
	}




	/**
	 * Get the particular contact

	 * @param contactId Android id of the contact
	 * @return the particular contact
	 */
	public static IbiContactNative getContactByID(long contactId, long contactRawId, Context activityCtx)
	{ 
		Cursor cursor;
		try {
	        // Builds .../contacts/<contactId>; the raw id is then found inside nativeToSysavex,
	        // not taken from the second parameter.
	        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId+"");
	        cursor = activityCtx.getContentResolver().query(uri, null , null, null, null);
			cursor.moveToNext();
			IbiContactNative tmpContact=nativeToSysavex(cursor, activityCtx);
			return tmpContact; 
		} catch (Exception e) {
			e.printStackTrace();

		}
		
		return null ; 
	}


	/**
	 * Returns true if the contact exist 

	 * @param androidId Android id of the contact
	 */
	public static boolean existContact(long androidId, long androidRawId, Context activityCtx)
	{
      Uri uri ;
      Cursor cursor;

      try {
        // Any row in the result means the contact exists; a failed query is logged and reported as
        // not existing.
        uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, androidId+"");
        cursor = activityCtx.getContentResolver().query(uri, null , null, null, null);
		if(cursor.getCount()<1) {return false;}
		else {return true;}
      }catch(Exception E)
      {
    		E.printStackTrace();
    		return false;
      }
	}

  
	/**
	 * Inserts one GroupMembership data row that links the raw contact to the group's row id. It
	 * always returns true, and provider exceptions are not caught here.
	 */
	public static boolean addGroupMembership(long groupId, long contactAndroidId, long rawContactId, Context activity)
	{
			ContentValues values = new ContentValues();
			values.put(GroupMembership.RAW_CONTACT_ID, rawContactId);
			values.put(GroupMembership.GROUP_ROW_ID, groupId);
			values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
			
			Uri uri = activity.getContentResolver().insert(Data.CONTENT_URI, values);
		
	     
			return true;
		
	}
	
	
	
	
	public static boolean deleteGroupMemberships(long grpId, Context activityCtx)
	{
		  // For GroupMembership rows, DATA1 is the GROUP_ROW_ID column, so this removes the
		  // memberships of every contact in the group. The method returns true even when no row
		  // matched.
		  String where = ContactsContract.Data.DATA1 +"=? AND " + ContactsContract.Data.MIMETYPE + "=?";
		  String[] whereParameters = new String[]{String.valueOf(grpId), ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
		  try{
			  
			  activityCtx.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where, whereParameters);
				activityCtx.getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);

		  return true;
		  }catch(Exception l){return false;}
		  
	}
	
	

	
	/**
	 * Removes the raw contact from each non-deleted group with this title. It returns true when no
	 * membership matched, and false at the first failed delete, after the earlier deletes have
	 * already been done.
	 */
	public static boolean deleteGroupMembership(String groupName, long rawContactId, Context activity)
	{
		Vector resGroupIds=new Vector();
		Vector resMemberships=new Vector();
		
        // Several groups may share a title, so the method walks all of them.
        resGroupIds=getGroupIds(groupName, activity);
		for(int x=0;x<resGroupIds.size();x++)
		{
				String[] def=(String[])resGroupIds.elementAt(x);
				String groupId=def[0];
				
				// look up the members of this group
				Vector memberships=listMembershipsByGroupId(def[0], activity);
				for(int y=0;y<memberships.size();y++)
				{
					String[] def2=(String[])memberships.elementAt(y);
					// The raw id is compared as a decimal string against the first element of each
					// membership triple, for example "34" against "34".
					if (def2[0].equals(rawContactId+""))
					{
						// remove the matching membership row
				        String where = ContactsContract.Data.DATA1 +" = ? AND "+ContactsContract.Data.RAW_CONTACT_ID +" = ?";
				        // The group id and raw id are bound, in that order, to DATA1 and
				        // RAW_CONTACT_ID.
				        String[] whereParameters = new String[]{groupId, rawContactId+""};
				        
				        try {
							activity.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, where, whereParameters);
							activity.getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
				
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}
				        
					}
				}
		}
		return true;
	}


	
	
	/**
	 * Joins the member triples of every non-deleted group with this title. A contact that belongs
	 * to two such groups appears twice.
	 */
	public static Vector listMembershipsByName(String groupName, Context activity)
	{
		Vector resGroupIds=new Vector();
		Vector resMemberships=new Vector();
        String[] columns=new String[]{Data.RAW_CONTACT_ID, Phone.DISPLAY_NAME};
        
        String[] whereParameters = null;  
        
        String orderBy = null;
        
        
        resGroupIds=getGroupIds(groupName,activity);
		for(int x=0;x<resGroupIds.size();x++)
		{
				String[] def=(String[])resGroupIds.elementAt(x);
 
				Vector memberships=listMembershipsByGroupId(def[0], activity); // get the ids of contact memberships
				for(int y=0;y<memberships.size();y++)
				{
					resMemberships.add(memberships.elementAt(y));
				}
		}
		return resMemberships;
	}

	

	// Returns, for each member of the group, {raw contact id, display name, contact id}
	public static Vector listMembershipsByGroupId(String groupId, Context activity)
	{
		Vector res=new Vector();
        String[] columns=new String[]{Data.CONTACT_ID,Data.RAW_CONTACT_ID,Phone.DISPLAY_NAME};
        
        // The group id is bound to DATA1, while the GroupMembership mime type is inlined into the
        // selection as a quoted constant.
        String where=Data.DATA1  + " = ? AND "+
                Data.MIMETYPE + "='"+GroupMembership.CONTENT_ITEM_TYPE+"'";

        String[] whereParameters = new String[]{groupId};  
        String orderBy = null;

		// Any exception while querying or reading is logged, and whatever triples were collected
		// before it are returned.
		try {
	        Cursor groups = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, where, whereParameters, orderBy);

			while (groups.moveToNext()) {
	    			String ctId   = groups.getString( groups.getColumnIndex(Data.CONTACT_ID)) ;    			
	    			String ctrawId   = groups.getString( groups.getColumnIndex(Data.RAW_CONTACT_ID)) ;    			
	    			String displayName   = groups.getString( groups.getColumnIndex(Phone.DISPLAY_NAME)) ;    			
	    			String[]groupMemberDef=new String[3];
	    			groupMemberDef[0]=ctrawId;
	    			groupMemberDef[1]=displayName;
	    			groupMemberDef[2]=ctId;
	    			res.add(groupMemberDef);
	    	}   
		}
		catch (Exception E)
		{
			E.printStackTrace();
		}
		
		return res;
	}


	/**
	 * Prints every group membership row to the standard output.
	 */
	public static void displayMemberships(Context activityCtx)
	{
		Vector res=new Vector();
	        String[] columns=new String[]{};
	        
	        String where="mimetype= ?";
	        String[] whereParameters = new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};  
	        String orderBy = null;


	        Cursor cursor1 = activityCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, where, whereParameters, orderBy);
	        while (cursor1.moveToNext())
	        {
	                	int y;
	                	// Each value is tried first as a string and then as an int. If both fail,
	                	// no line break is printed and the next column label continues on the same
	                	// line.
	                	for(y=0;y<cursor1.getColumnCount();y++)
	                	{
	                		System.out.print("COL "+y+" "+cursor1.getColumnName(y));
	                		try{	System.out.println(" VAL "+cursor1.getString(y));}catch (Exception F) {
	                			try{	System.out.println(" VAL "+cursor1.getInt(y));}catch (Exception E){}
	                		}
	                	}

	        }
        
       
	}


	/**
	 * Prints every contact row to the standard output.
	 */
	public static void displayContacts(Context activityCtx)
	{
		Vector res=new Vector();
	        String[] columns=new String[]{};
	        
	          String where=null;
	        String[] whereParameters = null;  
	        String orderBy = null;


	        Cursor cursor1 = activityCtx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, columns, where, whereParameters, orderBy);
	        // Each contact is printed as a "CONTACT" header followed by one line per column.
	        while (cursor1.moveToNext())
	        {
	        		int y;
	            System.out.println("\nCONTACT");
	            for(y=0;y<cursor1.getColumnCount();y++)
	            {
	            		System.out.print("COL "+y+" "+cursor1.getColumnName(y));
	            		try{	System.out.println(" VAL "+cursor1.getString(y));}catch (Exception F) {
	            			try{	System.out.println(" VAL "+cursor1.getInt(y));}catch (Exception E){}
	            		}
	            }

	        }
        
       
	}


	/**
	 * Prints every group that is not deleted to the standard output.
	 */
	public static void displayGroups(Context activityCtx)
	{
		Vector res=new Vector();
		String[] columns=new String[]{};
		// RawContacts.DELETED only supplies the column name "deleted", which Groups rows also
		// have, so the filter drops groups flagged as deleted.
		String where=RawContacts.DELETED+"=0";
		String[] whereParameters=null;
		String orderBy=null;


		
		Cursor cursor1 = activityCtx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, columns, where, whereParameters, orderBy);
	    while (cursor1.moveToNext())
	    {
	    		int y;
	        System.out.println("\nGROUP");
	        for(y=0;y<cursor1.getColumnCount();y++)
	        {
	        		System.out.print("COL "+y+" "+cursor1.getColumnName(y));
	        		try{	System.out.println(" VAL "+cursor1.getString(y));}catch (Exception F) {
	        			try{	System.out.println(" VAL "+cursor1.getInt(y));}catch (Exception E){}
	        		}
	        }

	    }
		
	}


	/**
	 * Lists the groups that are not deleted, each as {id, title}.
	 */
	public static Vector listGroupsIds(Context activity)
	{
		Vector res=new Vector();
		String[] columns=new String[]{};
		String where=RawContacts.DELETED+"=0";
		String[] whereParameters=null;
		String orderBy=null;


				Cursor cursor1 = activity.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, columns, where, whereParameters, orderBy);
            // Each row becomes an {id, title} String pair, the same shape getGroupIds returns.
            while (cursor1.moveToNext())
            {
					String deleted   = cursor1.getString( cursor1.getColumnIndex(ContactsContract.Groups.DELETED)) ;
					String id   = cursor1.getString( cursor1.getColumnIndex(ContactsContract.Groups._ID)) ;
					String title   = cursor1.getString( cursor1.getColumnIndex(ContactsContract.Groups.TITLE)) ;    			
					if(Log.DEBUG_MODE){LOG.trace("Adding group "+title+" with id "+id+" del status "+deleted);}
					String []groupDef=new String[2];
					groupDef[0]=id;
					groupDef[1]=title;
					
				res.add(groupDef);
 
            }
		
		return res;
	}



	
	/**
	 * Returns one contact per membership of the groups with this title; the same contact can
	 * appear more than once.
	 */
	public static Vector listGroupContacts(String groupName, Context activityCtx)
	{
		Vector resContacts=new Vector();
		Vector resMemberships=listMembershipsByName(groupName, activityCtx); // get the ids of contact memberships
		for(int x=0;x<resMemberships.size();x++)
		{
				String[] def=(String[])resMemberships.elementAt(x);
				
				// The triple from listMembershipsByGroupId is {raw id, display name, contact id};
				// a null id string makes parseLong throw, and the exception reaches the caller.
				long rawId=Long.parseLong(def[0]);
				String displayName=def[1];
				long ctId=Long.parseLong(def[2]);

				// get the contact: find contact by id
			    IbiContactNative contact = getContactByID(ctId, rawId, activityCtx);				
			    // getContactByID returns null when a lookup fails, and that null is added to the
			    // Vector as it is.
			    resContacts.add(contact);
		}
		return resContacts;
	}


 
	
    public static void selectContactInteractive(Activity pimActivity)
	{
        // Opens the system contact picker; the chosen contact comes back to the calling activity's
        // onActivityResult with CONTACT_PICKER_RESULT as the request code, not to this class.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
        contactPickerIntent.setType(Contacts.CONTENT_TYPE);
        pimActivity.startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);

	}



	public static void addContactInteractive(Activity pimActivity)
	{ 
		
		// The name suffix is the clock's milliseconds modulo 10000 and the phone's last digit is
		// modulo 10. Example: a time ending in 123456 gives "New Contact 3456" and the phone
		// number "010000006".
		String contactName="New Contact "+System.currentTimeMillis()%10000;
		String contactPhone="01000000"+System.currentTimeMillis()%10;
		
		// ACTION_INSERT_OR_EDIT lets the user choose an existing contact or create a new one,
		// prefilled with these extras. Nothing is stored unless the user saves in the contacts
		// app.
		Intent i = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		i.setType(Contacts.CONTENT_ITEM_TYPE);
		i.putExtra(ContactsContract.Intents.Insert.NAME, contactName);
		i.putExtra(ContactsContract.Intents.Insert.PHONE, contactPhone);
		i.putExtra(ContactsContract.Intents.Insert.COMPANY, "Example Labs");
		i.putExtra(ContactsContract.Intents.Insert.POSTAL, "1 Sample Street, 00000 Sampletown, Exampleland");

		pimActivity.startActivity(i);
	}

    
}
