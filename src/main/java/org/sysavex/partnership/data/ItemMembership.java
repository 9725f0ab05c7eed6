package org.sysavex.partnership.data;

/**
 * The <code>ItemMembership</code> class handles membership associated 
 * to subgroup items.
 */
public class ItemMembership extends PersistentObject {

    //Properties
    /**
	 * Date of creation
	 */
    private long creationDate = 0;
    
    /**
	 * ID of the groupItem being registered to
	 */
    private String groupItemId = "";
 	
    
 	/**
 	 * Output object properties to a string buffer
 	 * @param buffer String buffer to output object info to
 	 * @param tab Formatting string containing the number of tabs at the beginning of each line
 	 */
 	public void append (StringBuffer buffer, String tab) {

		// groupItemId is printed under the label grpId, the same label GroupMembership uses for
		// its group id. creationDate is not printed.
		buffer.append(tab+"- ITEM_MB grpId="+this.groupItemId+"\n");
		
		super.append(buffer, tab+"  ");

	}	
    
    //Constructors
 	/**
 	 * Constructor that initializes a default (empty) memberItem
 	 * 
 	 */
 	protected ItemMembership() {
 		// The protected constructor means instances are made only from this package or from
 		// subclasses.
 		super();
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
	 * @return Returns the ID of the groupItem being registered to
	 */
	public String getGroupItemId() {
		return groupItemId;
	}
	/**
	 * @param groupItemId Sets the ID of the groupItem being registered to set
	 */
	public void setGroupItemId(String groupItemId) {
		if (groupItemId == null) return;
		this.groupItemId = groupItemId;
	}

	public boolean equals (Object obj) {
		
		if (this == obj) { return true; }

		if (!super.equals(obj)) { return false; }

		if (getClass() != obj.getClass()) { return false; }

		ItemMembership other = (ItemMembership)obj;
		// The date is compared first since it is a primitive; the null branch for groupItemId
		// matters only if it was set outside the guarded setter.
		if (this.creationDate != other.creationDate) { return false; }

		if (this.groupItemId == null) {
			if (other.groupItemId != null) { return false; }
		} else if (!groupItemId.equals(other.groupItemId)) { return false; }

		return true;
	}
	
 	/**
 	 * Assigns all properties from the input object (<code>source</code>) to this object 
 	 * @param source The object from which properties are copied to this object
 	 */	
 
 	public void clone (ItemMembership source) {
 
 		super.clone(source);
 
 		// Both fields are immutable values, so assignment copies them fully; params are copied by
 		// super.clone.
 		this.groupItemId = source.groupItemId;
		this.creationDate = source.creationDate;

	}
}
