/*
 * Converts the partnership data objects (addresses, web entries, phones, devices, companies, user
 * profiles, group containers, item and group memberships, group items) and a ConfigInfo to XML
 * text and back. Writing is done by create...XMLString methods that append elements to one shared
 * StringBuffer and nest child objects by calling each other. Text goes through escapeXml and byte
 * arrays are Base64-encoded. Reading goes the other way: each public load...FromXMLString wraps
 * the string in a KXmlParser positioned on the root start tag and passes it to a private loader.
 * That loader walks the children with nextTag and nextText, calls the loaders of nested elements,
 * and returns null when the XML does not fit. Each loader starts on its own start tag and finishes
 * on its matching end tag, which is what lets the loaders nest.
 */
package org.sysavex.partnership.data;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.utils.Base64;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.StringUtils;

/**
 * Holds only static methods. The private constructor prevents instances, and final prevents
 * subclassing.
 */
public final class XMLUtils {

	/**
	 * Logger named after this class. It is assigned once, by the static initializer at the end of
	 * the class.
	 */
	private static final IbiLoggerInterface LOG;

	private XMLUtils() {}
	
	/**
	 * Picks the writer from the runtime type through an instanceof chain and returns the XML in a
	 * new buffer. The first test that matches wins, so a type that passes more than one test is
	 * written by the earlier writer. A null argument, or a type not in the chain, fails every test
	 * and yields an empty buffer. Example: a Phone gives a buffer that begins with <Phone> and
	 * ends with </Phone>.
	 */
	public static StringBuffer toXMLString(PersistentObject pobj) {
		StringBuffer result = new StringBuffer();
		if (pobj instanceof Address) createAddressXMLString((Address) pobj, result);
		else if (pobj instanceof Web) createWebXMLString((Web) pobj, result);
		else if (pobj instanceof Phone) createPhoneXMLString((Phone) pobj, result);
		else if (pobj instanceof Device) createDeviceXMLString((Device) pobj, result);
		else if (pobj instanceof Company) createCompanyXMLString((Company) pobj, result);
		else if (pobj instanceof UserProfile) createUserProfileXMLString((UserProfile) pobj, result);
		else if (pobj instanceof GroupContainer) createGroupContainerXMLString((GroupContainer) pobj, result);
		else if (pobj instanceof ItemMembership) createItemMembershipXMLString((ItemMembership) pobj, result);
		else if (pobj instanceof GroupItem) createGroupItemXMLString((GroupItem) pobj, result);
		else if (pobj instanceof GroupMembership) createGroupMembershipXMLString((GroupMembership) pobj, result);
		
		return result;
	}
	/**
	 * Separate overload for ConfigInfo, which is not dispatched through the chain above. A null
	 * configObj yields an empty buffer because the writer returns before appending anything.
	 */
	public static StringBuffer toXMLString(ConfigInfo configObj) {
		StringBuffer result = new StringBuffer();
		createConfigInfoXMLString(configObj, result);
		return result;
	}
	
