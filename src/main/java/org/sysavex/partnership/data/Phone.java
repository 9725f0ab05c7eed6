package org.sysavex.partnership.data;

/**
 * The <code>Phone</code> class represents a phone number of a given category
 */
public class Phone extends PersistentObject {

	private String number = "";

	private int category = 0;

	private String name = "";

	public Phone() {
		super();
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		if (number == null) return;
		this.number = number;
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
		buffer.append(tab+"- PHONE"+" number="+number+" category="+category+" name="+name+"\n");
		super.append(buffer, tab+"    ");
	}

	public boolean equals (Object obj) {

		if (!super.equals(obj)) { return false; }

		Phone other = (Phone)obj;
		if (!number.equals(other.number)) { return false; }
		if (category != other.category) { return false; }
		if (!name.equals(other.name)) { return false; }
		return true;
	}

 	/**
 	 * Assigns all properties from the input object (<code>source</code>) to this object 
 	 * @param source The object from which properties are copied to this object
 	 */
 	public void clone (Phone source) {

 		super.clone(source);

		this.number = source.number;
		this.category = source.category;
		this.name = source.name;
	}
}
