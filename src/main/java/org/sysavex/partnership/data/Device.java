package org.sysavex.partnership.data;

/**
 * The <code>Device</code> class represents characteristics associated 
 * to a calling device used by the user.
 */
public class Device extends PersistentObject{
	
	//Constants
	public static final int DEV_TYPE_UNDEFINED = 0;
	/**
	 * The device types are consecutive codes, and setDevType stores any int without checking it
	 * against this range.
	 */
	public static final int DEV_TYPE_OTHER = 1;
	public static final int DEV_TYPE_DESKTOP = 2;
	public static final int DEV_TYPE_LAPTOP = 3;
	public static final int DEV_TYPE_PHONE = 4;
	public static final int DEV_TYPE_PDA = 5;
	public static final int DEV_TYPE_SERVER = 6;
	public static final int DEV_TYPE_TABLET = 7;
	public static final int DEV_TYPE_SMARTPHONE = 8;
	
	/**
	 * Each connectivity value is a distinct single bit, so a combination such as CONNECT_WIRED |
	 * CONNECT_WIFI = 5 cannot be mistaken for any single value.
	 */
	public static final int CONNECT_UNDEFINED = 0;
	public static final int CONNECT_WIRED = 1;
	public static final int CONNECT_CELL = 2;
	public static final int CONNECT_WIFI = 4;
	public static final int CONNECT_BT = 8;
	
	//Properties
	/**
	 * User given name for this device
	 */
	private String userProvidedName = "";
 	
	/**
	 * Device maker name
	 */
 	private String manufacturer = "";
 	
	/**
	 * Device's model
	 */
	private String model = "";
		
	/**
	 * Type of device
	 */
	private int devType = 0;
	
	/**
	 * Connectivity capabilities of the device
	 */
	private int devConnectivity = 0;

	public void append (StringBuffer buffer, String tab) {

		// Only type, name and maker are printed; model and connectivity never appear in this
		// output.
		buffer.append(tab+"- DEV type="+this.devType+" name="+this.userProvidedName+" maker="+this.manufacturer+"\n");
		
		super.append(buffer, tab+"    ");

	}
	
	/**
	 * @return Returns the User given name for this device.
	 */
	public String getUserProvidedName() {
		return userProvidedName;
	}
	/**
	 * @param userProvidedName The User given name for this device to set.
	 */
	public void setUserProvidedName(String userProvidedName) {
		if (userProvidedName == null) return;
		this.userProvidedName = userProvidedName;
	}
	/**
	 * @return Returns the Device maker name.
	 */
	public String getManufacturer() {
		return manufacturer;
	}
	/**
	 * @param manufacturer The Device maker name to set.
	 */
	public void setManufacturer(String manufacturer) {
		if (manufacturer == null) return;
		this.manufacturer = manufacturer;
	}
	/**
	 * @return Returns the Device's model.
	 */
	public String getModel() {
		return model;
	}
	/**
	 * @param model The Device's model to set.
	 */
	public void setModel(String model) {
		if (model == null) return;
		this.model = model;
	}
	/**
	 * @return Returns the Type of device.
	 */
	public int getDevType() {
		return devType;
	}
	/**
	 * @param devType The Type of device to set.
	 */
	public void setDevType(int devType) {
		this.devType = devType;
	}
	/**
	 * @return Returns the Connectivity capabilities of the device.
	 */
	public int getDevConnectivity() {
		return devConnectivity;
	}
	/**
	 * @param devConnectivity The Connectivity capabilities of the device to set.
	 */
	public void setDevConnectivity(int devConnectivity) {
		this.devConnectivity = devConnectivity;
	}
	
	public boolean equals (Object obj) {
		
		if (this == obj) { return true; }

		if (!super.equals(obj)) { return false; }

		if (getClass() != obj.getClass()) { return false; }

		Device other = (Device)obj;
		// Primitive fields are compared first because they are cheapest. The null branches for
		// strings matter only if a field was set to null outside the guarded setters.
		if (this.devConnectivity != other.devConnectivity) { return false; }

		if (this.devType != other.devType) { return false; }

		if (this.manufacturer == null) {
			if (other.manufacturer != null) { return false; }
		} else if (!manufacturer.equals(other.manufacturer)) { return false; }

		if (this.model == null) {
			if (other.model != null) { return false; }
		} else if (!model.equals(other.model)) { return false; }

		if (this.userProvidedName == null) {
			if (other.userProvidedName != null) { return false; }
		} else if (!userProvidedName.equals(other.userProvidedName)) { return false; }

		return true;
	}
	
 	/**
 	 * All fields are Strings or ints, and Strings are immutable, so plain assignment already gives
 	 * an independent copy; params are copied by super.clone.
 	 */
 	public void clone (Device source) {
 
 		super.clone(source);
 
 		this.userProvidedName = source.userProvidedName;
		this.manufacturer = source.manufacturer;
		this.model = source.model;
		this.devType = source.devType;
		this.devConnectivity = source.devConnectivity;

	}

}
