/*
 * Holds a contact's postal address as five strings, each starting empty; the setters store
 * whatever they are given, null included.
 */
package org.sysavex.platform.addressbook.data;

/**
 * A postal address of a contact
 */
public class IbiContactAddress {

	private String street = "";
	private String city = "";
	private String state = "";
	private String country = "";
	private String zipcode = "";

	public String getStreet() {
		return street;
	}

	/**
	 * A null passed to any setter is kept, so a getter can return null once set.
	 */
	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}
}
