package org.sysavex.sdp.naming;

import java.io.UnsupportedEncodingException;

import org.sysavex.exceptions.MalformedIbiurlException;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * The Class IBIURL.
 */
public class IBIURL {

    /** The LOG */
    static private final IbiLoggerInterface LOG = Log.getLog(IBIURL.class.getName());
    
    /** The appid. */
    private String appid;

    /** The path. */
    private String path;

    /** The protocol. */
    private String protocol;

    /** The service. */
    private String service;

    /** The termid. */
    private String termid;

    /** The userid. */
    private String userid;

    /** the malformed mesage */
    private static final String MSG_MALFORMED_IBIURL = "malformed IBIURL ";

    /** the MSG_COLON */
    private static final String MSG_COLON = " : ";

    /**
     * Instantiates a new iBIURL.
     * 
     * @param IBIURL
     *            the iBIURL
     * 
     * @throws MalformedIbiurlException
     *             raised whenever IBIURL is malformed
     */
    public IBIURL(String IBIURL) throws MalformedIbiurlException {
	// Fields start as "" so the error message below never prints null and shows whatever
	// fromString had parsed before it failed.
	this.appid = "";
	this.path = "";
	this.protocol = "";
	this.service = "";
	this.termid = "";
	this.userid = "";

	if (!this.fromString(IBIURL)) {
	    if (Log.DEBUG_MODE) LOG.error(new StringBuffer(MSG_MALFORMED_IBIURL).append(this.protocol).append(MSG_COLON).append(this.termid).append(MSG_COLON).append(
		    this.userid).append(MSG_COLON).append(this.appid).append(MSG_COLON).append(this.service).append(MSG_COLON).append(this.path).toString());
	    throw new MalformedIbiurlException();
	}
	if (!this.isValidIbiurl()) {
	    if (Log.DEBUG_MODE) LOG.error(new StringBuffer(MSG_MALFORMED_IBIURL).append(this.protocol).append(MSG_COLON).append(this.termid).append(MSG_COLON).append(
		    this.userid).append(MSG_COLON).append(this.appid).append(MSG_COLON).append(this.service).append(MSG_COLON).append(this.path).toString());
	    throw new MalformedIbiurlException();
	}
    }

    /**
     * Instantiates a new iBIURL.
     * 
     * @param protocol
     *            the protocol
     * @param userid
     *            the userid
     * @param termid
     *            the termid
     * @param appid
     *            the appid
     * @param service
     *            the service
     * @param path
     *            the path
     * 
     * @throws MalformedIbiurlException
     *             raised whenever IBIURL is malformed
     */
    public IBIURL(String protocol, String userid, String termid, String appid, String service, String path) throws MalformedIbiurlException {
	this.appid = "";
	this.path = "";
	this.protocol = "";
	this.service = "";
	this.termid = "";
	this.userid = "";

	if (!this.fromValues(protocol, userid, termid, appid, service, path)) {
	    if (Log.DEBUG_MODE) LOG.error(new StringBuffer(MSG_MALFORMED_IBIURL).append(this.protocol).append(MSG_COLON).append(this.termid).append(MSG_COLON).append(
		    this.userid).append(MSG_COLON).append(this.appid).append(MSG_COLON).append(this.service).append(MSG_COLON).append(this.path).toString());
	    throw new MalformedIbiurlException();
	}
	if (!this.isValidIbiurl()) {
	    if (Log.DEBUG_MODE) LOG.error(new StringBuffer(MSG_MALFORMED_IBIURL).append(this.protocol).append(MSG_COLON).append(this.termid).append(MSG_COLON).append(
		    this.userid).append(MSG_COLON).append(this.appid).append(MSG_COLON).append(this.service).append(MSG_COLON).append(this.path).toString());
	    throw new MalformedIbiurlException();
	}
    }

    /**
     * From iBIURL string.
     * 
     * @param str
     *            - the IBIURL
     * 
     * @return true if the IBIURL is allowed format, false otherwise
     */
    public boolean fromString(String str) {
	try {
	    int idx1 = str.indexOf("://");
	    if (idx1 == -1) {
		return false;
	    }

	    this.protocol = str.substring(0, idx1);
	    idx1 += 3;
	    // Only lowercase "ibiurl" passes here, while isValidIbiurl alone accepts any case.
	    if (!this.protocol.equals("ibiurl")) {
		return false;
	    }

	    int idx2 = str.indexOf(':', idx1);
	    if (idx2 == -1) {
		return false;
	    }

	    this.termid = str.substring(idx1, idx2);
	    idx2++;
	    int idx3 = str.indexOf('/', idx2);
	    if (idx3 == -1) {
		return false;
	    }

	    this.userid = str.substring(idx2, idx3);
	    idx3++;
	    int idx4 = str.indexOf('/', idx3);
	    if (idx4 == -1) {
		return false;
	    }

	    this.appid = str.substring(idx3, idx4);
	    idx4++;
	    int idx5 = str.indexOf('/', idx4);
	    if (idx5 == -1) {
		return false;
	    }

	    this.service = str.substring(idx4, idx5);
	    idx5++;
	    this.path = str.substring(idx5);
	    if (!this.isValidIbiurl()) {
		return false;
	    }

	} catch (StringIndexOutOfBoundsException e) {
	    return false;
	}
	return true;
    }

