package org.sysavex.partnership.data;

/**
 * The <code>BasicPersistentObject</code> class holds the unique identifier and
 * the version of every persistent data object
 */
public class BasicPersistentObject {

	/**
	 * Object unique identifier
	 */
	protected String oid = "";

	/**
	 * Object version
	 */
	protected String version = "";

	/**
	 * Constructor that initializes a default (empty) object
	 */
	public BasicPersistentObject() {
	}

	/**
	 * @return Returns the object unique identifier
	 */
	public String getOid() {
		return oid;
	}

	/**
	 * @param oid Sets the object unique identifier
	 */
	public void setOid(String oid) {
		if (oid == null) return;
		this.oid = oid;
	}

	/**
	 * @return Returns the object version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version Sets the object version
	 */
	public void setVersion(String version) {
		if (version == null) return;
		this.version = version;
	}

	public boolean equals (Object obj) {

		if (obj == null) { return false; }

		if (getClass() != obj.getClass()) { return false; }

		BasicPersistentObject other = (BasicPersistentObject)obj;
		return oid.equals(other.oid) && version.equals(other.version);
	}

 	/**
 	 * Assigns all properties from the input object (<code>source</code>) to this object 
 	 * @param source The object from which properties are copied to this object
 	 */	
	public void clone (BasicPersistentObject source) {
		this.oid = source.oid;
		this.version = source.version;
	}
}
