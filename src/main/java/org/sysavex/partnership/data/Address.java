package org.sysavex.partnership.data;

/**
 * The <code>Address</code> class represents a postal address
 */
public class Address extends PersistentObject {

	private String street = "";

	private String city = "";

	private String state = "";

	private String country = "";

	private String zipcode = "";

	public Address() {
		super();
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		if (street == null) return;
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		if (city == null) return;
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		if (state == null) return;
		this.state = state;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		if (country == null) return;
		this.country = country;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		if (zipcode == null) return;
		this.zipcode = zipcode;
	}

 	/**
 	 * Output object properties to a string buffer
 	 * @param buffer String buffer to output object info to
 	 * @param tab Formatting string containing the number of tabs at the beginning of each line
 	 */
 	public void append (StringBuffer buffer, String tab) {
		buffer.append(tab+"- ADDRESS"+" street="+street+" city="+city+" state="+state+" country="+country+" zipcode="+zipcode+"\n");
		super.append(buffer, tab+"    ");
	}

	public boolean equals (Object obj) {

		if (!super.equals(obj)) { return false; }

		Address other = (Address)obj;
		if (!street.equals(other.street)) { return false; }
		if (!city.equals(other.city)) { return false; }
		if (!state.equals(other.state)) { return false; }
		if (!country.equals(other.country)) { return false; }
		if (!zipcode.equals(other.zipcode)) { return false; }
		return true;
	}

 	/**
 	 * Assigns all properties from the input object (<code>source</code>) to this object 
 	 * @param source The object from which properties are copied to this object
 	 */
 	public void clone (Address source) {

 		super.clone(source);

		this.street = source.street;
		this.city = source.city;
		this.state = source.state;
		this.country = source.country;
		this.zipcode = source.zipcode;
	}
}