	/**
	 * Reads one Company element. The parser must be on its start tag; otherwise require throws and
	 * null is returned. The tests are separate ifs rather than else-if, but still at most one
	 * branch runs per start tag. That holds because nextText and the nested loaders leave the
	 * parser on an end tag, and that end tag's name matches none of the later tests.
	 */
	private static Company loadCompanyFromXML(KXmlParser parser) {
		boolean end;
		Company cmpObj = null;
		// Param children are gathered here and attached only after the closing Company tag has
		// been reached.
		Vector params = new Vector();
		try {
			// Throws XmlPullParserException, caught below, unless the current event is a Company
			// start tag. The null namespace argument means the namespace is not checked.
			parser.require(KXmlParser.START_TAG, null, TAG_COMPANY);
			end = false;
			cmpObj = new Company();
			// Each pass handles one start or end tag directly inside Company. Nested elements are
			// consumed whole by nextText or by a nested loader before the next pass.
			while (end == false) {
				// nextTag skips whitespace-only text and stops at the next start or end tag.
				// Non-whitespace text between tags throws XmlPullParserException, so stray text
				// inside the element makes the load return null.
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_OID)) {
						// nextText returns the element's text and leaves the parser on that
						// element's end tag, so the following nextTag moves past it.
						String str = parser.nextText();
						cmpObj.setOid(str);
					}
					if (parser.getName().equals(TAG_VERSION)) {
						String str = parser.nextText();
						cmpObj.setVersion(str);
					}
					if (parser.getName().equals(TAG_COMPANY_NAME)) {
						String str = parser.nextText();
						cmpObj.setName(str);
					}
					if (parser.getName().equals(TAG_ADDRESS)) {
						// The nested loader consumes the whole Address element and returns on its
						// end tag. A second Address element replaces the first.
						Address addrObj = loadAddressFromXML(parser);
						cmpObj.setAddress(addrObj);
					}
					if (parser.getName().equals(TAG_PHONE)) {
						Phone tempphone = loadPhoneFromXML(parser);
						// A Phone that fails to load is skipped instead of being added to the
						// company's phone list.
						if (tempphone != null) cmpObj.getPhones().addElement(tempphone);
					}
					if (parser.getName().equals(TAG_WEB)) {
						Web tempweb = loadWebFromXML(parser);
						// Web entries follow the same rule as phones: a failed load is skipped,
						// and each success is appended in document order.
						if (tempweb != null) cmpObj.getWebAddresses().addElement(tempweb);
					}
					if (parser.getName().equals(TAG_PARAMS)) {
						Param paramObj = loadParamFromXML(parser);
						if (paramObj != null) params.addElement(paramObj);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// Any other end tag means a child the loop did not consume, such as an
					// unrecognised empty element like <x/>, so the company is rejected. An
					// unrecognised element with text fails earlier, in nextTag.
					if (parser.getName().equals(TAG_COMPANY)) end = true;
					else return null; //error
				}
			}
			// Params are set only once the closing tag has been seen, in document order.
			cmpObj.setParams(params);
			return cmpObj;
		}
		catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;
	}
	/**
	 * Parses a whole document whose root element is Company. The string becomes UTF-8 bytes and
	 * the parser is told the same encoding, so non-ASCII text keeps its characters. stringToLoad
	 * must not be null, because getBytes is called on it directly.
	 */
	public static Company loadCompanyFromXMLString(String stringToLoad) {
		Company cmpObj = null;
		KXmlParser parser = new KXmlParser();
		InputStream is;
		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			// Moves from the document start to the root start tag, skipping leading whitespace.
			// The private loader requires the parser to be on that tag.
			parser.nextTag();

			// If the root is not Company, require inside the loader fails and null comes back
			// here.
			cmpObj = loadCompanyFromXML(parser);
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return cmpObj;
	}
	
	/**
	 * Reads one UserProfile element: scalar fields, plus any number of Company, Address, Phone,
	 * Web, Device and Param children in any order. Unlike the Company loader, the tests are
	 * chained with else-if, so at most one test runs per start tag. Nested loaders return on their
	 * own end tags, which keeps the loop in step with the document.
	 */
	private static UserProfile loadUserProfileFromXML(KXmlParser parser) {
		boolean end;
		UserProfile usrprfObj = null;
		// Params are collected locally and set on the profile only after the closing tag.
		Vector params = new Vector();
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_USER_PROFILE);
			end = false;
			usrprfObj = new UserProfile();
			String str;
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_OID)) {
						str = parser.nextText();
						usrprfObj.setOid(str);
					}
					else if (parser.getName().equals(TAG_VERSION)) {
						str = parser.nextText();
						usrprfObj.setVersion(str);
					}
					else if (parser.getName().equals(TAG_USER_PROFILE_SALUTATION)) {
						str = parser.nextText();
						usrprfObj.setSalutation(str);
					}
					else if (parser.getName().equals(TAG_USER_PROFILE_FIRSTNAME)) {
						str = parser.nextText();
						usrprfObj.setFirstName(str);
					}
					else if (parser.getName().equals(TAG_USER_PROFILE_LASTNAME)) {
						str = parser.nextText();
						usrprfObj.setLastName(str);
					}
					else if (parser.getName().equals(TAG_USER_PROFILE_GENDER_IS_MALE)) {
						str = parser.nextText();
						// Only "1" and "0" are understood, matching what the writer emits. Any
						// other text leaves the profile's gender as it was.
						if (str.equals("1")) usrprfObj.setGenderIsMale(true);
						else if (str.equals("0")) usrprfObj.setGenderIsMale(false);
					}
					else if (parser.getName().equals(TAG_USER_PROFILE_BIRTHDATE)) {
						str = parser.nextText();
						// Long.parseLong throws NumberFormatException on empty or non-numeric
						// text. Neither this loader nor the public string loader catches it, so it
						// reaches the caller. Example: "0", which the writer produces for a zero
						// birthdate, reads back as 0.
						long birthdate = Long.parseLong(str);
						usrprfObj.setBirthdate(birthdate);
					}
					else if (parser.getName().equals(TAG_COMPANY)) {
						// Companies are read with the same loader used for top-level Company
						// documents, including its rule that phones or web entries which fail to
						// load are skipped.
						Company tempcomp = loadCompanyFromXML(parser);
						usrprfObj.getUserCompanies().addElement(tempcomp);
					}
					else if (parser.getName().equals(TAG_ADDRESS)) {
						Address tempaddr = loadAddressFromXML(parser);
						// Each Address child is appended, so a profile may hold several addresses.
						// The Company loader, by contrast, keeps only one.
						usrprfObj.getAddresses().addElement(tempaddr);
					}
					else if (parser.getName().equals(TAG_PHONE)) {
						Phone temphone = loadPhoneFromXML(parser);
						usrprfObj.getPhones().addElement(temphone);
					}
					else if (parser.getName().equals(TAG_WEB)) {
						Web webObj = loadWebFromXML(parser);
						usrprfObj.getWebAddresses().addElement(webObj);
					}
					else if (parser.getName().equals(TAG_DEVICE)) {
						Device tempdev = loadDeviceFromXML(parser);
						// Devices are read with the same loader as top-level Device documents.
						// Their integer fields are parsed with Integer.parseInt.
						usrprfObj.getUserDevices().addElement(tempdev);
					}
					else if (parser.getName().equals(TAG_PARAMS)) {
						Param paramObj = loadParamFromXML(parser);
						if (paramObj != null) params.addElement(paramObj);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// A different end tag here means a child the loop did not consume, and the
					// whole profile is rejected with null.
					if (parser.getName().equals(TAG_USER_PROFILE)) end = true;
					else return null; //error
				}
			}
			usrprfObj.setParams(params);
			return usrprfObj;
		}
		catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;
	}
	/**
	 * Same wrapping as the Company string loader: UTF-8 bytes, the parser advanced to the root
	 * tag, then the private loader. It returns null on parse or read failure, or when the root is
	 * not UserProfile.
	 */
	public static UserProfile loadUserProfileFromXMLString(String stringToLoad) {
		UserProfile usrprfObj = null;
		KXmlParser parser = new KXmlParser();
		InputStream is;
		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			parser.nextTag();

			usrprfObj = loadUserProfileFromXML(parser);

			// Returning inside the try gives the loader's result. The return after the catches
			// gives null, because an exception stops the assignment above.
			return usrprfObj;
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return usrprfObj;
	}
	
	/**
	 * Parses a document whose root is a GroupItem and returns the whole item tree, or null if any
	 * node in it fails to load.
	 */
	public static GroupItem loadGroupItemFromXMLString(String stringToLoad) {
		GroupItem grpitmObj=null;
		KXmlParser parser = new KXmlParser();
		InputStream is;
		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			// Positions the parser on the root start tag before the recursive loader's require
			// check.
			parser.nextTag();

			grpitmObj=loadGroupItemFromXML(parser);
			
			return grpitmObj;
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return grpitmObj;
	}
	/**
	 * Reads a GroupItem and recurses into nested GroupItem elements, building a tree of child
	 * items. A child that fails to load rejects its parent, so one bad node anywhere makes the
	 * top-level call return null. Recursion depth follows the nesting depth of the XML.
	 */
	private static GroupItem loadGroupItemFromXML(KXmlParser parser) {
		boolean end;
		GroupItem grpitmObj = null;
		Vector params = new Vector();
		// Holds direct children only. Each child's own children are attached by its own recursive
		// call.
		Vector groupitems = new Vector();
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_GROUP_ITEM);
			end = false;
			grpitmObj = new GroupItem();
			String str;
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_OID)) {
						str = parser.nextText();
						grpitmObj.setOid(str);
					} else if (parser.getName().equals(TAG_VERSION)) {
						str = parser.nextText();
						grpitmObj.setVersion(str);
					} else if (parser.getName().equals(TAG_GROUP_ITEM_ITEMTITLE)) {
						str = parser.nextText();
						grpitmObj.setItemTitle(str);
					} else if (parser.getName().equals(TAG_GROUP_ITEM_ITEMNAME)) {
						str = parser.nextText();
						grpitmObj.setItemName(str);
					} else if (parser.getName().equals(TAG_GROUP_ITEM_ITEMDESCR)) {
						str = parser.nextText();
						grpitmObj.setItemDescr(str);
					} else if (parser.getName().equals(TAG_GROUP_ITEM_STARTDATE)) {
						str = parser.nextText();
						// Dates are decimal long strings as written by Long.toString; for example
						// "1500" parses to 1500L. Non-numeric text throws NumberFormatException,
						// which is not caught here.
						grpitmObj.setStartDate(Long.parseLong(str));
					} else if (parser.getName().equals(TAG_GROUP_ITEM_ENDDATE)) {
						str = parser.nextText();
						grpitmObj.setEndDate(Long.parseLong(str));
					} else if (parser.getName().equals(TAG_GROUP_ITEM)) {
						// The recursive call starts on the child's start tag and returns on its
						// end tag, so this loop resumes at the next sibling.
						GroupItem childItem = loadGroupItemFromXML(parser);
						if (childItem != null) groupitems.addElement(childItem);
						else return null; // error
					} else if (parser.getName().equals(TAG_PARAMS)) {
						Param paramObj = loadParamFromXML(parser);
						if (paramObj != null) params.addElement(paramObj);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// Because nested GroupItem elements are consumed by the recursive call, the
					// only GroupItem end tag that reaches this point is this element's own.
					if (parser.getName().equals(TAG_GROUP_ITEM)) end = true;
					else return null; // error
				}
			}
			grpitmObj.setParams(params);
			// Children are attached after the closing tag, in document order.
			grpitmObj.setChildItems(groupitems);
			return grpitmObj;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;
	}

	/**
	 * Parses a document whose root is an ItemMembership, returning null on any parse failure or a
	 * different root.
	 */
	public static ItemMembership loadItemMembershipFromXMLString(String stringToLoad) {
		ItemMembership itmObj = null;
		KXmlParser parser = new KXmlParser();
		InputStream is;
		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			parser.nextTag();

			itmObj = loadItemMembershipFromXML(parser);

			return itmObj;
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return itmObj;
	}
	/**
	 * Reads an ItemMembership: oid, version, creation date, group item id and params. The
	 * GroupMembership loader also calls it for each nested ItemMembership.
	 */
	private static ItemMembership loadItemMembershipFromXML(KXmlParser parser) {
		boolean end;
		ItemMembership itmObj = null;
		Vector params = new Vector();
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_ITEM_MEMBERSHIP);
			end = false;
			itmObj = new ItemMembership();
			String str;
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_OID)) {
						str = parser.nextText();
						itmObj.setOid(str);
					} else if (parser.getName().equals(TAG_VERSION)) {
						str = parser.nextText();
						itmObj.setVersion(str);
					} else if (parser.getName().equals(TAG_ITEM_MEMBERSHIP_CREATION_DATE)) {
						str = parser.nextText();
						// The creation date must be decimal text for Long.parseLong, for example
						// "0". Otherwise NumberFormatException escapes to the caller.
						long crdate = Long.parseLong(str);
						itmObj.setCreationDate(crdate);
					} else if (parser.getName().equals(TAG_ITEM_MEMBERSHIP_GROUPITEM_ID)) {
						str = parser.nextText();
						itmObj.setGroupItemId(str);
					}else if (parser.getName().equals(TAG_PARAMS)) {
						Param paramObj = loadParamFromXML(parser);
						if (paramObj != null) {
							params.addElement(paramObj);
						}
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// Any other end tag means an element left unconsumed, and null is returned.
					if (parser.getName().equals(TAG_ITEM_MEMBERSHIP)) end = true;
					else return null; // error
				}
			}
			itmObj.setParams(params);
			return itmObj;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;
	}

	/**
	 * Parses a document whose root is GroupMembership, including its nested ItemMembership
	 * registrations.
	 */
	public static GroupMembership loadGroupMembershipFromXMLString(String stringToLoad) {
		GroupMembership grpmbrshpObj=null;
		KXmlParser parser = new KXmlParser();
		InputStream is;
		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			parser.nextTag();

			grpmbrshpObj=loadGroupMembershipFromXML(parser);
			
			return grpmbrshpObj;
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return grpmbrshpObj;
	}
	/**
	 * Reads a GroupMembership: user and group ids, creation date, nested ItemMembership elements
	 * and params. The item memberships become its registrations. The tag creationDate also occurs
	 * inside each nested ItemMembership, but there it is consumed by that element's own loader, so
	 * this loop only sees its own.
	 */
	private static GroupMembership loadGroupMembershipFromXML(KXmlParser parser) {
		boolean end;
		GroupMembership grpmbrshpObj = null;
		Vector params = new Vector();
		Vector itemmemberships = new Vector();
		String str;
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_GROUP_MEMBERSHIP);
			end = false;
			grpmbrshpObj = new GroupMembership();
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_OID)) {
						str = parser.nextText();
						grpmbrshpObj.setOid(str);
					} else if (parser.getName().equals(TAG_VERSION)) {
						str = parser.nextText();
						grpmbrshpObj.setVersion(str);
					} else if (parser.getName().equals(TAG_GROUP_MEMBERSHIP_USERID)) {
						str = parser.nextText();
						grpmbrshpObj.setUserId(str);
					} else if (parser.getName().equals(TAG_GROUP_MEMBERSHIP_GROUPID)) {
						str = parser.nextText();
						grpmbrshpObj.setGroupId(str);
					} else if (parser.getName().equals(TAG_GROUP_MEMBERSHIP_CREATION_DATE)) {
						str = parser.nextText();
						grpmbrshpObj.setCreationDate(Long.parseLong(str));
					} else if (parser.getName().equals(TAG_ITEM_MEMBERSHIP)) {
						// Each ItemMembership child is consumed whole by the same loader used for
						// top-level ItemMembership documents.
						ItemMembership itmmbrshpObj = loadItemMembershipFromXML(parser);
						itemmemberships.addElement(itmmbrshpObj);
					} else if (parser.getName().equals(TAG_PARAMS)) {
						Param paramObj = loadParamFromXML(parser);
						if (paramObj != null) params.addElement(paramObj);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					if (parser.getName().equals(TAG_GROUP_MEMBERSHIP)) end = true;
					else return null;
				}
			}
			grpmbrshpObj.setParams(params);
			// setRegistrations receives the ItemMembership list in document order. The writer
			// emits getRegistrations under the same tag, so reading and writing stay symmetric.
			grpmbrshpObj.setRegistrations(itemmemberships);
			return grpmbrshpObj;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;
	}

	/**
	 * Parses a document whose root is GroupContainer, returning null on any parse failure or a
	 * different root.
	 */
	public static GroupContainer loadGroupContainerFromXMLString(String stringToLoad) {
		GroupContainer gpcObj=null;
		KXmlParser parser = new KXmlParser();
		InputStream is;
		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			parser.nextTag();

			gpcObj=loadGroupContainerFromXML(parser);
			
			return gpcObj;
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return gpcObj;
	}
	/**
	 * Reads a GroupContainer: oid, version, title, root item id and params. It has no nested
	 * object elements besides Param.
	 */
	private static GroupContainer loadGroupContainerFromXML(KXmlParser parser) {
		boolean end;
		GroupContainer gpcObj = null;
		Vector params = new Vector();
		String str;
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_GROUP_CONTAINER);
			end = false;
			gpcObj = new GroupContainer();
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_OID)) {
						str = parser.nextText();
						gpcObj.setOid(str);
					} else if (parser.getName().equals(TAG_VERSION)) {
						str = parser.nextText();
						gpcObj.setVersion(str);
					} else if (parser.getName().equals(TAG_GROUP_CONTAINER_TITLE)) {
						str = parser.nextText();
						gpcObj.setTitle(str);
					} else if (parser.getName().equals(TAG_GROUP_CONTAINER_ROOTITEMID)) {
						str = parser.nextText();
						// The rootItemId text goes to setRootItem. The writer reads the same value
						// back through getRootItemId.
						gpcObj.setRootItem(str);
					} else if (parser.getName().equals(TAG_PARAMS)) {
						Param paramObj = loadParamFromXML(parser);
						if (paramObj != null) params.addElement(paramObj);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// A foreign end tag, from an unrecognised child, rejects the container with
					// null.
					if (parser.getName().equals(TAG_GROUP_CONTAINER)) end = true;
					else return null;
				}
			}
			gpcObj.setParams(params);
			return gpcObj;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;
	}

	/**
	 * Reads a Device element. As in the Company loader, the separate ifs match at most once per
	 * start tag, because after nextText the parser sits on an end tag with the same name.
	 */
	private static Device loadDeviceFromXML(KXmlParser parser) {
		boolean end;
		Device devObj = null;
		Vector params = new Vector();
		String str;
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_DEVICE);
			end = false;
			devObj = new Device();
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_OID)) {
						str = parser.nextText();
						devObj.setOid(str);
					}
					if (parser.getName().equals(TAG_VERSION)) {
						str = parser.nextText();
						devObj.setVersion(str);
					}
					if (parser.getName().equals(TAG_DEVICE_PROVIDEDNAME)) {
						str = parser.nextText();
						devObj.setUserProvidedName(str);
					}
					if (parser.getName().equals(TAG_DEVICE_MANUFACTURER)) {
						str = parser.nextText();
						devObj.setManufacturer(str);
					}
					if (parser.getName().equals(TAG_DEVICE_MODEL)) {
						str = parser.nextText();
						devObj.setModel(str);
					}
					if (parser.getName().equals(TAG_DEVICE_DEVTYPE)) {
						str = parser.nextText();
						// devType and devConnectivity are decimal ints; Integer.parseInt throws
						// NumberFormatException on other text, and nothing here catches it.
						devObj.setDevType(Integer.parseInt(str));
					}
					if (parser.getName().equals(TAG_DEVICE_DEVCONNECTIVITY)) {
						str = parser.nextText();
						devObj.setDevConnectivity(Integer.parseInt(str));
					}
					if (parser.getName().equals(TAG_PARAMS)) {
						Param paramObj = loadParamFromXML(parser);
						if (paramObj != null) params.addElement(paramObj);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// Any other end tag rejects the device with null.
					if (parser.getName().equals(TAG_DEVICE)) end = true;
					else return null; // error
				}
			}
			devObj.setParams(params);
			return devObj;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;
	}
	/**
	 * Parses a document whose root is Device; null on parse or read failure.
	 */
	public static Device loadDeviceFromXMLString(String stringToLoad) {
		Device devObj = null;
		KXmlParser parser = new KXmlParser();
		InputStream is;

		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			parser.nextTag();

			devObj = loadDeviceFromXML(parser);

			return devObj;
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return devObj;
	}
	
	/**
	 * Reads a Phone element: oid, version, number, integer category, name and params, in any
	 * order.
	 */
	private static Phone loadPhoneFromXML(KXmlParser parser) {
		boolean end;
		Phone phoneObj = null;
		Vector params = new Vector();
		String str;
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_PHONE);
			end = false;
			phoneObj = new Phone();
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_OID)) {
						str = parser.nextText();
						phoneObj.setOid(str);
					}else if (parser.getName().equals(TAG_VERSION)) {
						str = parser.nextText();
						phoneObj.setVersion(str);
					}else if (parser.getName().equals(TAG_PHONE_NUMBER)) {
						str = parser.nextText();
						phoneObj.setNumber(str);
					}else if (parser.getName().equals(TAG_PHONE_CATEGORY)) {
						str = parser.nextText();
						// The category is always written by createPhoneXMLString, so a round trip
						// always sets it. It must be an int string such as "2".
						phoneObj.setCategory(Integer.parseInt(str));
					}else if (parser.getName().equals(TAG_PHONE_NAME)) {
						str = parser.nextText();
						phoneObj.setName(str);
					}
					else if (parser.getName().equals(TAG_PARAMS)) {
						Param paramObj = loadParamFromXML(parser);
						if (paramObj != null) {
							params.addElement(paramObj);
						}
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// Any other end tag rejects the phone with null. The Company loader then
					// leaves it out of its list.
					if (parser.getName().equals(TAG_PHONE)) end = true;
					else return null; // error
				}
			}
			phoneObj.setParams(params);
			return phoneObj;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;
	}
	/**
	 * Parses a document whose root is Phone; null on parse or read failure.
	 */
	public static Phone loadPhoneFromXMLString(String stringToLoad) {
		Phone phoneObj = null;
		KXmlParser parser = new KXmlParser();
		InputStream is;
		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			parser.nextTag();

			phoneObj = loadPhoneFromXML(parser);

			return phoneObj;
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return phoneObj;
	}

	/**
	 * Reads a Web element. Its children mirror Phone's, with an address in place of a number.
	 */
	private static Web loadWebFromXML(KXmlParser parser) {
		boolean end;
		Web webObj = null;
		Vector params = new Vector();
		String str;
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_WEB);
			end = false;
			webObj = new Web();
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_OID)) {
						str = parser.nextText();
						webObj.setOid(str);
					}
					if (parser.getName().equals(TAG_VERSION)) {
						str = parser.nextText();
						webObj.setVersion(str);
					}
					// Lower-case address is this element's child. It does not collide with the
					// Address element because XML names are case-sensitive.
					if (parser.getName().equals(TAG_WEB_ADDRESS)) {
						str = parser.nextText();
						webObj.setAddress(str);
					}
					if (parser.getName().equals(TAG_WEB_CATEGORY)) {
						str = parser.nextText();
						webObj.setCategory(Integer.parseInt(str));
					}
					if (parser.getName().equals(TAG_WEB_NAME)) {
						str = parser.nextText();
						webObj.setName(str);
					}
					if (parser.getName().equals(TAG_PARAMS)) {
						Param paramObj = loadParamFromXML(parser);
						if (paramObj != null) params.addElement(paramObj);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// Any other end tag rejects the web entry with null.
					if (parser.getName().equals(TAG_WEB)) end = true;
					else return null;// error
				}
			}
			webObj.setParams(params);
			return webObj;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;
	}
	/**
	 * Parses a document whose root is Web; null on parse or read failure.
	 */
	public static Web loadWebFromXMLString(String stringToLoad) {
		Web webObj = null;
		KXmlParser parser = new KXmlParser();
		InputStream is;
		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			parser.nextTag();

			webObj = loadWebFromXML(parser);

			return webObj;
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return webObj;
	}

	/**
	 * Parses a document whose root is ConfigInfo into a new ConfigInfo, or null when parsing
	 * fails, the root differs, or the ConfigInfo element is empty.
	 */
	public static ConfigInfo loadConfigInfoFromXMLString(String stringToLoad) {
		ConfigInfo configObj=null;
		KXmlParser parser = new KXmlParser();
		InputStream is;
		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			parser.nextTag();

			configObj=loadConfigInfoFromXML(parser);

			return configObj;
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return configObj;
	}
	/**
	 * Reads the top-level oids list of a ConfigInfo. The text of each String child is appended in
	 * document order, and the Vector is stored in personalProfileIds. Unlike the object loaders,
	 * an unexpected end tag does not abort, so an unknown empty element is passed over. On a parse
	 * failure the method returns without setting the field.
	 */
	private static void loadConfigInfoOIDsFromXML(ConfigInfo configObj, KXmlParser parser) {
		boolean end;
		String str;
		Vector vectoids = new Vector();
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_CONFIGINFO_OIDS);
			end = false;

			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_CONFIGINFO_STRING)) {
						str = parser.nextText();
						// Duplicates are kept, so the same oid can appear twice in the list.
						vectoids.addElement(str);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					if (parser.getName().equals(TAG_CONFIGINFO_OIDS)) end = true;
				} 
			}
			// Writes straight into the ConfigInfo's field. The caller passes the object it just
			// created.
			configObj.personalProfileIds = vectoids;
			return;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return;// error
	}
	/**
	 * Reads key/content pairs into a Hashtable stored in partnersFilters. Each pair is a key
	 * element followed directly by a content element, each wrapping one String element, as
	 * createConfigInfoXMLString writes them.
	 */
	private static void loadConfigInfoPartnerFiltersFromXML(ConfigInfo configObj, KXmlParser parser) {
		boolean end;
		String content, key;
		Hashtable hshpf = new Hashtable();
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_CONFIGINFO_PARTNER_FILTERS);
			end = false;

			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_CONFIGINFO_KEY)) {
						key = loadKeyFromXML(parser);

						// loadKeyFromXML leaves the parser on the key end tag, so this nextTag
						// steps to the content start tag that the content loader requires.
						// Whitespace between them is skipped, but any other element there makes
						// require fail and the whole section is abandoned.
						parser.nextTag();

						content = loadPartnerFilterContentFromXML(parser);

						// Hashtable rejects null keys and values with NullPointerException, which
						// is not caught here. A key or content without a String child therefore
						// ends the load with that exception. A repeated key keeps the last
						// content.
						hshpf.put(key, content);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// End tags of other names, including content, are passed over here. The loop
					// only stops at the section's own end tag.
					if (parser.getName().equals(TAG_CONFIGINFO_PARTNER_FILTERS)) end = true;
				}
			}
			configObj.partnersFilters = hshpf;
			return;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return;// error
	}
	/**
	 * Returns the text of the String element inside content, or null when there is none. With
	 * several String children the last one wins. It starts on the content start tag and ends on
	 * its end tag.
	 */
	private static String loadPartnerFilterContentFromXML(KXmlParser parser) {
		boolean end;
		String content=null;
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_CONFIGINFO_CONTENT);
			end = false;

			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_CONFIGINFO_STRING)) {
						content = parser.nextText();
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// An end tag other than content, which cannot be the String end tag because
					// nextText has already passed it, rejects the content with null.
					if (parser.getName().equals(TAG_CONFIGINFO_CONTENT)) end = true;
					else return null; // error
										
				}
			}
			return content;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;// error
	}
	/**
	 * Returns the text of the String element inside a key element, or null if none is present.
	 * Both the partner-filter and active-filter readers use it, and it finishes on the key end
	 * tag.
	 */
	private static String loadKeyFromXML(KXmlParser parser) {
		boolean end;
		String key=null;
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_CONFIGINFO_KEY);
			end = false;

			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_CONFIGINFO_STRING)) {
						key = parser.nextText();
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					if (parser.getName().equals(TAG_CONFIGINFO_KEY)) end = true;
					else return null; // error					
					
				}
			}
			return key;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;// error
	}

	/**
	 * Reads a Filter: its oids list, name and personalId. The Filter object is created when the
	 * oids element is met, so oids must come before name and personalId, which is the order the
	 * writer uses. A Filter element with no children yields null.
	 */
	private static Filter loadFilterFromXML(KXmlParser parser) {
		boolean end;
		Filter fltObj=null;
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_CONFIGINFO_FILTER);
			end = false;

			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_CONFIGINFO_FILTER_OIDS)) {
						fltObj = new Filter();
						// The nested list loader returns on the oids end tag. It gives null if a
						// foreign end tag appears inside the list.
						fltObj.setOids(loadFilterOIDsFromXML(parser));
					} else if (parser.getName().equals(TAG_CONFIGINFO_FILTER_NAME)) {
						// Relies on the Filter already created at the oids element, which the
						// writer always places first.
						fltObj.setName(parser.nextText());
					} else if (parser.getName().equals(TAG_CONFIGINFO_FILTER_PERSONAL_ID)) {
						fltObj.setPersonalProfileId(parser.nextText());
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					if (parser.getName().equals(TAG_CONFIGINFO_FILTER)) end = true;
					else return null; // error
				}
			}
			return fltObj;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;// error
	}
	/**
	 * Collects the text of each String child of a filter's oids element, in order. Unlike the
	 * top-level oids reader, a foreign end tag rejects the list with null.
	 */
	private static Vector loadFilterOIDsFromXML(KXmlParser parser) {
		boolean end;

		Vector result = new Vector();
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_CONFIGINFO_FILTER_OIDS);
			end = false;

			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_CONFIGINFO_STRING)) {
						String str = parser.nextText();
						result.addElement(str);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					if (parser.getName().equals(TAG_CONFIGINFO_FILTER_OIDS)) end = true;
					else return null; // error
				}
			}
			return result;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;// error
	}

	/**
	 * Reads key/Filter pairs into a Hashtable stored in activeFilters. Each entry is a key element
	 * followed by a content element wrapping one Filter element.
	 */
	private static void loadConfigInfoActiveFiltersFromXML(ConfigInfo configObj, KXmlParser parser) {
		boolean end;
		Hashtable hshap = new Hashtable();
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_CONFIGINFO_ACTIVE_FILTERS);
			end = false;

			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_CONFIGINFO_KEY)){
						// Leaves the parser on the key end tag. The two nextTag calls below then
						// pass the content start tag and land on the Filter start tag.
						String key = loadKeyFromXML(parser);
						
						// skip the content start tag to reach the filter
						parser.nextTag();
						parser.nextTag();
						// loadFilterFromXML returns on the Filter end tag. The loop's next nextTag
						// then lands on the content end tag, which the end-tag branch below
						// ignores because it only acts on activeFilters.
						Filter fltObj = loadFilterFromXML(parser);
					
						// As with partner filters, Hashtable refuses a null key or a null Filter
						// with an uncaught NullPointerException. A repeated key keeps the last
						// Filter.
						hshap.put(key, fltObj);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					if (parser.getName().equals(TAG_CONFIGINFO_ACTIVE_FILTERS)) end = true;
				}
			}
			configObj.activeFilters = hshap;
			return;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return;// error
	}

	/**
	 * Reads a ConfigInfo root, passing each section to its own loader, which writes directly into
	 * the shared ConfigInfo. The object is created when the oids section is met, so oids must be
	 * the first section, which is how the writer emits it. An empty ConfigInfo element yields
	 * null. Section loaders return on their section's end tag, which keeps this loop in step.
	 */
	private static ConfigInfo loadConfigInfoFromXML(KXmlParser parser) {
		boolean end;
		ConfigInfo configObj = null;
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_CONFIGINFO);
			end = false;
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					// TAG_CONFIGINFO_OIDS and TAG_CONFIGINFO_FILTER_OIDS share the text oids. At
					// this level only the top-level list occurs, because filter oids sit inside
					// Filter elements read by loadFilterFromXML.
					if (parser.getName().equals(TAG_CONFIGINFO_OIDS)) {
						configObj = new ConfigInfo();
						loadConfigInfoOIDsFromXML(configObj, parser);
					} else if (parser.getName().equals(TAG_CONFIGINFO_ACTIVE_ID_NAME)) {
						String str = parser.nextText();
						configObj.activePersonalProfileId=str;
					} else if (parser.getName().equals(TAG_CONFIGINFO_PARTNER_FILTERS)) {
						loadConfigInfoPartnerFiltersFromXML(configObj, parser);
					} else if (parser.getName().equals(TAG_CONFIGINFO_ACTIVE_FILTERS)) {
						loadConfigInfoActiveFiltersFromXML(configObj, parser);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// An end tag other than ConfigInfo rejects the whole object with null.
					if (parser.getName().equals(TAG_CONFIGINFO)) end = true;
					else return null; // error
				}
			}
			return configObj;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;// error
	}

	/**
	 * Reads an Address element: oid, version, street, city, state, country, zipcode and params, in
	 * any order. Missing children leave their fields as the new Address had them.
	 */
	private static Address loadAddressFromXML(KXmlParser parser) {
		boolean end;
		Address addr = null;
		Vector params = new Vector();
		String str;
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_ADDRESS);
			end = false;
			addr = new Address();
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_OID)) {
						str = parser.nextText();
						addr.setOid(str);
					}
					else if (parser.getName().equals(TAG_VERSION)) {
						str = parser.nextText();
						addr.setVersion(str);
					}
					else if (parser.getName().equals(TAG_STREET)) {
						str = parser.nextText();
						addr.setStreet(str);
					}
					else if (parser.getName().equals(TAG_CITY)) {
						str = parser.nextText();
						addr.setCity(str);
					}
					else if (parser.getName().equals(TAG_STATE)) {
						str = parser.nextText();
						addr.setState(str);
					}
					else if (parser.getName().equals(TAG_COUNTRY)) {
						str = parser.nextText();
						addr.setCountry(str);
					}
					else if (parser.getName().equals(TAG_ZIPCODE)) {
						str = parser.nextText();
						addr.setZipcode(str);
					}
					else if (parser.getName().equals(TAG_PARAMS)) {
						Param paramObj = loadParamFromXML(parser);
						if (paramObj != null) params.addElement(paramObj);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// Any other end tag rejects the address with null. The Company loader then
					// sets a null address.
					if (parser.getName().equals(TAG_ADDRESS)) end = true;
					else return null; // error
				}
			}
			addr.setParams(params);
			return addr;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;
	}
	/**
	 * Parses a document whose root is Address; null on parse or read failure.
	 */
	public static Address loadAddressFromXMLString(String stringToLoad) {
		Address addr = null;
		KXmlParser parser = new KXmlParser();
		InputStream is;
		try {
			is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
			parser.setInput(is, "UTF-8");
			parser.nextTag();

			addr = loadAddressFromXML(parser);

			return addr;
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return addr;
	}

	/**
	 * Reads one Param element into a Param constructed with an empty-string argument, then sets
	 * each field whose child element appears. Separate ifs are used, but nextText leaves the
	 * parser on an end tag of the same name, so only one test matches per start tag. Every object
	 * loader calls this for its Param children.
	 */
	private static Param loadParamFromXML(KXmlParser parser) {
		boolean end;
		Param paramObj = new Param("");
		String str;
		try {
			parser.require(KXmlParser.START_TAG, null, TAG_PARAMS);
			end = false;
			while (end == false) {
				parser.nextTag();
				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals(TAG_OID)) {
						str = parser.nextText();
						paramObj.setOid(str);
					}
					if (parser.getName().equals(TAG_VERSION)) {
						str = parser.nextText();
						paramObj.setVersion(str);
					}
					if (parser.getName().equals(TAG_PARAMS_PARAMNAME)) {
						str = parser.nextText();
						paramObj.setParamName(str);
					}
					if (parser.getName().equals(TAG_PARAMS_PARAMTYPE)) {
						str = parser.nextText();
						// paramType and intValue are decimal int text. A value such as "7" parses
						// to 7, while empty or non-numeric text throws an uncaught
						// NumberFormatException.
						paramObj.setParamType(Integer.parseInt(str));
					}
					if (parser.getName().equals(TAG_PARAMS_INTVALUE)) {
						str = parser.nextText();
						paramObj.setIntValue(Integer.parseInt(str));
					}
					if (parser.getName().equals(TAG_PARAMS_STRINGVALUE)) {
						str = parser.nextText();
						paramObj.setStringValue(str);
					}
					if (parser.getName().equals(TAG_PARAMS_BOOLVALUE)) {
						str = parser.nextText();
						// Only "1" and "0" set the boolean, matching the writer. Anything else
						// leaves it unchanged.
						if (str.equals("1")) paramObj.setBoolValue(true);
						else if (str.equals("0")) paramObj.setBoolValue(false);
					}
					if (parser.getName().equals(TAG_PARAMS_BYTEARRAYVALUE)) {
						str = parser.nextText();
						// Decodes the Base64 text written by createParamXMLString back into the
						// byte array.
						byte[] byteArray = Base64.decode(str);
						paramObj.setByteArrayValue(byteArray);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// A foreign end tag rejects the Param. Its owner then skips it, because each
					// caller adds only non-null params.
					if (parser.getName().equals(TAG_PARAMS)) end = true;
					else return null; // ERROR
				}
			}
			return paramObj;
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		}
		return null;
	}
	
	/**
	 * Writes the ConfigInfo as nested sections in the fixed order oids, activeIdName,
	 * partnersFilters, activeFilters. loadConfigInfoFromXML depends on that order, since it
	 * creates its object at oids. Every string value goes through escapeXml. Example:
	 * partnersFilters {a -> b} gives
	 * <key><String>a</String></key><content><String>b</String></content> inside partnersFilters.
	 */
	private static void createConfigInfoXMLString(ConfigInfo configObj, StringBuffer strbuf) {
		if (configObj == null) return;
		strbuf.append("<" + TAG_CONFIGINFO + ">\n");
		// configInfo ids
		Vector vectpids= configObj.personalProfileIds;
		// The oids wrapper is written even when the list is null, so the reader always meets it
		// first and creates its ConfigInfo.
		strbuf.append("<" + TAG_CONFIGINFO_OIDS + ">\n");
		if (vectpids != null) {
			Enumeration em = vectpids.elements();
			while (em.hasMoreElements()) {
				strbuf.append("<" + TAG_CONFIGINFO_STRING + ">");
				strbuf.append(escapeXml(em.nextElement()));
				strbuf.append("</" + TAG_CONFIGINFO_STRING + ">\n");
			}
		}
		strbuf.append("</" + TAG_CONFIGINFO_OIDS + ">\n");
		// active object id name
		strbuf.append("<" + TAG_CONFIGINFO_ACTIVE_ID_NAME + ">");
		// escapeXml applies String.valueOf, so a null activePersonalProfileId is written as the
		// text null and reads back as the four-letter string "null".
		strbuf.append(escapeXml(configObj.activePersonalProfileId));
		strbuf.append("</" + TAG_CONFIGINFO_ACTIVE_ID_NAME + ">\n");
		// partner filters
		strbuf.append("<" + TAG_CONFIGINFO_PARTNER_FILTERS + ">\n");
		if (configObj.partnersFilters != null) {
			// Hashtable key enumeration order is unspecified, so the order of entries in the
			// output is not fixed. The reader keys by name and does not depend on it.
			Enumeration em = configObj.partnersFilters.keys();
			while (em.hasMoreElements()) {
				String key = (String) em.nextElement();
				strbuf.append("<" + TAG_CONFIGINFO_KEY + ">\n");
				// partnersfilter-key
				strbuf.append("<" + TAG_CONFIGINFO_STRING + ">");
				strbuf.append(escapeXml(key));
				strbuf.append("</" + TAG_CONFIGINFO_STRING + ">\n");
				strbuf.append("</" + TAG_CONFIGINFO_KEY + ">\n");
				// partnersfilter-content
				strbuf.append("<" + TAG_CONFIGINFO_CONTENT + ">\n");
				strbuf.append("<" + TAG_CONFIGINFO_STRING + ">");
				// get returns Object, and escapeXml accepts any Object and converts it with
				// String.valueOf.
				strbuf.append(escapeXml(configObj.partnersFilters.get(key)));
				strbuf.append("</" + TAG_CONFIGINFO_STRING + ">\n");
				strbuf.append("</" + TAG_CONFIGINFO_CONTENT + ">\n");
			}
		}
		strbuf.append("</" + TAG_CONFIGINFO_PARTNER_FILTERS + ">\n");				
		// active filters
		strbuf.append("<" + TAG_CONFIGINFO_ACTIVE_FILTERS + ">\n");
		if (configObj.activeFilters != null) {
			Enumeration em = configObj.activeFilters.keys();
			while (em.hasMoreElements()) {
				String key = (String) em.nextElement();
				// Values must be Filter instances, or the cast throws ClassCastException. fltObj
				// must be non-null because its getters are called below.
				Filter fltObj = (Filter) configObj.activeFilters.get(key);
				//activefilter-key
				strbuf.append("<" + TAG_CONFIGINFO_KEY + ">\n");
				strbuf.append("<" + TAG_CONFIGINFO_STRING + ">");
				strbuf.append(escapeXml(key));
				strbuf.append("</" + TAG_CONFIGINFO_STRING + ">\n");
				strbuf.append("</" + TAG_CONFIGINFO_KEY + ">\n");
				//activefilter-content
				strbuf.append("<" + TAG_CONFIGINFO_CONTENT + ">\n");
				// The Filter start tag has no trailing newline. The reader skips whitespace either
				// way, so layout carries no meaning.
				strbuf.append("<" + TAG_CONFIGINFO_FILTER + ">");
				// filter oids
				strbuf.append("<" + TAG_CONFIGINFO_FILTER_OIDS + ">\n");
				// A null oid list still produces an empty oids element, so the reader can create
				// the Filter before reading name and personalId.
				Vector vectfilteroids = fltObj.getOids();
				if (vectfilteroids != null) {
					Enumeration e = vectfilteroids.elements();
					while (e.hasMoreElements()) {
						String oid = (String) e.nextElement();						
						strbuf.append("<" + TAG_CONFIGINFO_STRING + ">");
						strbuf.append(escapeXml(oid));
						strbuf.append("</" + TAG_CONFIGINFO_STRING + ">\n");
					}
				}
				strbuf.append("</" + TAG_CONFIGINFO_FILTER_OIDS + ">\n");				
				// filter name
				strbuf.append("<" + TAG_CONFIGINFO_FILTER_NAME + ">");
				strbuf.append(escapeXml(fltObj.getName()));
				strbuf.append("</" + TAG_CONFIGINFO_FILTER_NAME + ">\n");
				// filter-personal-id
				strbuf.append("<" + TAG_CONFIGINFO_FILTER_PERSONAL_ID + ">");
				strbuf.append(escapeXml(fltObj.getPersonalProfileId()));
				strbuf.append("</" + TAG_CONFIGINFO_FILTER_PERSONAL_ID + ">\n");				
				
				strbuf.append("</" + TAG_CONFIGINFO_FILTER + ">\n");
				strbuf.append("</" + TAG_CONFIGINFO_CONTENT + ">\n");
			}
		}
		strbuf.append("</" + TAG_CONFIGINFO_ACTIVE_FILTERS + ">\n");		
		
		strbuf.append("</" + TAG_CONFIGINFO + ">\n");
	}
	
	/**
	 * Writes a GroupMembership. Optional string fields are written only when
	 * StringUtils.isNotNullOrEmpty accepts them, and the creation date is always written. Each
	 * registration follows as a nested ItemMembership element, then the params. An omitted string
	 * element means the matching setter is not called when the XML is read back.
	 */
	private static void createGroupMembershipXMLString(GroupMembership grpmbrshpObj, StringBuffer strbuf) {
		if (grpmbrshpObj == null) return;
		strbuf.append("<" + TAG_GROUP_MEMBERSHIP + ">\n");
		if (StringUtils.isNotNullOrEmpty(grpmbrshpObj.getOid())) {
			strbuf.append("<" + TAG_OID + ">");
			strbuf.append(escapeXml(grpmbrshpObj.getOid()));
			strbuf.append("</" + TAG_OID + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(grpmbrshpObj.getVersion())) {
			strbuf.append("<" + TAG_VERSION + ">");
			strbuf.append(escapeXml(grpmbrshpObj.getVersion()));
			strbuf.append("</" + TAG_VERSION + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(grpmbrshpObj.getUserId())) {
			strbuf.append("<" + TAG_GROUP_MEMBERSHIP_USERID + ">");
			strbuf.append(escapeXml(grpmbrshpObj.getUserId()));
			strbuf.append("</" + TAG_GROUP_MEMBERSHIP_USERID + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(grpmbrshpObj.getGroupId())) {
			strbuf.append("<" + TAG_GROUP_MEMBERSHIP_GROUPID + ">");
			strbuf.append(escapeXml(grpmbrshpObj.getGroupId()));
			strbuf.append("</" + TAG_GROUP_MEMBERSHIP_GROUPID + ">\n");
		}
		strbuf.append("<" + TAG_GROUP_MEMBERSHIP_CREATION_DATE + ">");
		// Long.toString writes the plain decimal value, so 1500 becomes "1500", which
		// Long.parseLong reads back unchanged.
		strbuf.append(Long.toString(grpmbrshpObj.getCreationDate()));
		strbuf.append("</" + TAG_GROUP_MEMBERSHIP_CREATION_DATE + ">\n");
		ItemMembership itmmbrshpObj = null;
		Vector registrations = grpmbrshpObj.getRegistrations();
		if (registrations != null) {
			Enumeration em = registrations.elements();
			while (em.hasMoreElements()) {
				itmmbrshpObj = (ItemMembership) em.nextElement();
				createItemMembershipXMLString(itmmbrshpObj, strbuf);
			}
		}
		// getParams must return a non-null Vector here. The registrations Vector above is checked
		// for null, but this one is used directly.
		Vector params = grpmbrshpObj.getParams();
		Enumeration em = params.elements();
		while (em.hasMoreElements()) {
			Param p = (Param) em.nextElement();
			createParamXMLString(p, strbuf);
		}
		strbuf.append("</" + TAG_GROUP_MEMBERSHIP + ">\n");
	}
	/**
	 * Writes a GroupItem and, recursively, every child item nested inside it, so the XML mirrors
	 * the item tree. Recursion depth grows with the depth of the tree.
	 */
	private static void createGroupItemXMLString(GroupItem grpitmObj, StringBuffer strbuf) {
		if (grpitmObj == null) return;
		strbuf.append("<" + TAG_GROUP_ITEM + ">\n");
		// oid
		if (StringUtils.isNotNullOrEmpty(grpitmObj.getOid())) {
			strbuf.append("<" + TAG_OID + ">");
			strbuf.append(escapeXml(grpitmObj.getOid()));
			strbuf.append("</" + TAG_OID + ">\n");
		}
		// version
		if (StringUtils.isNotNullOrEmpty(grpitmObj.getVersion())) {
			strbuf.append("<" + TAG_VERSION + ">");
			strbuf.append(escapeXml(grpitmObj.getVersion()));
			strbuf.append("</" + TAG_VERSION + ">\n");
		}
		// item title
		if (StringUtils.isNotNullOrEmpty(grpitmObj.getItemTitle())) {
			strbuf.append("<" + TAG_GROUP_ITEM_ITEMTITLE + ">");
			strbuf.append(escapeXml(grpitmObj.getItemTitle()));
			strbuf.append("</" + TAG_GROUP_ITEM_ITEMTITLE + ">\n");
		}
		// item name
		if (StringUtils.isNotNullOrEmpty(grpitmObj.getItemName())) {
			strbuf.append("<" + TAG_GROUP_ITEM_ITEMNAME + ">");
			strbuf.append(escapeXml(grpitmObj.getItemName()));
			strbuf.append("</" + TAG_GROUP_ITEM_ITEMNAME + ">\n");
		}
		// item Description
		if (StringUtils.isNotNullOrEmpty(grpitmObj.getItemDescr())) {
			strbuf.append("<" + TAG_GROUP_ITEM_ITEMDESCR + ">");
			strbuf.append(escapeXml(grpitmObj.getItemDescr()));
			strbuf.append("</" + TAG_GROUP_ITEM_ITEMDESCR + ">\n");
		}
		// start date
		strbuf.append("<" + TAG_GROUP_ITEM_STARTDATE + ">");
		// Start and end dates are always written, even when zero, so the reader always sets both.
		strbuf.append(Long.toString(grpitmObj.getStartDate()));
		strbuf.append("</" + TAG_GROUP_ITEM_STARTDATE + ">\n");
		// end date
		strbuf.append("<" + TAG_GROUP_ITEM_ENDDATE + ">");
		strbuf.append(Long.toString(grpitmObj.getEndDate()));
		strbuf.append("</" + TAG_GROUP_ITEM_ENDDATE + ">\n");
		// GroupItems
		Vector vectchilditems = grpitmObj.getChildItems();
		if (vectchilditems != null) {
			Enumeration em = vectchilditems.elements();
			while (em.hasMoreElements()) {
				GroupItem tempObj = (GroupItem) em.nextElement();
				// Each child is written as a complete GroupItem element inside this one, which is
				// the shape the recursive loader expects.
				createGroupItemXMLString(tempObj, strbuf);
			}
		}
		// loop through params
		Vector params = grpitmObj.getParams();
		Enumeration em = params.elements();
		while (em.hasMoreElements()) {
			Param p = (Param) em.nextElement();
			createParamXMLString(p, strbuf);
		}
		strbuf.append("</" + TAG_GROUP_ITEM + ">\n");
	}
	/**
	 * Writes an ItemMembership, both standalone and nested inside a GroupMembership. The creation
	 * date is always present; oid, version and group item id are present only when non-empty.
	 */
	private static void createItemMembershipXMLString(ItemMembership itmObj, StringBuffer strbuf) {
		if (itmObj == null) return;
		strbuf.append("<" + TAG_ITEM_MEMBERSHIP + ">\n");
		// item membership oid
		if (StringUtils.isNotNullOrEmpty(itmObj.getOid())) {
			strbuf.append("<" + TAG_OID + ">");
			strbuf.append(escapeXml(itmObj.getOid()));
			strbuf.append("</" + TAG_OID + ">\n");
		}
		// item version
		if (StringUtils.isNotNullOrEmpty(itmObj.getVersion())) {
			strbuf.append("<" + TAG_VERSION + ">");
			strbuf.append(escapeXml(itmObj.getVersion()));
			strbuf.append("</" + TAG_VERSION + ">\n");
		}
		// creation date
		strbuf.append("<" + TAG_ITEM_MEMBERSHIP_CREATION_DATE + ">");
		strbuf.append(Long.toString(itmObj.getCreationDate()));
		strbuf.append("</" + TAG_ITEM_MEMBERSHIP_CREATION_DATE + ">\n");
		// group item id
		if (StringUtils.isNotNullOrEmpty(itmObj.getGroupItemId())) {
			strbuf.append("<" + TAG_ITEM_MEMBERSHIP_GROUPITEM_ID + ">");
			strbuf.append(escapeXml(itmObj.getGroupItemId()));
			strbuf.append("</" + TAG_ITEM_MEMBERSHIP_GROUPITEM_ID + ">\n");
		}
		// Params come last, after the scalar fields. The reader accepts any order.
		Vector params = itmObj.getParams();
		Enumeration em = params.elements();
		while (em.hasMoreElements()) {
			Param p = (Param) em.nextElement();
			createParamXMLString(p, strbuf);
		}
		strbuf.append("</" + TAG_ITEM_MEMBERSHIP + ">\n");
	}
	/**
	 * Writes a GroupContainer: optional oid, version, title and root item id, then its params.
	 */
	private static void createGroupContainerXMLString(GroupContainer gpcObj, StringBuffer strbuf) {
		if (gpcObj == null) return;
		strbuf.append("<" + TAG_GROUP_CONTAINER + ">\n");
		if (StringUtils.isNotNullOrEmpty(gpcObj.getOid())) {
			strbuf.append("<" + TAG_OID + ">");
			strbuf.append(escapeXml(gpcObj.getOid()));
			strbuf.append("</" + TAG_OID + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(gpcObj.getVersion())) {
			strbuf.append("<" + TAG_VERSION + ">");
			strbuf.append(escapeXml(gpcObj.getVersion()));
			strbuf.append("</" + TAG_VERSION + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(gpcObj.getTitle())) {
			strbuf.append("<" + TAG_GROUP_CONTAINER_TITLE + ">");
			strbuf.append(escapeXml(gpcObj.getTitle()));
			strbuf.append("</" + TAG_GROUP_CONTAINER_TITLE + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(gpcObj.getRootItemId())) {
			strbuf.append("<" + TAG_GROUP_CONTAINER_ROOTITEMID + ">");
			strbuf.append(escapeXml(gpcObj.getRootItemId()));
			strbuf.append("</" + TAG_GROUP_CONTAINER_ROOTITEMID + ">\n");
		}
		Vector params = gpcObj.getParams();
		Enumeration em = params.elements();
		while (em.hasMoreElements()) {
			Param p = (Param) em.nextElement();
			createParamXMLString(p, strbuf);
		}
		strbuf.append("</" + TAG_GROUP_CONTAINER + ">\n");
	}
	/**
	 * Writes a Device. Its string fields are optional, and devType and devConnectivity are always
	 * written as decimal ints, for example 0 becomes "0".
	 */
	private static void createDeviceXMLString(Device devObj, StringBuffer strbuf) {
		if (devObj == null) return;
		strbuf.append("<" + TAG_DEVICE + ">\n");
		if (StringUtils.isNotNullOrEmpty(devObj.getOid())) {
			strbuf.append("<" + TAG_OID + ">");
			strbuf.append(escapeXml(devObj.getOid()));
			strbuf.append("</" + TAG_OID + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(devObj.getVersion())) {
			strbuf.append("<" + TAG_VERSION + ">");
			strbuf.append(escapeXml(devObj.getVersion()));
			strbuf.append("</" + TAG_VERSION + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(devObj.getUserProvidedName())) {
			strbuf.append("<" + TAG_DEVICE_PROVIDEDNAME + ">");
			strbuf.append(escapeXml(devObj.getUserProvidedName()));
			strbuf.append("</" + TAG_DEVICE_PROVIDEDNAME + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(devObj.getManufacturer())) {
			strbuf.append("<" + TAG_DEVICE_MANUFACTURER + ">");
			strbuf.append(escapeXml(devObj.getManufacturer()));
			strbuf.append("</" + TAG_DEVICE_MANUFACTURER + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(devObj.getModel())) {
			strbuf.append("<" + TAG_DEVICE_MODEL + ">");
			strbuf.append(escapeXml(devObj.getModel()));
			strbuf.append("</" + TAG_DEVICE_MODEL + ">\n");
		}
		strbuf.append("<" + TAG_DEVICE_DEVTYPE + ">");
		strbuf.append(Integer.toString(devObj.getDevType()));
		strbuf.append("</" + TAG_DEVICE_DEVTYPE + ">\n");
		strbuf.append("<" + TAG_DEVICE_DEVCONNECTIVITY + ">");
		strbuf.append(Integer.toString(devObj.getDevConnectivity()));
		strbuf.append("</" + TAG_DEVICE_DEVCONNECTIVITY + ">\n");
		// params
		Vector params = devObj.getParams();
		Enumeration em = params.elements();
		while (em.hasMoreElements()) {
			Param p = (Param) em.nextElement();
			createParamXMLString(p, strbuf);
		}
		strbuf.append("</" + TAG_DEVICE + ">\n");
	}
	/**
	 * Writes a Phone. The category is always written, even when the string fields are skipped.
	 */
	private static void createPhoneXMLString(Phone phoneObj, StringBuffer strbuf) {
		if (phoneObj == null) return;
		strbuf.append("<" + TAG_PHONE + ">\n");
		if (StringUtils.isNotNullOrEmpty(phoneObj.getOid())) {
			strbuf.append("<" + TAG_OID + ">");
			strbuf.append(escapeXml(phoneObj.getOid()));
			strbuf.append("</" + TAG_OID + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(phoneObj.getVersion())) {
			strbuf.append("<" + TAG_VERSION + ">");
			strbuf.append(escapeXml(phoneObj.getVersion()));
			strbuf.append("</" + TAG_VERSION + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(phoneObj.getNumber())) {
			strbuf.append("<" + TAG_PHONE_NUMBER + ">");
			strbuf.append(escapeXml(phoneObj.getNumber()));
			strbuf.append("</" + TAG_PHONE_NUMBER + ">\n");
		}
		strbuf.append("<" + TAG_PHONE_CATEGORY + ">");
		strbuf.append(Integer.toString(phoneObj.getCategory()));
		strbuf.append("</" + TAG_PHONE_CATEGORY + ">\n");
		if (StringUtils.isNotNullOrEmpty(phoneObj.getName())) {
			strbuf.append("<" + TAG_PHONE_NAME + ">");
			strbuf.append(escapeXml(phoneObj.getName()));
			strbuf.append("</" + TAG_PHONE_NAME + ">\n");
		}
		Vector params = phoneObj.getParams();
		Enumeration em = params.elements();
		while (em.hasMoreElements()) {
			Param p = (Param) em.nextElement();
			createParamXMLString(p, strbuf);
		}
		strbuf.append("</" + TAG_PHONE + ">\n");
	}
	/**
	 * Writes a Web entry in the same layout as a Phone, with address in place of number.
	 */
	private static void createWebXMLString(Web webObj, StringBuffer strbuf) {
		if (webObj == null) return;
		strbuf.append("<" + TAG_WEB + ">\n");
		if (StringUtils.isNotNullOrEmpty(webObj.getOid())) {
			strbuf.append("<" + TAG_OID + ">");
			strbuf.append(escapeXml(webObj.getOid()));
			strbuf.append("</" + TAG_OID + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(webObj.getVersion())) {
			strbuf.append("<" + TAG_VERSION + ">");
			strbuf.append(escapeXml(webObj.getVersion()));
			strbuf.append("</" + TAG_VERSION + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(webObj.getAddress())) {
			strbuf.append("<" + TAG_WEB_ADDRESS + ">");
			strbuf.append(escapeXml(webObj.getAddress()));
			strbuf.append("</" + TAG_WEB_ADDRESS + ">\n");
		}
		strbuf.append("<" + TAG_WEB_CATEGORY + ">");
		strbuf.append(Integer.toString(webObj.getCategory()));
		strbuf.append("</" + TAG_WEB_CATEGORY + ">\n");
		if (StringUtils.isNotNullOrEmpty(webObj.getName())) {
			strbuf.append("<" + TAG_WEB_NAME + ">");
			strbuf.append(escapeXml(webObj.getName()));
			strbuf.append("</" + TAG_WEB_NAME + ">\n");
		}
		Vector params = webObj.getParams();
		Enumeration em = params.elements();
		while (em.hasMoreElements()) {
			Param p = (Param) em.nextElement();
			createParamXMLString(p, strbuf);
		}
		strbuf.append("</" + TAG_WEB + ">\n");
	}
	/**
	 * Writes an Address. Nothing is written for a null address, which lets createCompanyXMLString
	 * pass getAddress through without checking it.
	 */
	private static void createAddressXMLString(Address addr, StringBuffer strbuf) {
		if (addr == null) return;
		strbuf.append("<" + TAG_ADDRESS + ">\n");
		if (StringUtils.isNotNullOrEmpty(addr.getOid())) {
			strbuf.append("<" + TAG_OID + ">");
			strbuf.append(escapeXml(addr.getOid()));
			strbuf.append("</" + TAG_OID + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(addr.getVersion())) {
			strbuf.append("<" + TAG_VERSION + ">");
			strbuf.append(escapeXml(addr.getVersion()));
			strbuf.append("</" + TAG_VERSION + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(addr.getStreet())) {
			strbuf.append("<" + TAG_STREET + ">");
			strbuf.append(escapeXml(addr.getStreet()));
			strbuf.append("</" + TAG_STREET + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(addr.getCity())) {
			strbuf.append("<" + TAG_CITY + ">");
			strbuf.append(escapeXml(addr.getCity()));
			strbuf.append("</" + TAG_CITY + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(addr.getState())) {
			strbuf.append("<" + TAG_STATE + ">");
			strbuf.append(escapeXml(addr.getState()));
			strbuf.append("</" + TAG_STATE + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(addr.getCountry())) {
			strbuf.append("<" + TAG_COUNTRY + ">");
			strbuf.append(escapeXml(addr.getCountry()));
			strbuf.append("</" + TAG_COUNTRY + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(addr.getZipcode())) {
			strbuf.append("<" + TAG_ZIPCODE + ">");
			strbuf.append(escapeXml(addr.getZipcode()));
			strbuf.append("</" + TAG_ZIPCODE + ">\n");
		}
		Vector params = addr.getParams();
		Enumeration em = params.elements();
		while (em.hasMoreElements()) {
			Param p = (Param) em.nextElement();
			createParamXMLString(p, strbuf);
		}
		strbuf.append("</" + TAG_ADDRESS + ">\n");
	}
	/**
	 * Writes a Company with at most one Address, then its phones, web entries and params. The null
	 * check inside createAddressXMLString means a missing address adds nothing.
	 */
	private static void createCompanyXMLString(Company companyObj, StringBuffer strbuf) {
		if (companyObj == null) return;
		strbuf.append("<" + TAG_COMPANY + ">\n");
		if (StringUtils.isNotNullOrEmpty(companyObj.getOid())) {
			strbuf.append("<" + TAG_OID + ">");
			strbuf.append(escapeXml(companyObj.getOid()));
			strbuf.append("</" + TAG_OID + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(companyObj.getVersion())) {
			strbuf.append("<" + TAG_VERSION + ">");
			strbuf.append(escapeXml(companyObj.getVersion()));
			strbuf.append("</" + TAG_VERSION + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(companyObj.getName())) {
			strbuf.append("<" + TAG_COMPANY_NAME + ">");
			strbuf.append(escapeXml(companyObj.getName()));
			strbuf.append("</" + TAG_COMPANY_NAME + ">\n");
		}
		createAddressXMLString(companyObj.getAddress(), strbuf);
		Vector phonesvect = companyObj.getPhones();
		if (phonesvect != null) {
			Enumeration em = phonesvect.elements();
			while (em.hasMoreElements()) {
				Phone tempphone = (Phone) em.nextElement();
				createPhoneXMLString(tempphone, strbuf);
			}
		}
		Vector webvect = companyObj.getWebAddresses();
		if (webvect != null) {
			Enumeration em = webvect.elements();
			while (em.hasMoreElements()) {
				Web tempweb = (Web) em.nextElement();
				createWebXMLString(tempweb, strbuf);
			}
		}
		Vector params = companyObj.getParams();
		Enumeration em = params.elements();
		while (em.hasMoreElements()) {
			Param p = (Param) em.nextElement();
			createParamXMLString(p, strbuf);
		}
		strbuf.append("</" + TAG_COMPANY + ">\n");
	}
	/**
	 * Writes a UserProfile, then its child elements in the order companies, addresses, phones, web
	 * entries, devices, params. Gender and birthdate are always written. The reader accepts the
	 * children in any order.
	 */
	private static void createUserProfileXMLString(UserProfile usrprfObj, StringBuffer strbuf) {
		if (usrprfObj == null) return;
		strbuf.append("<" + TAG_USER_PROFILE + ">\n");
		if (StringUtils.isNotNullOrEmpty(usrprfObj.getOid())) {
			strbuf.append("<" + TAG_OID + ">");
			strbuf.append(escapeXml(usrprfObj.getOid()));
			strbuf.append("</" + TAG_OID + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(usrprfObj.getVersion())) {
			strbuf.append("<" + TAG_VERSION + ">");
			strbuf.append(escapeXml(usrprfObj.getVersion()));
			strbuf.append("</" + TAG_VERSION + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(usrprfObj.getSalutation())) {
			strbuf.append("<" + TAG_USER_PROFILE_SALUTATION + ">");
			strbuf.append(escapeXml(usrprfObj.getSalutation()));
			strbuf.append("</" + TAG_USER_PROFILE_SALUTATION + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(usrprfObj.getFirstName())) {
			strbuf.append("<" + TAG_USER_PROFILE_FIRSTNAME + ">");
			strbuf.append(escapeXml(usrprfObj.getFirstName()));
			strbuf.append("</" + TAG_USER_PROFILE_FIRSTNAME + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(usrprfObj.getLastName())) {
			strbuf.append("<" + TAG_USER_PROFILE_LASTNAME + ">");
			strbuf.append(escapeXml(usrprfObj.getLastName()));
			strbuf.append("</" + TAG_USER_PROFILE_LASTNAME + ">\n");
		}
		strbuf.append("<" + TAG_USER_PROFILE_GENDER_IS_MALE + ">");
		// Booleans are written as "1" or "0", the only two values the reader maps back.
		if (usrprfObj.isGenderIsMale()) strbuf.append("1");
		else strbuf.append("0");
		strbuf.append("</" + TAG_USER_PROFILE_GENDER_IS_MALE + ">\n");
		//birthdate
		strbuf.append("<" + TAG_USER_PROFILE_BIRTHDATE + ">");
		strbuf.append(Long.toString(usrprfObj.getBirthdate()));
		strbuf.append("</" + TAG_USER_PROFILE_BIRTHDATE + ">\n");
		// companies
		Vector usercompanies = usrprfObj.getUserCompanies();
		if (usercompanies != null) {
			Enumeration em = usercompanies.elements();
			while (em.hasMoreElements()) {
				Company tempcomp = (Company) em.nextElement();
				createCompanyXMLString(tempcomp, strbuf);
			}
		}
		// addresses
		Vector useraddr = usrprfObj.getAddresses();
		if (useraddr != null) {
			Enumeration em = useraddr.elements();
			while (em.hasMoreElements()) {
				Address tempaddr = (Address) em.nextElement();
				createAddressXMLString(tempaddr, strbuf);
			}
		}
		// phones
		Vector userphone = usrprfObj.getPhones();
		if (userphone != null) {
			Enumeration em = userphone.elements();
			while (em.hasMoreElements()) {
				Phone temphone = (Phone) em.nextElement();
				createPhoneXMLString(temphone, strbuf);
			}
		}
		// webaddresses
		Vector userweb = usrprfObj.getWebAddresses();
		if (userweb != null) {
			Enumeration em = userweb.elements();
			while (em.hasMoreElements()) {
				Web tempweb = (Web) em.nextElement();
				createWebXMLString(tempweb, strbuf);
			}
		}
		// devices
		Vector userdevice = usrprfObj.getUserDevices();
		if (userdevice != null) {
			Enumeration em = userdevice.elements();
			while (em.hasMoreElements()) {
				Device tempdev = (Device) em.nextElement();
				createDeviceXMLString(tempdev, strbuf);
			}
		}
		//parameters
		Vector params = usrprfObj.getParams();
		Enumeration em = params.elements();
		while (em.hasMoreElements()) {
			Param p = (Param) em.nextElement();
			createParamXMLString(p, strbuf);
		}
		strbuf.append("</" + TAG_USER_PROFILE + ">\n");
	}
	/**
	 * Writes one Param element. oid, version and paramName are optional; type, int, string,
	 * boolean and byte-array values are always written. p must be non-null, because its getters
	 * are called directly. The byte array becomes Base64 text, which loadParamFromXML reads back
	 * with Base64.decode.
	 */
	private static void createParamXMLString(Param p, StringBuffer strbuf) {
		strbuf.append("<" + TAG_PARAMS + ">\n");
		if (StringUtils.isNotNullOrEmpty(p.getOid())) {
			strbuf.append("<" + TAG_OID + ">");
			strbuf.append(escapeXml(p.getOid()));
			strbuf.append("</" + TAG_OID + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(p.getVersion())) {
			strbuf.append("<" + TAG_VERSION + ">");
			strbuf.append(escapeXml(p.getVersion()));
			strbuf.append("</" + TAG_VERSION + ">\n");
		}
		if (StringUtils.isNotNullOrEmpty(p.getParamName())) {
			strbuf.append("<" + TAG_PARAMS_PARAMNAME + ">");
			strbuf.append(escapeXml(p.getParamName()));
			strbuf.append("</" + TAG_PARAMS_PARAMNAME + ">\n");
		}
		strbuf.append("<" + TAG_PARAMS_PARAMTYPE + ">");
		strbuf.append(Integer.toString(p.getParamType()));
		strbuf.append("</" + TAG_PARAMS_PARAMTYPE + ">\n");
		strbuf.append("<" + TAG_PARAMS_INTVALUE + ">");
		strbuf.append(Integer.toString(p.getIntValue()));
		strbuf.append("</" + TAG_PARAMS_INTVALUE + ">\n");
		strbuf.append("<" + TAG_PARAMS_STRINGVALUE + ">");
		// Written even when null: String.valueOf inside escapeXml turns a null string value into
		// the text null.
		strbuf.append(escapeXml(p.getStringValue()));
		strbuf.append("</" + TAG_PARAMS_STRINGVALUE + ">\n");
		strbuf.append("<" + TAG_PARAMS_BOOLVALUE + ">");
		if (p.isBoolValue()) strbuf.append("1");
		else strbuf.append("0");
		strbuf.append("</" + TAG_PARAMS_BOOLVALUE + ">\n");
		strbuf.append("<" + TAG_PARAMS_BYTEARRAYVALUE + ">");
		strbuf.append(Base64.encode(p.getByteArrayValue()));
		strbuf.append("</" + TAG_PARAMS_BYTEARRAYVALUE + ">\n");
		strbuf.append("</" + TAG_PARAMS + ">\n");
	}

	/**
	 * Converts value with String.valueOf, so null becomes "null". It then replaces the five
	 * characters XML reserves with their predefined entities and copies every other character
	 * unchanged. Example: a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. Text that already holds an
	 * entity is escaped again, so &lt; becomes &amp;lt;, and a round trip through the parser
	 * restores the original.
	 */
	private static String escapeXml(Object value) {
		String str = String.valueOf(value);
		// Starts with the input's length as capacity. The buffer grows when entities lengthen the
		// text.
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// generic tags
	private static final String TAG_OID = "oid";
	private static final String TAG_VERSION = "version";
	// address tags
	private static final String TAG_ADDRESS = "Address";
	private static final String TAG_CITY = "city";
	private static final String TAG_STREET = "street";
	private static final String TAG_STATE = "state";
	private static final String TAG_COUNTRY = "country";
	private static final String TAG_ZIPCODE = "zipcode";
	// web tags
	private static final String TAG_WEB = "Web";
	/**
	 * Lower-case address is a child of Web. It does not collide with the Address element because
	 * XML names are case-sensitive.
	 */
	private static final String TAG_WEB_ADDRESS = "address";
	/**
	 * category and name are also used by Phone, and name also by Company and Filter. Each loader
	 * looks for them only inside its own parent element, so the reuse does not clash.
	 */
	private static final String TAG_WEB_CATEGORY = "category";
	private static final String TAG_WEB_NAME = "name";
	// phone tags
	private static final String TAG_PHONE = "Phone";
	private static final String TAG_PHONE_NUMBER = "number";
	private static final String TAG_PHONE_CATEGORY = "category";
	private static final String TAG_PHONE_NAME = "name";
	// device tags
	private static final String TAG_DEVICE = "Device";
	private static final String TAG_DEVICE_PROVIDEDNAME = "userProvidedName";
	private static final String TAG_DEVICE_MANUFACTURER = "manufacturer";
	private static final String TAG_DEVICE_MODEL = "model";
	private static final String TAG_DEVICE_DEVTYPE = "devType";
	private static final String TAG_DEVICE_DEVCONNECTIVITY = "devConnectivity";
	// company tags
	private static final String TAG_COMPANY = "Company";
	private static final String TAG_COMPANY_NAME = "name";
	// userProfile tags
	private static final String TAG_USER_PROFILE = "UserProfile";
	private static final String TAG_USER_PROFILE_SALUTATION = "salutation";
	private static final String TAG_USER_PROFILE_FIRSTNAME = "firstName";
	private static final String TAG_USER_PROFILE_LASTNAME = "lastName";
	private static final String TAG_USER_PROFILE_GENDER_IS_MALE = "genderIsMale";
	private static final String TAG_USER_PROFILE_BIRTHDATE = "birthdate";
	// groupContainer tags
	private static final String TAG_GROUP_CONTAINER = "GroupContainer";
	private static final String TAG_GROUP_CONTAINER_TITLE = "title";
	private static final String TAG_GROUP_CONTAINER_ROOTITEMID = "rootItemId";
	// itemMembership tags
	private static final String TAG_ITEM_MEMBERSHIP = "ItemMembership";
	/**
	 * creationDate is shared with GroupMembership. Each loader sees it only inside its own
	 * element.
	 */
	private static final String TAG_ITEM_MEMBERSHIP_CREATION_DATE = "creationDate";
	private static final String TAG_ITEM_MEMBERSHIP_GROUPITEM_ID = "groupItemId";
	// groupItem tags
	private static final String TAG_GROUP_ITEM = "GroupItem";
	private static final String TAG_GROUP_ITEM_ITEMTITLE = "itemTitle";
	private static final String TAG_GROUP_ITEM_ITEMNAME = "itemName";
	private static final String TAG_GROUP_ITEM_ITEMDESCR = "itemDescription";	
	private static final String TAG_GROUP_ITEM_STARTDATE = "startDate";
	private static final String TAG_GROUP_ITEM_ENDDATE = "endDate";
	// groupMembership tags
	private static final String TAG_GROUP_MEMBERSHIP = "GroupMembership";
	private static final String TAG_GROUP_MEMBERSHIP_USERID = "userId";
	private static final String TAG_GROUP_MEMBERSHIP_GROUPID = "groupId";
	private static final String TAG_GROUP_MEMBERSHIP_CREATION_DATE = "creationDate";
	// configInfo tags
	private static final String TAG_CONFIGINFO = "ConfigInfo";
	private static final String TAG_CONFIGINFO_OIDS = "oids";
	private static final String TAG_CONFIGINFO_ACTIVE_ID_NAME = "activeIdName";
	/**
	 * Wraps every string value in a ConfigInfo: each top-level oid, each filter oid, each key and
	 * each partner-filter content.
	 */
	private static final String TAG_CONFIGINFO_STRING = "String";
	private static final String TAG_CONFIGINFO_PARTNER_FILTERS = "partnersFilters";
	private static final String TAG_CONFIGINFO_ACTIVE_FILTERS = "activeFilters";
	private static final String TAG_CONFIGINFO_KEY = "key";
	private static final String TAG_CONFIGINFO_CONTENT = "content";
	private static final String TAG_CONFIGINFO_FILTER = "Filter";	
	/**
	 * Same text as TAG_CONFIGINFO_OIDS. The two are told apart by nesting, since this one only
	 * occurs inside a Filter element.
	 */
	private static final String TAG_CONFIGINFO_FILTER_OIDS = "oids";
	private static final String TAG_CONFIGINFO_FILTER_NAME = "name";
	private static final String TAG_CONFIGINFO_FILTER_PERSONAL_ID = "personalId";	
	
	// param tags
	private static final String TAG_PARAMS = "Param";
	/**
	 * The Param element above appears once per Param, directly inside its owner, with no wrapping
	 * list element.
	 */
	private static final String TAG_PARAMS_PARAMNAME = "paramName";
	private static final String TAG_PARAMS_PARAMTYPE = "paramType";
	private static final String TAG_PARAMS_INTVALUE = "intValue";
	private static final String TAG_PARAMS_STRINGVALUE = "stringValue";
	private static final String TAG_PARAMS_BOOLVALUE = "boolValue";
	private static final String TAG_PARAMS_BYTEARRAYVALUE = "byteArrayValue";
	
	/**
	 * Caches the Class object for XMLUtils. The static initializer fills it in if it is still
	 * null.
	 */
	static Class xmlUtilsClass;
	
	static  {
		// Resolves this class by its fully qualified name, caches it in xmlUtilsClass, and names
		// LOG after it. A ClassNotFoundException is rethrown as NoClassDefFoundError, so class
		// initialisation fails instead of leaving LOG unset.
		Class cls = xmlUtilsClass;
		if (cls == null) {
			try {
				cls = Class.forName("org.sysavex.partnership.data.XMLUtils");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			xmlUtilsClass = cls;
		}
		LOG = Log.getLog(cls.getName());
	}
}