    /**
     * From values.
     * 
     * @param protocol
     *            the protocol
     * @param userid
     *            the userid
     * @param termid
     *            the termid
     * @param appid
     *            the appid
     * @param service
     *            the service
     * @param path
     *            the path
     * 
     * @return true if the IBIURL is allowed format, false otherwise
     */
    public boolean fromValues(String protocol, String userid, String termid, String appid, String service, String path) {
	// Unlike fromString, fields are only assigned once every value has passed. On false the object
	// keeps its previous values.
	if (!this.checkValueNotEmpty(protocol)) {
	    return false;
	}

	if (!this.checkValueNotEmpty(userid)) {
	    return false;
	}

	if (!this.checkValueNotEmpty(termid)) {
	    return false;
	}

	if (!this.checkValueNotEmpty(appid)) {
	    return false;
	}

	if (!this.checkValueNotEmpty(service)) {
	    return false;
	}

	if (!this.checkValueExtra(path)) {
	    return false;
	}

	this.protocol = protocol;
	this.userid = userid;
	this.termid = termid;
	this.appid = appid;
	this.service = service;
	this.path = path;
	return true;
    }

    /**
     * Gets the appid.
     * 
     * @return the appid
     */
    public String getAppid() {
	return this.appid;
    }

    /**
     * Gets the path.
     * 
     * @return the path
     */
    public String getPath() {
	return this.path;
    }

    /**
     * Gets the protocol.
     * 
     * @return the protocol
     */
    public String getProtocol() {
	return this.protocol;
    }

    /**
     * Gets the service.
     * 
     * @return the service
     */
    public String getService() {
	return this.service;
    }

    /**
     * Gets the termid.
     * 
     * @return the termid
     */
    public String getTermid() {
	return this.termid;
    }

    /**
     * Gets the userid.
     * 
     * @return the userid
     */
    public String getUserid() {
	return this.userid;
    }

    /**
     * Sets the appid.
     * 
     * @param appid
     *            the new appid
     */
    public void setAppid(String appid) {
	this.appid = appid;
    }

    /**
     * Sets the path.
     * 
     * @param path
     *            the new path
     */
    public void setPath(String path) {
	this.path = path;
    }

    /**
     * Sets the protocol.
     * 
     * @param protocol
     *            the new protocol
     */
    public void setProtocol(String protocol) {
	this.protocol = protocol;
    }

    /**
     * Sets the service.
     * 
     * @param service
     *            the new service
     */
    public void setService(String service) {
	this.service = service;
    }

    /**
     * Sets the termid.
     * 
     * @param termid
     *            the new termid
     */
    public void setTermid(String termid) {
	this.termid = termid;
    }

    /**
     * Sets the userid.
     * 
     * @param userid
     *            the new userid
     */
    public void setUserid(String userid) {
	this.userid = userid;
    }

    /**
     * To string.
     * 
     * @return the IBIURL as a string
     */
    public String toString() {
	// String.valueOf keeps a null protocol from throwing. The setters skip validation, so the
	// result may not parse back through fromString.
	return new StringBuffer(String.valueOf(this.protocol)).append("://").append(this.termid).append(":").append(this.userid).append("/").append(this.appid).append("/").append(
		this.service).append("/").append(this.path).toString();

    }

    /**
     * Check value not empty.
     * 
     * @param str
     *            the str
     * 
     * @return true if the str is allowed format, false otherwise
     */
    private boolean checkValueNotEmpty(String str) {
	// Bytes are checked after UTF-8 encoding. Any non-ASCII character becomes bytes with the high
	// bit set, which are negative as Java bytes and fail every range test, so it is rejected.
	if (str == null || str.equals("")) {
	    return false;
	}

	byte[] bytes;
	try {
	    bytes = str.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
	    return false;
	}

	// allowed: a-z, 0-9, A-Z, '-', '_', '@', '.', '*'
	for (byte b : bytes) {
	    if (b < 'a' || b > 'z') {
		if (b < '0' || b > '9') {
		    if (b < 'A' || b > 'Z') {
			if (b != '-' && b != '_' && b != '@' && b != '.' && b != '*') {
			    return false;
			}
		    }
		}
	    }
	}
	return true;
    }

