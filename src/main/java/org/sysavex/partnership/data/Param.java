package org.sysavex.partnership.data;

/**
 * The <code>Param</code> class represents a named and typed value attached to a persistent object
 */
public class Param extends BasicPersistentObject {

	private String paramName = "";

	private int paramType = 0;

	private int intValue = 0;

	private String stringValue = "";

	private boolean boolValue = false;

	private byte[] byteArrayValue = new byte[0];

	public Param() {
		super();
	}

	/**
	 * Creates a param with the given unique identifier
	 * @param oid the param identifier
	 */
	public Param(String oid) {
		super();
		setOid(oid);
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		// A null name is ignored and the previous value is kept.
		if (paramName == null) return;
		this.paramName = paramName;
	}

	public int getParamType() {
		return paramType;
	}

	public void setParamType(int paramType) {
		this.paramType = paramType;
	}

	public int getIntValue() {
		return intValue;
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		if (stringValue == null) return;
		this.stringValue = stringValue;
	}

	public boolean isBoolValue() {
		return boolValue;
	}

	public void setBoolValue(boolean boolValue) {
		this.boolValue = boolValue;
	}

	public byte[] getByteArrayValue() {
		return byteArrayValue;
	}

	public void setByteArrayValue(byte[] byteArrayValue) {
		if (byteArrayValue == null) return;
		// The caller's array is kept without copying, so its later changes show through this
		// param.
		this.byteArrayValue = byteArrayValue;
	}

 	/**
 	 * Output object properties to a string buffer
 	 * @param buffer String buffer to output object info to
 	 * @param tab Formatting string containing the number of tabs at the beginning of each line
 	 */
 	public void append (StringBuffer buffer, String tab) {
		buffer.append(tab+"- PARAM"+" paramname="+paramName+" paramtype="+paramType+" intvalue="+intValue+" stringvalue="+stringValue+" boolvalue="+boolValue+" bytearrayvalue="+java.util.Arrays.toString(byteArrayValue)+"\n");
	}

	public boolean equals (Object obj) {

		if (!super.equals(obj)) { return false; }

		Param other = (Param)obj;
		// These fields are never null, since the defaults are set and the setters ignore null, so
		// these calls cannot throw.
		if (!paramName.equals(other.paramName)) { return false; }
		if (paramType != other.paramType) { return false; }
		if (intValue != other.intValue) { return false; }
		if (!stringValue.equals(other.stringValue)) { return false; }
		if (boolValue != other.boolValue) { return false; }
		// Arrays.equals compares contents, so distinct arrays holding the same bytes count as
		// equal.
		if (!java.util.Arrays.equals(byteArrayValue, other.byteArrayValue)) { return false; }
		return true;
	}

 	/**
 	 * Assigns all properties from the input object (<code>source</code>) to this object 
 	 * @param source The object from which properties are copied to this object
 	 */
 	public void clone (Param source) {

 		super.clone(source);

		this.paramName = source.paramName;
		this.paramType = source.paramType;
		this.intValue = source.intValue;
		this.stringValue = source.stringValue;
		this.boolValue = source.boolValue;
		// The byte array is copied so later changes to either param's array do not reach the
		// other; strings are immutable and can be shared.
		this.byteArrayValue = source.byteArrayValue.clone();
	}
}
