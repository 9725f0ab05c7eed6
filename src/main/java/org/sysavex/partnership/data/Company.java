package org.sysavex.partnership.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>Company</code> class represent a corporate entity
 */
public class Company extends PersistentObject {
	
	//Properties
	
	/**
	 * Company name
	 */
	private String name = "";
 		
	/**
	 * Company address
	 */
	protected Address address = null;
	
	/**
	 * List of company phone numbers
	 */
	protected Vector phones = new Vector();		
	
	/**
	 * List of company Web addresses
	 */
	protected Vector webAddresses = new Vector();
 	
 	/**
 	 * Output object properties to a string buffer
 	 * @param buffer String buffer to output object info to
 	 * @param tab Formatting string containing the number of tabs at the beginning of each line
 	 */
 	public void append (StringBuffer buffer, String tab) {

		// The header line comes first. Inherited params then get this tab plus six spaces (four
		// here, two in PersistentObject.append), and address, phones and web addresses get two.
		buffer.append(tab+"- COMP name="+this.name+"\n");
		
		super.append(buffer, tab+"    ");
		
		if (this.address != null) {
			this.address.append(buffer, tab+"  ");
		}

		if (phones != null) {
			for (int x=0; x<phones.size(); x++) {
				Phone tmpph = (Phone)phones.elementAt(x);
				tmpph.append(buffer, tab+"  ");
			}
		}

		if (webAddresses != null) {
			for (int x=0; x<webAddresses.size(); x++) {
				Web tmpweb = (Web)webAddresses.elementAt(x);
				tmpweb.append(buffer, tab+"  ");
			}
		}
	}	
	
	/**
	 * @return Returns the company name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name Sets the company name
	 */
	public void setName(String name) {
		// A null argument is ignored, so name keeps its previous value and never becomes null
		// through this setter.
		if (name == null) return;
		this.name = name;
	}	

	/**
	 * @return Returns the company address
	 */
	public Address getAddress() {
		return address;
	}
	/**
	 * @param address Sets the company address
	 */
	public void setAddress(Address address) {
		if (address == null) return;
		this.address = address;
	}	
	
	/**
	 * @return Returns the company phone numbers
	 */
	public Vector getPhones() {
		return phones;
	}
	/**
	 * @param phones Sets the company phone numbers
	 */
	public void setPhones(Vector phones) {
		// The given Vector itself is stored, so later changes made by the caller through it show
		// up in this company.
		if (phones == null) return;
		this.phones = phones;
	}	
	
	/**
	 * @return Returns the company Web addresses
	 */
	public Vector getWebAddresses() {
		return webAddresses;
	}
	/**
	 * @param webAddresses Sets the company Web addresses
	 */
	public void setWebAddresses(Vector webAddresses) {
		if (webAddresses == null) return;
		this.webAddresses = webAddresses;
	}
	
	/**
	 * Redefined <code>equals</code> method used to compare two Company objects
	 * @param obj The object to be compared to this object
	 * @return boolean true is the input object is equal to this object, otherwise false
	 */
	public boolean equals (Object obj) {
		
		if (obj == null) { return false; }

		if (this == obj) { return true; }

		// Base fields and params are compared before the exact class test, which rejects a
		// subclass in either direction.
		if (!super.equals(obj)) { return false; }

		if (getClass() != obj.getClass()) { return false; }

		Company other = (Company)obj;
		if (this.address == null) {
			if (other.address != null) { return false; }
		} else if (!address.equals(other.address)) { return false; }

		if (this.name == null) {
			if (other.name != null) { return false; }
		} else if (!name.equals(other.name)) { return false; }
		
		// Phones and web addresses are compared pairwise in order, so the same entries in a
		// different order make two companies unequal.
		if (phones.size() != other.phones.size()) { return false; }
		
		for (int x=0; x<phones.size(); x++) {
			if (!((Phone)phones.elementAt(x)).equals(((Phone)other.phones.elementAt(x)))) {
				return false;
			}
		}


		if (webAddresses.size() != other.webAddresses.size()) { return false; }
		
		for (int x=0; x<webAddresses.size(); x++) {
			if (!((Web)webAddresses.elementAt(x)).equals(((Web)other.webAddresses.elementAt(x)))) {
				return false;
			}
		}
		return true;
	}
	
 	/**
 	 * Assigns all properties from the input object (<code>source</code>) to this object 
 	 * @param source The object from which properties are copied to this object
 	 */	
 
 	public void clone (Company source) {
 	
 		super.clone(source);
 
 		this.name = source.name;

		if (source.address == null) {
			this.address = null;
		} else {
			this.address = new Address();
			this.address.clone(source.address);
		}
		
		// The existing Vector is emptied and refilled rather than replaced, so a reference
		// obtained earlier from getPhones sees the copied entries.
		phones.removeAllElements();
		
		// Each phone is copied into a new Phone, so later changes to the source's phones do not
		// reach this company.
		Enumeration e = source.phones.elements();
		while (e.hasMoreElements()) {
			Phone tmpItem = (Phone)e.nextElement();
			Phone newItem = new Phone();
			newItem.clone(tmpItem);
			phones.addElement(newItem);
		}
		
		webAddresses.removeAllElements();
		
		e = source.webAddresses.elements();
		while (e.hasMoreElements()) {
			Web tmpItem = (Web)e.nextElement();
			Web newItem = new Web();
			newItem.clone(tmpItem);
			webAddresses.addElement(newItem);
		}
	}
}