    /**
     * Check valid username.
     * 
     * @param str
     *            the str
     * 
     * @return true if the str is allowed format, false otherwise
     */
    private boolean checkValidUsername(String str) {
	// Same rule as checkValueNotEmpty, except that '@' and '*' are not allowed.
	if (str == null || str.equals("")) {
	    return false;
	}

	byte[] bytes;
	try {
	    bytes = str.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
	    return false;
	}

	for (byte b : bytes) {
	    if (b < 'a' || b > 'z') {
		if (b < '0' || b > '9') {
		    if (b < 'A' || b > 'Z') {
			if (b != '-' && b != '_' && b != '.') {
			    return false;
			}
		    }
		}
	    }
	}
	return true;
    }

    /**
     * Check valid domainname.
     * 
     * @param str
     *            the str
     * 
     * @return true if the str is allowed domain name, false otherwise
     */
    private boolean checkValidDomainname(String str) {
	// Allows the same characters as checkValidUsername, so a second '@' in the domain part is
	// rejected.
	if (str == null || str.equals("")) {
	    return false;
	}

	byte[] bytes;
	try {
	    bytes = str.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
	    return false;
	}

	for (byte b : bytes) {
	    // rejects '/', '\', '[' and ']'
	    if (b == '/' || b == '\\' || b == '[' || b == ']') {
		return false;
	    }
	    if (b < 'a' || b > 'z') {
		if (b < '0' || b > '9') {
		    if (b < 'A' || b > 'Z') {
			if (b != '-' && b != '_' && b != '.') {
			    return false;
			}
		    }
		}
	    }
	}
	return true;
    }

    /**
     * Check value extra.
     * 
     * @param str
     *            the str
     * 
     * @return true if the str is allowed extra format, false otherwise
     */
    private boolean checkValueExtra(String str) {
	// Only null is rejected. An empty string passes, and '/', '=' and '+' are allowed in addition
	// to the checkValueNotEmpty set.
	if (str == null) {
	    return false;
	}

	byte[] bytes;
	try {
	    bytes = str.getBytes("UTF-8");
	} catch (UnsupportedEncodingException e) {
	    return false;
	}

	for (byte b : bytes) {
	    if (b < 'a' || b > 'z') {
		if (b < '0' || b > '9') {
		    if (b < 'A' || b > 'Z') {
			if (b != '-' && b != '_' && b != '@' && b != '.' && b != '*' && b != '/' && b != '=' && b != '+') {
			    return false;
			}
		    }
		}
	    }
	}
	return true;
    }

    /**
     * Checks if is valid IBIURL.
     * 
     * @return true, if is valid IBIURL
     */
    public boolean isValidIbiurl() {
	// The userid must pass both the general character check and checkEmail.
	if (!this.protocol.equalsIgnoreCase("ibiurl")) {
	    return false;
	}

	if (!this.checkValueNotEmpty(this.userid)) {
	    return false;
	}

	if (!this.checkValueNotEmpty(this.termid)) {
	    return false;
	}

	if (!this.checkValueNotEmpty(this.appid)) {
	    return false;
	}

	if (!this.checkValueNotEmpty(this.service)) {
	    return false;
	}

	if (!this.checkValueExtra(this.path)) {
	    return false;
	}

	if (!this.checkEmail(this.userid)) {
	    return false;
	}
	return true;
    }

    /**
     * Check email.
     * 
     * @param emailaddr
     *            the emailaddr
     * 
     * @return true, if is email OK
     */
    private boolean checkEmail(String emailaddr) {
	// The single character "*" is accepted as a userid without the address form.
	if (emailaddr.equals("*")) {
	    return true;
	}

	int idx1 = emailaddr.indexOf('@');
	if (idx1 == -1) {
	    return false;
	}

	String username = emailaddr.substring(0, idx1);
	idx1++;
	String domainname = emailaddr.substring(idx1);
	if (!this.checkValidDomainname(domainname)) {
	    return false;
	}

	if (!this.checkValidUsername(username)) {
	    return false;
	}

	return true;
    }

    /**
     * checks if two IBIURL are equivalent
     * 
     * @param ibi =IBIURL to compare with
     * @return true if the two IBIURL are equals
     */
    public boolean equals(IBIURL ibi) {
	// Case-insensitive and ignores the protocol. This differs from equals(Object), which compares
	// toString exactly. The overload is picked by the static type, so a reference typed Object
	// uses the case-sensitive one.
	if(ibi==null) return false;
	if(this.userid.equalsIgnoreCase(ibi.getUserid()) &&
		this.termid.equalsIgnoreCase(ibi.getTermid()) &&
		this.appid.equalsIgnoreCase(ibi.getAppid()) &&
		this.service.equalsIgnoreCase(ibi.getService()) &&
		this.path.equalsIgnoreCase(ibi.getPath()))
	    return true;
	else 
	    return false;
    }

    public int hashCode(){
	return this.toString().hashCode();
    }

    /**
     * Any object whose toString matches is equal, including a plain String. hashCode also uses
     * toString, so it agrees with this method.
     */
    public boolean equals(Object obj) {
	if(obj==null) return false;
	return (this.toString().equals(obj.toString()));
    }

}
