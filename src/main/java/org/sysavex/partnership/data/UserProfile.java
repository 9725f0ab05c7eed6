/*
 * Holds one person's profile: salutation, first and last name, a male flag and a birthdate kept as
 * a long, plus five Vectors of child records (companies, addresses, phones, web addresses,
 * devices). The constructor sets every string to empty and every list to a new empty Vector, and
 * the setters ignore null, so within this class the strings are never null. append builds an
 * indented text dump by calling each child's own append. equals and clone walk the five lists
 * element by element, and compareTo orders profiles by last name, then first name.
 */
package org.sysavex.partnership.data;

import java.util.Enumeration;
import java.util.Vector;

public class UserProfile extends PersistentObject {
	private String salutation;
	private String firstName;
	private String lastName;
	private boolean genderIsMale;
	private long birthdate;
	

	/**
	 * Each list must hold only its matching child type (Company, Address, Phone, Web, Device),
	 * because append, equals and clone cast every element and would throw ClassCastException
	 * otherwise.
	 */
	protected Vector userCompanies;
	protected Vector addresses;
	protected Vector phones;
	protected Vector webAddresses;
	protected Vector userDevices;

       public UserProfile() {
           super();
           salutation="";
           firstName="";
           lastName="";
           genderIsMale=false;
           birthdate=0;
           userCompanies = new Vector();
           addresses = new Vector();
           phones = new Vector();
           webAddresses = new Vector();
           userDevices = new Vector();
       }

	/**
	 * Writes a header line at the given indent, then the parent's fields four spaces deeper, then
	 * each child two spaces deeper, in the order companies, addresses, devices, phones, web
	 * addresses.
	 */
	public void append(StringBuffer buffer, String tab) {
		buffer.append(tab+"- COMP lname="+lastName+" fname="+firstName+"male="+genderIsMale+"\n");
		super.append(buffer, tab+"    ");
		if (userCompanies!=null) {
			for (int x=0;x<userCompanies.size();x++) {
				Company tmpcomp=(Company)userCompanies.elementAt(x);
				tmpcomp.append(buffer, tab+"  ");
			}
		}
		if (addresses!=null) {
			for (int x=0;x<addresses.size();x++) {
				Address tmpaddr=(Address)addresses.elementAt(x);
				tmpaddr.append(buffer, tab+"  ");
			}
		}
		if (userDevices!=null) {
			for (int x=0;x<userDevices.size();x++) {
				Device tmpdev=(Device)userDevices.elementAt(x);
				tmpdev.append(buffer, tab+"  ");
			}
		}
		if (phones!=null) {
			for (int x=0;x<phones.size();x++) {
				Phone tmpph=(Phone)phones.elementAt(x);
				tmpph.append(buffer, tab+"  ");
			}
		}
		if (webAddresses!=null) {
			for (int x=0;x<webAddresses.size();x++) {
				Web tmpweb=(Web)webAddresses.elementAt(x);
				tmpweb.append(buffer, tab+"  ");
			}
		}
	}

   public String getSalutation() {
       return salutation;
   }

   public void setSalutation(String salutation) {
       // Null is ignored rather than stored, so compareTo and equals never meet a null name; the
       // other string and list setters follow the same rule.
       if (salutation==null) return;
       this.salutation=salutation;
   }

   public String getFirstName() {
       return firstName;
   }

   public void setFirstName(String firstName) {
       if (firstName==null) return;
       this.firstName=firstName;
   }

   public String getLastName() {
       return lastName;
   }

   public void setLastName(String lastName) {
       if (lastName==null) return;
       this.lastName=lastName;
   }

   public boolean isGenderIsMale() {
       return genderIsMale;
   }

   public void setGenderIsMale(boolean genderIsMale) {
       this.genderIsMale=genderIsMale;
   }

   public long getBirthdate() {
       return birthdate;
   }

   public void setBirthdate(long birthdate) {
       this.birthdate=birthdate;
   }

   public Vector getUserCompanies() {
       return userCompanies;
   }

   public void setUserCompanies(Vector userCompanies) {
       // Stores the caller's Vector itself, not a copy, so later changes through either reference
       // show in both; the getters likewise hand out the live list.
       if (userCompanies==null) return;
       this.userCompanies=userCompanies;
   }

   public Vector getAddresses() {
       return addresses;
   }

   public void setAddresses(Vector addresses) {
       if (addresses==null) return;
       this.addresses=addresses;
   }

   public Vector getPhones() {
       return phones;
   }

   public void setPhones(Vector phones) {
       if (phones==null) return;
       this.phones=phones;
   }

   public Vector getWebAddresses() {
       return webAddresses;
   }

   public void setWebAddresses(Vector webAddresses) {
       if (webAddresses==null) return;
       this.webAddresses=webAddresses;
   }

   public Vector getUserDevices() {
       return userDevices;
   }

   public void setUserDevices(Vector userDevices) {
       if (userDevices==null) return;
       this.userDevices=userDevices;
   }

