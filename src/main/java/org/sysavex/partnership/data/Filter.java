package org.sysavex.partnership.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>Filter</code> class represents a filter that contains the list of 
 * groups that a user accepts to share with another user 
 */
public class Filter {

   /**
	 * Object identifiers associated to this filter
	 */
   private Vector oids = new Vector();
   
   /**
	 * Name of this Filter
	 */
   protected String name = "";
   
   /**
	 * Links to the specific Personal Profile used
	 */
   private String personalProfileId = "";
   
   public Vector getOids() {
		return oids;
	}
   
	/**
	 * Unlike the PersistentObject setters, null is not rejected here; clone and toString read oids
	 * without a null test.
	 */
	public void setOids(Vector oids) {

		this.oids = oids;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		
		this.name = name;
	}

	public String getPersonalProfileId() {
		return personalProfileId;
	}

	public void setPersonalProfileId(String personalProfileId) {
		this.personalProfileId = personalProfileId;
	}
	
	/**
	 * The Vector owned by this filter is refilled in place, so references from getOids see the new
	 * identifiers.
	 */
	public void clone(Filter filter){
		
		this.name = filter.name;
		this.personalProfileId = filter.personalProfileId;
		// a copy of the identifiers, also when the filter is this one
		Enumeration e = ((Vector) filter.oids.clone()).elements();
		this.oids.removeAllElements();
		while (e.hasMoreElements()) {
			String tmpItem = (String) e.nextElement();
			this.oids.addElement(tmpItem);
		}
	}
	
	public String toString() {
		StringBuffer res = new StringBuffer();
		// Output example: two oids give "name : N - profile : P - oid : a - oid : b".
		res.append("name : "+name);
		res.append(" - profile : "+personalProfileId);
		Enumeration e = oids.elements();
		while (e.hasMoreElements()) {
			String next = (String) e.nextElement();
			res.append(" - oid : "+next);
		}
		return res.toString();
	}
}
