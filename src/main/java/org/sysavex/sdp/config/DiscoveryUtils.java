package org.sysavex.sdp.config;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.data.ResourceParam;
import org.sysavex.utils.StringUtils;

/**
 * Set of utility functions associated with the discovery process
 */
public final class DiscoveryUtils {

	/**
	 * A private constructor so only the static methods are used.
	 */
	private DiscoveryUtils(){
	}

	/**
	 * Populate a ResourceDescription object with information from an XML
	 * @param res The destination resource description which will be loaded from the xml string
	 * @param xml The input xml string
	 * @return True if the specified xml was correctly loaded, false otherwise 
	 */
	public static boolean loadFromXML(ResourceDescription res, String xml){
		try {
			// Encodes as UTF-8 to match the charset the stream overload gives the parser. Every
			// Java platform must support UTF-8, so the catch is not expected to run.
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			return loadFromXML(res, is);
		} catch (UnsupportedEncodingException e) {
		}
		return false;
	}

	/**
	 * Populate a ResourceDescription object with information from an XML
	 * @param res The destination resource description which will be loaded from the xml string
	 * @param is The inputs stream associated with the xml file
	 * @return True if the specified xml was correctly loaded, false otherwise 
	 */
	public static boolean loadFromXML(ResourceDescription res, InputStream is){
		KXmlParser parser = new KXmlParser();    
		try {
			parser.setInput(is,"UTF-8");
			// Moves past leading whitespace to the root start tag, which the parser overload
			// requires to be ResDescr. Text before the root throws and yields false.
			parser.nextTag();
			return loadFromXML(res, parser);  
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Populate a ResourceDescription object with information from an XML
	 * @param res The destination resource description which will be loaded from the xml string
	 * @param parser The kxml XML generic parser
	 * @return True if the specified xml was correctly loaded, false otherwise 
	 */
	public static boolean loadFromXML(ResourceDescription res, KXmlParser parser){
		Vector params=new Vector();
		try { 
			// Precondition: the parser sits on the <ResDescr> start tag. Otherwise the exception
			// is caught and false is returned.
			parser.require(XmlPullParser.START_TAG, null,"ResDescr");
			boolean end=false;
			while (!end){
				// nextTag skips whitespace but throws on other text between tags.
				parser.nextTag();
				if(parser.getEventType()==XmlPullParser.START_TAG){
					// nextText reads through the element's end tag. A repeated element overwrites
					// the earlier value, so the last one wins.
					if (parser.getName().equals("chk")) {
						String text = parser.nextText();
						res.setChecksum(text);
					}
					if (parser.getName().equals("owner")) {
						String text = parser.nextText();
						res.setOwner(text);
					}
					if (parser.getName().equals("name")) {
						String text = parser.nextText();
						res.setResName(text);
					}		
					if (parser.getName().equals("type")) {
						String text = parser.nextText();
						res.setResType(text);
					}
					if (parser.getName().equals("uid")) {
						String text = parser.nextText();
						res.setUID(text);
					}	
					if (parser.getName().equals("ver")) {
						// The version is reset first so non-numeric text leaves 0. For example,
						// "<ver>x</ver>" gives 0 and "<ver>3</ver>" gives 3.
						res.setVersion(0);
						String text = parser.nextText();
						try{
							res.setVersion(Integer.parseInt(text));
						} catch (NumberFormatException e){
						}						
					}	
					// The nested loader consumes input through </ResPar>. If it fails, the whole
					// description fails, but fields already set on res stay set.
					if (parser.getName().equals("ResPar")) {
						ResourceParam newParam = new ResourceParam();
						boolean ok = loadFromXML(newParam, parser);
						if (!ok) return false;
						params.addElement(newParam);
					}
				} else if (parser.getEventType()==XmlPullParser.END_TAG){
					// Only the closing root ends the loop. An unrecognised child element is never
					// consumed, so its end tag lands here and the load fails.
					if( parser.getName().equals("ResDescr")){
						end=true;
					} else {
						return false;
					}
				}
			}
			// Params are attached only on success, in document order.
			res.setParams(toResourceParamArray(params));
			return true;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Populate a ResourceParam object with information from an XML
	 * @param res The destination resource param which will be loaded from the xml string
	 * @param parser The kxml XML generic parser
	 * @return True if the specified xml was correctly loaded, false otherwise 
	 */
	public static boolean loadFromXML(ResourceParam res, KXmlParser parser){
		try { 
			parser.require(XmlPullParser.START_TAG, null,"ResPar");
			boolean end=false;
			while (!end){
				parser.nextTag();
				if(parser.getEventType()==XmlPullParser.START_TAG){
					// A repeated n or v overwrites the earlier value.
					if (parser.getName().equals("n")) {
						String text = parser.nextText();
						res.setName(text);
					}
					if (parser.getName().equals("v")) {
						String text = parser.nextText();
						res.setValue(text);
					}
				} else if(parser.getEventType()==XmlPullParser.END_TAG){
					// Any end tag other than </ResPar> means an unrecognised child, and the load
					// fails.
					if( parser.getName().equals("ResPar")){
						end=true;
					} else {
						return false;
					}
				}
			}
			return true;
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Convert a Vector of ResourceParam objects to an array of ResourceParam objects
	 * @param vec The input vector
	 * @return An array of ResourceParam object
	 */
	public static ResourceParam[] toResourceParamArray(Vector vec) {
		// Every element must be a ResourceParam, or the cast throws ClassCastException.
		ResourceParam res[] = new ResourceParam[vec.size()];
		for (int x=0; x<vec.size(); x++){
			res[x] = (ResourceParam) vec.elementAt(x);
		}
		return res;
	}

	/**
	 * Convert this ResourceDescription to an XML string representation
	 * @param res The input ResourceDescription object
	 * @return A string containing the XML representation of this resource description 
	 */
	public static String toXmlString(ResourceDescription res){
		StringBuffer xmlAsString=new StringBuffer();
		toXmlString(res, xmlAsString);
		return xmlAsString.toString();
	}

	/**
	 * Convert this ResourceDescription to an XML string representation
	 * @param res The input ResourceDescription object which has to be converted to a string
	 * @param xmlAsString A reference to the string buffer which will be used to build the XML string
	 */
	public static void toXmlString(ResourceDescription res, StringBuffer xmlAsString) {
		xmlAsString.append("<ResDescr>\n");
		xmlAsString.append("<chk>");
		xmlAsString.append(res.getChecksum());
		xmlAsString.append("</chk>\n");
		xmlAsString.append("<owner>");
		xmlAsString.append(StringUtils.writeEscaped(res.getOwner(),-1));
		xmlAsString.append("</owner>\n");
		// Params are written between owner and name. The loader accepts children in any order, so
		// this order does not affect reading back.
		ResourceParam params[] = res.getParams();	
		for (int x=0; x<res.getParams().length;x++){
			toXmlString(params[x], xmlAsString);
		}
		xmlAsString.append("<name>");
		xmlAsString.append(StringUtils.writeEscaped(res.getResName(),-1));
		xmlAsString.append("</name>\n");
		xmlAsString.append("<type>");
		xmlAsString.append(StringUtils.writeEscaped(res.getResType(),-1));
		xmlAsString.append("</type>\n");
		xmlAsString.append("<uid>");
		xmlAsString.append(StringUtils.writeEscaped(res.getUID(),-1));
		xmlAsString.append("</uid>\n");
		xmlAsString.append("<ver>");
		xmlAsString.append(StringUtils.writeEscaped(""+res.getVersion(),-1));
		xmlAsString.append("</ver>\n");
		xmlAsString.append("</ResDescr>\n");
	}

	/**
	 * Convert this ResourceParam to an XML string representation
	 * @param param The input ResourceParam object which has to be converted to a string
	 * @param xmlAsString A reference to the string buffer which will be used to build the XML string
	 */
	public static void toXmlString(ResourceParam param, StringBuffer xmlAsString) {
		xmlAsString.append("<ResPar>\n");
		xmlAsString.append("<n>");
		xmlAsString.append(StringUtils.writeEscaped(param.getName(),-1));
		xmlAsString.append("</n>\n");
		xmlAsString.append("<v>");
		xmlAsString.append(StringUtils.writeEscaped(param.getValue(),-1));
		xmlAsString.append("</v>\n");
		xmlAsString.append("</ResPar>\n");
	}

	/**
	 * Merge the two vector of resource descriptions received as parameter
	 * removing duplicated elements and creating a new vector with all distinct
	 * results.
	 * @param res1 Vector of ResourceDescription objects which has to be inserted 
	 * inside the new vector.
	 * @param res2 Vector of ResourceDescription objects which has to be inserted 
	 * inside the new vector.
	 * @return A new vector containing only one element for two or more elements that
	 * are the same in the two input vectors.
	 */
	public static Vector removeDescriptionDuplicates(Vector res1, Vector res2) {
		// Both null gives null. A single null is treated as empty.
		if (res1==null && res2==null) return null;
		if (res1==null) res1=new Vector();
		if (res2==null) res2=new Vector();
		Vector res = new Vector(); 
		// For each isSame pair the newer one is added. When tmpRes1 is not newer, including ties,
		// the res2 element is taken. An element matching several in res2 adds one entry per match.
		for (int y=0; y<res1.size(); y++){
			ResourceDescription tmpRes1 = (ResourceDescription) res1.elementAt(y);
			boolean found=false;
			for (int x=0; x<res2.size(); x++){			
				ResourceDescription tmpRes2 = (ResourceDescription) res2.elementAt(x);
				if (tmpRes1.isSame(tmpRes2)){
					//Add only the most recent of the two
					if(tmpRes1.isNewer(tmpRes2)){
						res.addElement(tmpRes1);
					} else {
						res.addElement(tmpRes2);
					}
				}
			}
		}
		// Adds res1 elements with no isSame match in the result.
		for (int y=0; y<res1.size(); y++){
			ResourceDescription tmpRes1 = (ResourceDescription) res1.elementAt(y);
			boolean found=false;
			for (int x=0; x<res.size(); x++){			
				ResourceDescription tmpRes2 = (ResourceDescription) res.elementAt(x);
				if (tmpRes1.isSame(tmpRes2)){
					found=true;
				}
			}
			if (!found){
				res.addElement(tmpRes1);
			}
		}
		// Then adds unmatched res2 elements. For example, res1 {A1,B} and res2 {A2,C} with A2
		// newer give {A2,B,C}.
		for (int y=0; y<res2.size(); y++){
			ResourceDescription tmpRes2 = (ResourceDescription) res2.elementAt(y);
			boolean found=false;
			for (int x=0; x<res.size(); x++){			
				ResourceDescription tmpRes1 = (ResourceDescription) res.elementAt(x);
				if (tmpRes1.isSame(tmpRes2)){
					found=true;
				}
			}
			if (!found){
				res.addElement(tmpRes2);
			}
		}
		return res;
	}

	/**
	 * Remove duplicated elements inside a vector of resource descriptions.
	 * @param res A vector containing instances of ResourceDescription objects
	 */
	public static void removeDescriptionDuplicates(Vector res) {
		// Works in place. On the first duplicate it removes the older element, or the one at y on
		// a tie. It then restarts the scan from the beginning by recursion, so the recursion depth
		// equals the number of removals.
		for (int y=0; y<res.size(); y++){
			ResourceDescription tmpRes1 = (ResourceDescription) res.elementAt(y);
			for (int x=y+1; x<res.size(); x++){			
				ResourceDescription tmpRes2 = (ResourceDescription) res.elementAt(x);
				if (tmpRes1.isSame(tmpRes2)){
					//Keep only the most recent of the two
					if(tmpRes1.isNewer(tmpRes2)){
						res.removeElementAt(x);
					} else {
						res.removeElementAt(y);
					}
					removeDescriptionDuplicates(res);
					return;
				}
			}
		}
	}

}