   /**
    * Equal only when the parent's equals agrees, the exact classes match, the scalar fields match,
    * and each of the five lists has the same size and equal elements at every index; order counts,
    * so the same two addresses in swapped order make the profiles unequal.
    */
   public boolean equals(final Object obj) {
       if (this == obj) {
           return true;
       }
       if (obj == null) {
           return false;
       }
       if (!super.equals(obj)) {
           return false;
       }
       if (getClass() != obj.getClass()) {
           return false;
       }
       final UserProfile other = (UserProfile) obj;
       if (birthdate != other.birthdate) {
           return false;
       }
       if (firstName == null) {
           if (other.firstName != null) {
               return false;
           }
       } else if (!firstName.equals(other.firstName)) {
           return false;
       }
       if (genderIsMale != other.genderIsMale) {
           return false;
       }
       if (lastName == null) {
           if (other.lastName != null) {
               return false;
           }
       } else if (!lastName.equals(other.lastName)) {
           return false;
       }
       if (salutation == null) {
           if (other.salutation != null) {
               return false;
           }
       } else if (!salutation.equals(other.salutation)) {
           return false;
       }
       // Sizes are compared first so elementAt on the other list never runs past its end.
       if (addresses.size() != other.addresses.size()) {
		return false;
	}
		for (int x=0;x<addresses.size();x++) {
			if (!((Address)addresses.elementAt(x)).equals((Address)other.addresses.elementAt(x))) {
				return false;
			}
		}
       if (userCompanies.size() != other.userCompanies.size()) {
		return false;
	}
		for (int x=0;x<userCompanies.size();x++) {
			if (!((Company)userCompanies.elementAt(x)).equals((Company)other.userCompanies.elementAt(x))) {
				return false;
			}
		}
		if (userDevices.size() != other.userDevices.size()) {
		return false;
	}
		for (int x=0;x<userDevices.size();x++) {
			if (!((Device)userDevices.elementAt(x)).equals((Device)other.userDevices.elementAt(x))) {
				return false;
			}
		}
		if (phones.size() != other.phones.size()) {
		return false;
	}
		for (int x=0;x<phones.size();x++) {
			if (!((Phone)phones.elementAt(x)).equals((Phone)other.phones.elementAt(x))) {
				return false;
			}
		}
		if (webAddresses.size() != other.webAddresses.size()) {
		return false;
	}
		for (int x=0;x<webAddresses.size();x++) {
			if (!((Web)webAddresses.elementAt(x)).equals((Web)other.webAddresses.elementAt(x))) {
				return false;
			}
		}
       return true;
   }

   /**
    * Makes this profile a deep copy of source: scalars are copied, and for each list the old
    * contents are dropped and every source element is copied into a new child object through that
    * child's own clone.
    */
   public void clone(UserProfile source) {
	   super.clone(source);
	   this.salutation=source.salutation;
	   this.firstName=source.firstName;
	   this.lastName=source.lastName;
	   this.genderIsMale=source.genderIsMale;
	   this.birthdate=source.birthdate;

		// Clearing runs before copying, so source must not share a list with this profile; with
		// clone(this), or one Vector given to both profiles' setters, the shared list is emptied
		// before it is read.
		this.userCompanies.removeAllElements();
		Enumeration e = source.userCompanies.elements();
		while (e.hasMoreElements()) {
			Company tmpItem = (Company) e.nextElement();
			Company newItem = new Company();
			newItem.clone(tmpItem);
			this.userCompanies.addElement(newItem);
		}
		this.addresses.removeAllElements();
		e = source.addresses.elements();
		while (e.hasMoreElements()) {
			Address tmpItem = (Address) e.nextElement();
			Address newItem = new Address();
			newItem.clone(tmpItem);
			this.addresses.addElement(newItem);
		}
		this.phones.removeAllElements();
		e = source.phones.elements();
		while (e.hasMoreElements()) {
			Phone tmpItem = (Phone) e.nextElement();
			Phone newItem = new Phone();
			newItem.clone(tmpItem);
			this.phones.addElement(newItem);
		}
		this.webAddresses.removeAllElements();
		e = source.webAddresses.elements();
		while (e.hasMoreElements()) {
			Web tmpItem = (Web) e.nextElement();
			Web newItem = new Web();
			newItem.clone(tmpItem);
			this.webAddresses.addElement(newItem);
		}
		this.userDevices.removeAllElements();
		e = source.userDevices.elements();
		while (e.hasMoreElements()) {
			Device tmpItem = (Device) e.nextElement();
			Device newItem = new Device();
			newItem.clone(tmpItem);
			this.userDevices.addElement(newItem);
		}
   }
   
   /**
    * Uses String.compareTo, so the order is case-sensitive and by character code; for example
    * Smith/Ann against Smith/Bob gives 0 on the last name, then a negative result from Ann versus
    * Bob. A non-UserProfile argument fails the cast with ClassCastException.
    */
   public int compareTo(Object obj) {
	   UserProfile tmpProf=(UserProfile)obj;
	   int res=getLastName().compareTo(tmpProf.getLastName());
	   if (res==0) {
		   return getFirstName().compareTo(tmpProf.getFirstName());
	   }
	   else {
	   return res;
	   }
   }

}
