package org.sysavex.partnership.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>GroupItem</code> class represents a group item that may 
 * contain sub-items.
 */
public class GroupItem extends PersistentObject {

    //Properties
    /**
	 * Title of this item
	 */
    private String itemTitle = "";
    
    /**
	 * User given name of item
	 */
    private String itemName = "";
 	
    /**
	 * Item description info
	 */
    private String itemDescr = "";
    
    /**
	 * Actual or planned start date
	 */
    private long startDate = 0;
	
    /**
	 * Actual or planned end date
	 */
    private long endDate = 0;
	
    /**
	 * List of children Items (sub-items) of this Item
	 */
    protected Vector childItems = new Vector();
 	
    
 	/**
 	 * Output object properties to a string buffer
 	 * @param buffer String buffer to output object info to
 	 * @param tab Formatting string containing the number of tabs at the beginning of each line
 	 */
 	public void append (StringBuffer buffer, String tab) {

		// Params get this tab plus four spaces. Children get two more spaces at each level, so
		// with an empty root tab a child starts at two spaces and a grandchild at four.
		buffer.append(tab+"- GRP_ITEM itemTitle="+this.itemTitle+" itemName="+this.itemName+"\n");
		
		super.append(buffer, tab+"  ");

		if (childItems != null) {
			for (int x=0; x<childItems.size(); x++) {
				GroupItem tmp = (GroupItem)childItems.elementAt(x);
				tmp.append(buffer, tab+"  ");
			}
		}
	}	
 	
 	/**
 	 * Constructor that initializes a default (empty) Group item
 	 * 
 	 */
 	protected GroupItem() {
 		
 		// The protected constructor means instances are made only from this package or from
 		// subclasses.
 		super();
 	}

 	/**
	 * @return Returns the title of this item. 
	 */
	public String getItemTitle() {
		return itemTitle;
	}
	/**
	 * @param itemTitle Sets the title of this item
	 */
	public void setItemTitle(String itemTitle) {
		if (itemTitle == null) return;
		this.itemTitle = itemTitle;
	}	
	
	/**
	 * @return Returns the user provided name of this item. 
	 */
	public String getItemName() {
		return itemName;
	}
	/**
	 * @param itemName Sets the user provided name of this item to set
	 */
	public void setItemName(String itemName) {
		if (itemName == null) return;
		this.itemName = itemName;
	}
	
	/**
	 * @return Returns the description of this item.
	 */
	public String getItemDescr() {
		return itemDescr;
	}
	/**
	 * @param itemDescr The description of this item to set
	 */
	public void setItemDescr(String itemDescr) {
		if (itemDescr == null) return;
		this.itemDescr = itemDescr;
	}
	/**
	 * @return Returns the Actual or planned start date.
	 */
	public long getStartDate() {
		return startDate;
	}
	/**
	 * @param startDate The Actual or planned start date to set
	 */
	public void setStartDate(long startDate) {
		// No check relates this date to endDate; both default to 0.
		this.startDate = startDate;
	}
	/**
	 * @return Returns the Actual or planned end date.
	 */
	public long getEndDate() {
		return endDate;
	}
	/**
	 * @param endDate The Actual or planned end date to set
	 */
	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}

	/**
	 * @return Returns the List of children Items (sub-items) of this Item.
	 */
	public Vector getChildItems() {
		return childItems;
	}
	/**
	 * @param childItems The List of children Items (sub-items) of this Item to set
	 */
	public void setChildItems(Vector childItems) {
		if (childItems == null) return;
		this.childItems = childItems;
	}
	
	public boolean equals (Object obj) {
		
		if (this == obj) { return true; }

		if (!super.equals(obj)) { return false; }

		if (getClass() != obj.getClass()) { return false; }

		GroupItem other = (GroupItem)obj;
		// Equality covers the whole subtree: children are compared recursively and in order, so
		// reordering children breaks equality.
		if (this.endDate != other.endDate) { return false; }

		if (this.startDate != other.startDate) { return false; }

		if (this.itemDescr == null) {
			if (other.itemDescr != null) { return false; }
		} else if (!itemDescr.equals(other.itemDescr)) { return false; }

		if (this.itemName == null) {
			if (other.itemName != null) { return false; }
		} else if (!itemName.equals(other.itemName)) { return false; }

		if (this.itemTitle == null) {
			if (other.itemTitle != null) { return false; }
		} else if (!itemTitle.equals(other.itemTitle)) { return false; }
		
		if (childItems.size() != other.childItems.size()) { return false; }
		
		for (int x=0; x<childItems.size(); x++) {
			if (!((GroupItem)childItems.elementAt(x)).equals(((GroupItem)other.childItems.elementAt(x)))) {
				return false;
			}
		}
		return true;
	}
	
 	/**
 	 * Assigns all properties from the input object (<code>source</code>) to this object 
 	 * @param source The object from which properties are copied to this object
 	 */	
 
 	public void clone (GroupItem source) {
 
 		super.clone(source);
 
 		this.itemTitle = source.itemTitle;
		this.itemName = source.itemName;
		this.itemDescr = source.itemDescr;
		this.startDate = source.startDate;
		this.endDate = source.endDate;
		
		// The childItems Vector is kept and refilled, so earlier references from getChildItems
		// stay valid.
		childItems.removeAllElements();
		
		Enumeration e = source.childItems.elements();
		while (e.hasMoreElements()) {
			GroupItem tmpItem = (GroupItem)e.nextElement();
			// Every child is rebuilt as a plain GroupItem and cloned recursively. A subclass child
			// therefore becomes a GroupItem in the copy, which then fails the class check in
			// equals.
			GroupItem newItem = new GroupItem();
			newItem.clone(tmpItem);
			childItems.addElement(newItem);
		}

	}
}
