/*
 * Base contact record holding names, URL, birthday, photo, notes, a string UID and keyed tables of
 * phones, emails and addresses. The native subclass encodes platform ids into the UID. The
 * constructor creates the three tables empty, so their getters return non-null until a setter
 * replaces them.
 */
package org.sysavex.platform.addressbook.data;

import java.util.Date;
import java.util.Hashtable;

public abstract class IbiContact {

	private String uID; //universal id or identifier

	private String firstname;
	private String lastname;

	private String url;

	private Date birthday;
	private byte[] photo;

	private Hashtable hshPhoneNumbers;
	private Hashtable hshEmailIds;
	private Hashtable hshAddresses;

	private String notes;

	public IbiContact(){
		super();		

		hshPhoneNumbers = new Hashtable();
		hshEmailIds = new Hashtable();
		hshAddresses =new Hashtable();	
	}

	public void setUID(String ID) {
		uID = ID;

	}

	public String getUID() {		
		return uID;
	}

	public void setFirstName(String fName) {
		firstname = fName;
	}

	public String getFirstName() {		
		return firstname;
	}

	public void setLastName(String lName) {
		lastname = lName;
	}

	public String getLastName() {
		return lastname;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getURL() {	
		return url;
	}

	public void setBirthday(Date bDay) {
		birthday = bDay;
	}

	public Date getBirthday() {
		return birthday;
	}


	/**
	 * Copies the bytes so later changes to the caller's array do not reach the contact. A null
	 * argument is ignored and keeps any photo already set.
	 */
	public void setPhoto(byte[] photo) {
		if (photo != null) {
			this.photo = new byte[photo.length];
			System.arraycopy(photo, 0, this.photo, 0, photo.length);
		}

	}

	/**
	 * Returns the stored array itself, so writes by the caller change this contact's photo.
	 */
	public byte[] getPhoto() {
		return photo;

	}	

	/**
	 * Stores the given table by reference, replacing the constructor's empty one. Passing null
	 * makes getPhoneNumbers return null. The email and address setters behave the same way.
	 */
	public void setPhoneNumbers(Hashtable phoneNumbers) {	
		hshPhoneNumbers = phoneNumbers;

	}

	public Hashtable getPhoneNumbers() {
		return hshPhoneNumbers;
	}

	public void setEmailIds(Hashtable emailids) {	
		hshEmailIds = emailids;
	}

	public Hashtable getEmailIds() {
		return hshEmailIds;
	}

	public void setAddresses(Hashtable addresses) {
		hshAddresses = addresses;		
	}

	public Hashtable getAddresses() {
		return hshAddresses;
	}


	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getNotes() { 
		return notes;
	}

}
