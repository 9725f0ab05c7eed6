package org.sysavex.partnership.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>PersistentObject</code> class serves as the basis for persistent data objects 
 */
public class PersistentObject extends BasicPersistentObject{

	protected Vector params = new Vector();
	
 	/**
 	 * Output object properties to a string buffer
 	 * @param buffer String buffer to output object info to
 	 * @param tab Formatting string containing the number of tabs at the beginning of each line
 	 */
 	protected void append (StringBuffer buffer, String tab) {
 		// Each Param is printed two spaces deeper than the tab passed in; subclasses already add
 		// their own extra indent.
 		if (params != null) {
			for (int x=0; x<params.size(); x++) {
				Param tmppar = (Param)params.elementAt(x);
				tmppar.append(buffer, tab+"  ");
			}
		}
 	}

	/**
 	 * Constructor that initializes a default (empty) Persistent Object
 	 * 
 	 */
 	protected PersistentObject() {
 		super();
 	}
	
 	/**
	 * @return Returns the list of params of this object.
	 */
	public Vector getParams() {
		return params;
	}
	/**
	 * @param params The list of params of this object to set
	 */
	public void setParams(Vector params) {
		if (params == null) return;
		this.params = params;
	}
	
	public boolean equals (Object obj) {

		if (!super.equals(obj)) { return false; }

		PersistentObject other = (PersistentObject)obj;
		// Params are compared pairwise in order, so the same params in another order make two
		// objects unequal.
		if (params.size() != other.params.size()) { return false; }
		
		for (int x=0; x<params.size(); x++) {
			if (!((Param)params.elementAt(x)).equals(((Param)other.params.elementAt(x)))) {
				return false;
			}
		}
		return true;
	}
	
 	/**
 	 * Assigns all properties from the input object (<code>source</code>) to this object 
 	 * @param source The object from which properties are copied to this object
 	 */	
 
 	public void clone (PersistentObject source) {
 
 		super.clone(source);
 
 		// The params Vector is refilled in place. Each Param is copied into a new instance, so the
 		// copy shares no Param with the source.
 		params.removeAllElements();
		
		Enumeration e = source.params.elements();
		while (e.hasMoreElements()) {
			Param tmpItem = (Param)e.nextElement();
			Param newItem = new Param("");
			newItem.clone(tmpItem);
			params.addElement(newItem);
		}
	}
	
	/**
	 * This is a linear search that returns the first Param whose name equals the argument, or null
	 * if none matches. A later Param with the same name is never returned.
	 */
	public Param getParam(String name){
		for (int x=0; x<this.params.size(); x++) {
			Param param = (Param)this.params.elementAt(x);
			if(param.getParamName().equals(name)){
				return param;
			}
		}
		return null;
	}
}
