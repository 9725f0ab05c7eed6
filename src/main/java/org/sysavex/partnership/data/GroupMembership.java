package org.sysavex.partnership.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>GroupMembership</code> class handles membership associated 
 * to a given group.
 */
public class GroupMembership extends PersistentObject {

    
    //Properties
    /**
	 * User identifier
	 */
    private String userId = "";
    
    /**
	 * Object identifier of the group
	 */
    private String groupId = "";
 	
    /**
	 * Date of creation
	 */
    private long creationDate = 0;
		
	/**
	 * List of item membership registrations
	 */
    protected Vector registrations = new Vector();
	
    
    //Constructors
 	/**
 	 * Constructor that initializes a default (empty) Group
 	 * 
 	 */
 	protected GroupMembership() {
 		// The protected constructor means instances are made only from this package or from
 		// subclasses.
 		super();
 	}
	
 	
 	/**
 	 * Output object properties to a string buffer
 	 * @param buffer String buffer to output object info to
 	 * @param tab Formatting string containing the number of tabs at the beginning of each line
 	 */
 	public void append (StringBuffer buffer, String tab) {

		// Params get this tab plus four spaces, and each registration is printed two spaces deeper
		// than this line.
		buffer.append(tab+"- GRP_MB grpId="+this.groupId+" usrId="+this.userId+"\n");
		
		super.append(buffer, tab+"  ");

		if (registrations != null) {
			for (int x=0; x<registrations.size(); x++) {
				ItemMembership mbr = (ItemMembership)registrations.elementAt(x);
				mbr.append(buffer, tab+"  ");
			}
		}
	}	
 	
 	/**
	 * @return Returns the User identifier. 
	 */
	public String getUserId() {
		return userId;
	}
	
	/**
	 * @param userId Sets the user identifier to set
	 */
	public void setUserId(String userId) {
		if (userId == null) return;
		this.userId = userId;
	}
	
	/**
	 * @return Returns the object identifier of the associated group.. 
	 */
	public String getGroupId() {
		return groupId;
	}
	
	/**
	 * @param groupId Sets the group identifier to set
	 */
	public void setGroupId(String groupId) {
		if (groupId == null) return;
		this.groupId = groupId;
	}
	
	/**
	 * @return Returns the Date of creation.
	 */
	public long getCreationDate() {
		return creationDate;
	}
	/**
	 * @param creationDate The Date of creation to set
	 */
	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
	
	/**
	 * @return Returns the List of item membership registrations.
	 */
	public Vector getRegistrations() {
		return registrations;
	}
	/**
	 * @param registrations List of item membership registrations to set
	 */
	public void setRegistrations(Vector registrations) {
		if (registrations == null) return;
		// The given Vector itself is stored, so the caller and this object share the same list of
		// registrations.
		this.registrations = registrations;
	}
	
	public boolean equals (Object obj) {
		
		if (this == obj) { return true; }

		if (!super.equals(obj)) { return false; }

		if (getClass() != obj.getClass()) { return false; }

		GroupMembership other = (GroupMembership)obj;
		// Creation dates must match exactly, including the default of 0.
		if (this.creationDate != other.creationDate) { return false; }

		if (this.groupId == null) {
			if (other.groupId != null) { return false; }
		} else if (!groupId.equals(other.groupId)) { return false; }

		if (this.userId == null) {
			if (other.userId != null) { return false; }
		} else if (!userId.equals(other.userId)) { return false; }
		
		// Registrations are compared pairwise in order, so the same registrations in a different
		// order make two memberships unequal.
		if (registrations.size() != other.registrations.size()) { return false; }
		
		for (int x=0; x<registrations.size(); x++) {
			if (!((ItemMembership)registrations.elementAt(x)).equals((ItemMembership)other.registrations.elementAt(x))) {
				return false;
			}
		}
		return true;
	}
	
 	/**
 	 * Assigns all properties from the input object (<code>source</code>) to this object 
 	 * @param source The object from which properties are copied to this object
 	 */	
 
 	public void clone (GroupMembership source) {
 
 		super.clone(source);
 
 		this.userId = source.userId;
		this.groupId = source.groupId;
		this.creationDate = source.creationDate;
		
		// The Vector is emptied and refilled in place. Each registration is copied into a new
		// ItemMembership, so the copy shares no registration objects with the source.
		registrations.removeAllElements();
		
		Enumeration e = source.registrations.elements();
		while (e.hasMoreElements()) {
			ItemMembership tmpItem = (ItemMembership)e.nextElement();
			ItemMembership newItem = new ItemMembership();
			newItem.clone(tmpItem);
			registrations.addElement(newItem);
		}
	}
}
