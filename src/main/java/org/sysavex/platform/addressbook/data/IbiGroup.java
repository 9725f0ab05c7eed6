/*
 * Base group record with a UID, a name and a Vector of member contacts. Unlike the contact tables,
 * the member Vector starts null and is held by reference once set.
 */
package org.sysavex.platform.addressbook.data;

import java.util.Vector;

public abstract class IbiGroup {	
	private String uID; //universal id or identifier
	private String groupName;
	private Vector groupContacts;

	public IbiGroup(){};

	public void setUID(String ID) {
		uID = ID;

	}

	public String getUID() {		
		return uID;
	}
	
	public void setGroupName(String grpName) {
		groupName = grpName;		
	}
	
	public String getGroupName() {
		return groupName;		
	}
	
	public void setGroupContacts(Vector grpContacts) {
		groupContacts = grpContacts;		
	}
	
	public Vector getGroupContacts() {		
		return groupContacts;		
	}
	



}
