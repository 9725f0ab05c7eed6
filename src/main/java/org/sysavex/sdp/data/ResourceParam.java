/*
 * Holds one named string value of a resource description; both start empty, and the setters store
 * any value.
 */
package org.sysavex.sdp.data;

/**
 * A named value describing a resource
 */
public class ResourceParam {

	private String name = "";

	private String value = "";

	public ResourceParam() {
	}

	/**
	 * ResourceDescription calls equals on each stored name, so a null name makes its lookups
	 * throw.
	 */
	public ResourceParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
