package org.sysavex.partnership.data;

/**
 * The <code>Web</code> class represents a Web address of a given category
 */
public class Web extends PersistentObject {

	private String address = "";

	private int category = 0;

	private String name = "";

	public Web() {
		super();
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		if (address == null) return;
		this.address = address;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (name == null) return;
		this.name = name;
	}

 	/**
 	 * Output object properties to a string buffer
 	 * @param buffer String buffer to output object info to
 	 * @param tab Formatting string containing the number of tabs at the beginning of each line
 	 */
 	public void append (StringBuffer buffer, String tab) {
		buffer.append(tab+"- WEB"+" address="+address+" category="+category+" name="+name+"\n");
		super.append(buffer, tab+"    ");
	}

	public boolean equals (Object obj) {

		if (!super.equals(obj)) { return false; }

		Web other = (Web)obj;
		if (!address.equals(other.address)) { return false; }
		if (category != other.category) { return false; }
		if (!name.equals(other.name)) { return false; }
		return true;
	}

 	/**
 	 * Assigns all properties from the input object (<code>source</code>) to this object 
 	 * @param source The object from which properties are copied to this object
 	 */
 	public void clone (Web source) {

 		super.clone(source);

		this.address = source.address;
		this.category = source.category;
		this.name = source.name;
	}
}
