/*
 * Converts broker events, topics, event filters and topic filters to and from flat XML, where a
 * root element names the kind and each child element holds one field as text. The writers build
 * the string by hand: they pass free-text fields through escapeXml, write dates as epoch
 * milliseconds and write event data as Base64. The loaders pull-parse the string with KXmlParser
 * and collect each known child into a local variable that starts with a default. Only after the
 * root's end tag do they build the object through its constructor and setters. Each loader reads
 * the same tag constants its writer emits, so a tag rename changes both sides of the wire format
 * at once.
 */
package org.sysavex.broker.common;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.sysavex.utils.Base64;

/**
 * This class contains a set of utilities for the IBIBROKER
 * <p>
 * It provide functions to convert event and topics to and from XML representation 
 */
public class BrokerUtils {

	/**
	 * Root element names; each loader calls require on its root so that a document of another kind
	 * fails at once with XmlPullParserException.
	 */
	public static final String IBIEVENT_TAG="IbiEvent";
	public static final String IBITOPIC_TAG="IbiTopic";
	public static final String IBITOPIC_FILTER_TAG="IbiTopicFilter";
	public static final String IBIEVENT_FILTER_TAG="IbiEventFilter";
	
	/**
	 * Child element names shared by every writer and loader. Changing a value breaks reading of
	 * XML produced before the change, because unknown children are skipped and the field keeps its
	 * default.
	 */
	public final static String NAME_TAG = "Name";
	public final static String TYPE_TAG = "Type";
	public final static String CATEGORY_TAG = "Category";
	public final static String DURATION_TAG = "Duration";
	public final static String REGISTRED_ID_TAG = "RegistredID";
	public final static String OWNER_TAG = "Owner";
	public final static String PUBLISHER_TAG = "Publisher";
	public final static String RELATED_TOPIC_TAG = "RelatedTopic";
	public final static String DESC_TAG = "Description";
	public final static String LOCATION_TAG = "Location";
	public final static String DATA_TAG = "Data";
	public final static String PUBLICATION_DATE_TAG="PublicationDate";
	public final static String REGISTRATION_DATE_TAG="RegistrationDate";
	public final static String READ_ACCESS_TAG="readAccessForALL";
	public final static String WRITE_ACCESS_TAG="writeAccessForALL";
	
	/**
	 * Encodes the XML markup characters of a value for use as element text
	 * @param value the value to encode
	 * @return the encoded text
	 */
	private static String escapeXml(Object value) {
		// A null value becomes the four-character text "null". Example: "a<b & c" becomes "a&lt;b
		// &amp; c", and nextText in the loaders turns the entities back into the original
		// characters. Quotes are left as they are because the result is only used as element
		// content, never as an attribute.
		String text = String.valueOf(value);
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Writes one child per field in a fixed order; loadIbiEventFromXMLString accepts the children
	 * in any order.
	 */
	public static String createIbiEventXMLString(IbiTopicEvent ibiEvent) {

		StringBuffer result = new StringBuffer(); 

		result.append("<IbiEvent>\n");

		result.append("<"+NAME_TAG+">");
		result.append(escapeXml(ibiEvent.getName()));
		result.append("</"+NAME_TAG+">\n");

		result.append("<"+TYPE_TAG+">");
		result.append(escapeXml(ibiEvent.getType()));
		result.append("</"+TYPE_TAG+">\n");

		
		result.append("<"+REGISTRED_ID_TAG+">");
		result.append(escapeXml(ibiEvent.getRegistredID()));
		result.append("</"+REGISTRED_ID_TAG+">\n");

		result.append("<"+PUBLISHER_TAG+">");
		result.append(escapeXml(ibiEvent.getPublisher()));
		result.append("</"+PUBLISHER_TAG+">\n");
		
		result.append("<"+CATEGORY_TAG+">");
		// The category is an int, so its decimal text needs no escaping and is read back with
		// Integer.parseInt.
		result.append(ibiEvent.getEventCategory()+"");
		result.append("</"+CATEGORY_TAG+">\n");
		
		result.append("<"+DESC_TAG+">");
		result.append(escapeXml(ibiEvent.getDescription()));
		result.append("</"+DESC_TAG+">\n");

		result.append("<"+RELATED_TOPIC_TAG+">");
		result.append(escapeXml(ibiEvent.getRelatedTopicID()));
		result.append("</"+RELATED_TOPIC_TAG+">\n");
		
		result.append("<"+DURATION_TAG+">");
		// Writes the duration's value string, which EventDuration.valueOf maps back to the shared
		// instance on load (for example "day" to EventDuration.day).
		result.append(ibiEvent.getEventDuration().toString());
		result.append("</"+DURATION_TAG+">\n");

		result.append("<"+LOCATION_TAG+">");
		result.append(escapeXml(ibiEvent.getLocation()));
		result.append("</"+LOCATION_TAG+">\n");
		
		result.append("<"+PUBLICATION_DATE_TAG+">");
		// Writes the date as milliseconds since the epoch, for example 1000 for one second after
		// it, so the loader can rebuild it exactly with new Date(Long.parseLong(...)).
		result.append(ibiEvent.getPublicationDate().getTime()+"");
		result.append("</"+PUBLICATION_DATE_TAG+">\n");
		
		result.append("<"+DATA_TAG+">");
		// Binary payload goes through the Base64 helper so that arbitrary bytes survive as element
		// text; the loader decodes it with Base64.decode.
		result.append(Base64.encode(ibiEvent.getData()));
		result.append("</"+DATA_TAG+">\n");
		
		result.append("</IbiEvent>");
		
		return result.toString();
	}


	/**
	 * Reads children until the IbiEvent end tag; a child that appears twice leaves the last value,
	 * and a child that is absent leaves the default set below.
	 */
	public static IbiTopicEvent loadIbiEventFromXMLString(String ibiEventXML)
	throws XmlPullParserException, IOException {
		String description="";
		String location="";
		String name="";
		String publisher="";
		// Stays null when no Data element is present, and is passed as null to the IbiTopicEvent
		// constructor.
		byte[] dataByte=null;
		String registredID="";
		String publicationDate="";
		String duration="";
		String relatedTopicID="";
		String type="";
		int category=0;
		
		KXmlParser parser = new KXmlParser();
		// Encodes to UTF-8 bytes and declares the same encoding to the parser, so non-ASCII text
		// round-trips unchanged.
		InputStream is = new ByteArrayInputStream(ibiEventXML.getBytes("UTF-8"));

		parser.setInput(is,"UTF-8");
		// nextTag skips leading whitespace and moves to the first tag; require then throws unless
		// that tag is the IbiEvent start tag.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, IBIEVENT_TAG);
		boolean end=false;
		while(end==false)
		{
			// Moves to the next start or end tag. After nextText the parser sits on the child's
			// end tag, so this call steps past it to the following child or the root's end tag.
			parser.nextTag();
			if(parser.getEventType()==XmlPullParser.START_TAG)
			{
				if(parser.getName().equals(NAME_TAG))
				{
					name=parser.nextText();
				}
				else if(parser.getName().equals(TYPE_TAG))
				{
					type=parser.nextText();
				}
				else 
				if(parser.getName().equals(LOCATION_TAG))
				{
					location=parser.nextText();
				}
				else if(parser.getName().equals(DESC_TAG))
				{
					description=parser.nextText();
				}
				else if(parser.getName().equals(DATA_TAG))
				{
					// nextText returns the element's text and throws if the element contains
					// nested tags; the same holds for the final else, which discards the text of
					// unknown children.
					dataByte=Base64.decode(parser.nextText());
				}
				else if(parser.getName().equals(CATEGORY_TAG))
				{
					// Throws NumberFormatException if the text is not a decimal int, for example
					// an empty Category element.
					category=Integer.parseInt(parser.nextText());
				}
				else if(parser.getName().equals(REGISTRED_ID_TAG))
				{
					registredID=parser.nextText();
				}
				else if(parser.getName().equals(PUBLISHER_TAG))
				{
					publisher=parser.nextText();
				}
				else if(parser.getName().equals(RELATED_TOPIC_TAG))
				{
					relatedTopicID=parser.nextText();
				}
				else if(parser.getName().equals(PUBLICATION_DATE_TAG))
				{
					publicationDate=parser.nextText();
				}
				else if(parser.getName().equals(DURATION_TAG))
				{
					duration=parser.nextText();
				}
				else
					parser.nextText();
		
			}
			else if(parser.getEventType()==XmlPullParser.END_TAG)
			{
				// Any end tag other than the root's is ignored and the loop continues; reaching
				// the end of input before the root closes makes the parser throw.
				if(parser.getName().equals(IBIEVENT_TAG))
				{
					end=true;
				}
			}
		}
		// The object is built only after the whole document is read, so a parse error yields no
		// partially filled event.
		IbiTopicEvent ibiEvent=new IbiTopicEvent(name,description,dataByte);
		ibiEvent.setLocation(location);
		ibiEvent.setRegistredID(registredID);
		ibiEvent.setType(type);
		ibiEvent.setPublisher(publisher);
		// If PublicationDate is absent, parseLong receives the empty default and throws
		// NumberFormatException.
		ibiEvent.setPublicationDate(new Date(Long.parseLong(publicationDate)));
		// If Duration is absent or its text is not one of the four known names, valueOf returns
		// null, and that null is what gets set.
		ibiEvent.setEventDuration(EventDuration.valueOf(duration));
		ibiEvent.setRelatedTopicID(relatedTopicID);
		ibiEvent.setEventCategory(category);

		return ibiEvent;

	}


	/**
	 * Same layout as the event writer, with Owner, RegistrationDate and the two access flags in
	 * place of the event-only fields.
	 */
	public static String createIbiTopicXMLString(IbiTopic ibiTopic) {
		StringBuffer result = new StringBuffer(); 

		result.append("<IbiTopic>\n");

		result.append("<"+NAME_TAG+">");
		result.append(escapeXml(ibiTopic.getName()));
		result.append("</"+NAME_TAG+">\n");

		result.append("<"+REGISTRED_ID_TAG+">");
		result.append(escapeXml(ibiTopic.getRegistredID()));
		result.append("</"+REGISTRED_ID_TAG+">\n");
		
		result.append("<"+TYPE_TAG+">");
		result.append(escapeXml(ibiTopic.getType()));
		result.append("</"+TYPE_TAG+">\n");

		result.append("<"+OWNER_TAG+">");
		result.append(escapeXml(ibiTopic.getOwner()));
		result.append("</"+OWNER_TAG+">\n");
		
		result.append("<"+CATEGORY_TAG+">");
		result.append(ibiTopic.getTopicCategory()+"");
		result.append("</"+CATEGORY_TAG+">\n");
		
		result.append("<"+DESC_TAG+">");
		result.append(escapeXml(ibiTopic.getDescription()));
		result.append("</"+DESC_TAG+">\n");

		result.append("<"+LOCATION_TAG+">");
		result.append(escapeXml(ibiTopic.getLocation()));
		result.append("</"+LOCATION_TAG+">\n");

		result.append("<"+REGISTRATION_DATE_TAG+">");
		// The long from getTime is appended directly as decimal milliseconds.
		result.append(ibiTopic.getRegistrationDate().getTime());
		result.append("</"+REGISTRATION_DATE_TAG+">\n");
		
		result.append("<"+READ_ACCESS_TAG+">");
		// Flags are written as the literals "true" or "false" to match the loader's check.
		result.append((ibiTopic.isReadAccessForAll()?"true":"false"));
		result.append("</"+READ_ACCESS_TAG+">\n");
		
		result.append("<"+WRITE_ACCESS_TAG+">");
		result.append((ibiTopic.isWriteAccessForAll()?"true":"false"));
		result.append("</"+WRITE_ACCESS_TAG+">\n");
		
		
		result.append("</IbiTopic>");
		
		
		return result.toString();
	}
	
	/**
	 * @param ibiTopicXML the topic XML string
	 * @return the topic in an IbiTopic class
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static IbiTopic loadIbiTopicFromXMLString(String ibiTopicXML)
	throws XmlPullParserException, IOException {
		String description="";
		String location="";
		String name="";
		String owner="";
		String registredID="";
		String registrationDate="";
		String type="";
		int category=0;
		// Both access flags default to true when their element is missing.
		boolean readAccess=true;
		boolean writeAccess=true;
		
		KXmlParser parser = new KXmlParser();
		InputStream is = new ByteArrayInputStream(ibiTopicXML.getBytes("UTF-8"));

		parser.setInput(is,"UTF-8");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, IBITOPIC_TAG);
		boolean end=false;
		while(end==false)
		{
			parser.nextTag();
			if(parser.getEventType()==XmlPullParser.START_TAG)
			{
				if(parser.getName().equals(NAME_TAG))
				{
					name=parser.nextText();
				}
				else 
				if(parser.getName().equals(LOCATION_TAG))
				{
					location=parser.nextText();
				}
				else if(parser.getName().equals(DESC_TAG))
				{
					description=parser.nextText();
				}
				else if(parser.getName().equals(TYPE_TAG))
				{
					type=parser.nextText();
				}
				else if(parser.getName().equals(CATEGORY_TAG))
				{
					category=Integer.parseInt(parser.nextText());
				}
				else if(parser.getName().equals(REGISTRED_ID_TAG))
				{
					registredID=parser.nextText();
				}
				else if(parser.getName().equals(OWNER_TAG))
				{
					owner=parser.nextText();
				}
				else if(parser.getName().equals(REGISTRATION_DATE_TAG))
				{
					registrationDate=parser.nextText();
				}
				else if(parser.getName().equals(READ_ACCESS_TAG))
				{
					// Only the exact text "false" clears the flag; "FALSE", "no" or an empty
					// element all leave it true.
					readAccess=!(parser.nextText().equals("false"));
				}
				else if(parser.getName().equals(WRITE_ACCESS_TAG))
				{
					writeAccess=!(parser.nextText().equals("false"));
				}
				else
					parser.nextText();
		
			}
			else if(parser.getEventType()==XmlPullParser.END_TAG)
			{
				if(parser.getName().equals(IBITOPIC_TAG))
				{
					end=true;
				}
			}
		}
		// The description goes to the constructor and is set again on the next line with the same
		// value.
		IbiTopic ibiTopic=new IbiTopic(name,description);
		ibiTopic.setLocation(location);
		ibiTopic.setDescription(description);
		ibiTopic.setRegistredID(registredID);
		ibiTopic.setOwner(owner);
		ibiTopic.setType(type);
		// If RegistrationDate is absent, parseLong of the empty default throws
		// NumberFormatException.
		ibiTopic.setRegistrationDate(Long.parseLong(registrationDate));
		ibiTopic.setReadAccessForAll(readAccess);
		ibiTopic.setWriteAccessForAll(writeAccess);
		ibiTopic.setTopicCategory(category);
		
		return ibiTopic;
	}
	
	/**
	 * @param ibiEventFilter the IbiEventFilter to convert
	 * @return the filter converted in an XML string
	 */
	public static String createIbiEventFilterXMLString(IbiEventFilter ibiEventFilter) {
		
		// Writes the filter's stored strings as they are, including regular-expression patterns
		// and date conditions such as "$-" followed by milliseconds; only the XML markup
		// characters are escaped.
		StringBuffer result = new StringBuffer(); 

		result.append("<IbiEventFilter>\n");

		result.append("<"+NAME_TAG+">");
		result.append(escapeXml(ibiEventFilter.getName()));
		result.append("</"+NAME_TAG+">\n");
		
		result.append("<"+REGISTRED_ID_TAG+">");
		result.append(escapeXml(ibiEventFilter.getRegistredID()));
		result.append("</"+REGISTRED_ID_TAG+">\n");

		result.append("<"+TYPE_TAG+">");
		result.append(escapeXml(ibiEventFilter.getType()));
		result.append("</"+TYPE_TAG+">\n");
		
		result.append("<"+PUBLISHER_TAG+">");
		result.append(escapeXml(ibiEventFilter.getPublisher()));
		result.append("</"+PUBLISHER_TAG+">\n");
		
		result.append("<"+DESC_TAG+">");
		result.append(escapeXml(ibiEventFilter.getDescription()));
		result.append("</"+DESC_TAG+">\n");

		result.append("<"+LOCATION_TAG+">");
		result.append(escapeXml(ibiEventFilter.getLocation()));
		result.append("</"+LOCATION_TAG+">\n");
				
		result.append("<"+PUBLICATION_DATE_TAG+">");
		// The publication date is already a String in the filter (a condition like "$+1000" or
		// plain milliseconds), so it is written without conversion.
		result.append(escapeXml(ibiEventFilter.getPublicationDate()+""));
		result.append("</"+PUBLICATION_DATE_TAG+">\n");
		
		result.append("<"+RELATED_TOPIC_TAG+">");
		result.append(escapeXml(ibiEventFilter.getTopicID()));
		result.append("</"+RELATED_TOPIC_TAG+">\n");
		
		result.append("</IbiEventFilter>");
		
		return result.toString();

	}
	
	/**
	 * Mirrors createIbiEventFilterXMLString and returns a filter whose fields hold the raw pattern
	 * strings.
	 */
	public static IbiEventFilter loadIbiEventFilterFromXMLString(String ibiEventFilterXML)
	throws XmlPullParserException, IOException {
		String description="";
		String name="";
		String owner="";
		String registredID="";
		String topicID="";
		String publicationDate="";
		String location="";
		String type="";
		
		KXmlParser parser = new KXmlParser();
		InputStream is = new ByteArrayInputStream(ibiEventFilterXML.getBytes("UTF-8"));

		parser.setInput(is,"UTF-8");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, IBIEVENT_FILTER_TAG);
		boolean end=false;
		while(end==false)
		{
			parser.nextTag();
			if(parser.getEventType()==XmlPullParser.START_TAG)
			{
				if(parser.getName().equals(NAME_TAG))
				{
					name=parser.nextText();
				}
				else 
				if(parser.getName().equals(LOCATION_TAG))
				{
					location=parser.nextText();
				}
				else if(parser.getName().equals(REGISTRED_ID_TAG))
				{
					registredID=parser.nextText();
				}
				else if(parser.getName().equals(TYPE_TAG))
				{
					type=parser.nextText();
				}
				else if(parser.getName().equals(PUBLISHER_TAG))
				{
					// The Publisher element is held in a local named owner and later passed to
					// setPublisher, so it round-trips to the same field.
					owner=parser.nextText();
				}
				else if(parser.getName().equals(PUBLICATION_DATE_TAG))
				{
					publicationDate=parser.nextText();
				}
				else if(parser.getName().equals(DESC_TAG))
				{
					description=parser.nextText();
				}
				else if(parser.getName().equals(RELATED_TOPIC_TAG))
				{
					topicID=parser.nextText();
				}
				else
					parser.nextText();
		
			}
			else if(parser.getEventType()==XmlPullParser.END_TAG)
			{
				if(parser.getName().equals(IBIEVENT_FILTER_TAG))
				{
					end=true;
				}
			}
		}
		// Fields with no matching element keep the empty default, which differs from the "[\s\S]*"
		// pattern that any() stores.
		IbiEventFilter ibiEventFilter=new IbiEventFilter();
		ibiEventFilter.setName(name);
		ibiEventFilter.setLocation(location);
		ibiEventFilter.setDescription(description);
		ibiEventFilter.setPublisher(owner);
		ibiEventFilter.setRegistredID(registredID);
		ibiEventFilter.setType(type);
		// Calls the protected String overload, so the stored condition text, such as "$=1000", is
		// kept exactly and not reparsed as a Date.
		ibiEventFilter.setPublicationDate(publicationDate);
		ibiEventFilter.setTopicID(topicID);
		
		return ibiEventFilter;
	}
	
	/**
	 * The publisher is written under the Owner tag and the registration date under the
	 * PublicationDate tag; loadIbiTopicFilterFromXMLString reads those same tags back into
	 * publisher and registration date.
	 */
	public static String createIbiTopicFilterXMLString(IbiTopicFilter ibiTopicFilter) {
		
		StringBuffer result = new StringBuffer(); 

		result.append("<IbiTopicFilter>\n");

		result.append("<"+NAME_TAG+">");
		result.append(escapeXml(ibiTopicFilter.getName()));
		result.append("</"+NAME_TAG+">\n");
		
		result.append("<"+REGISTRED_ID_TAG+">");
		result.append(escapeXml(ibiTopicFilter.getRegistredID()));
		result.append("</"+REGISTRED_ID_TAG+">\n");
		
		result.append("<"+OWNER_TAG+">");
		result.append(escapeXml(ibiTopicFilter.getPublisher()));
		result.append("</"+OWNER_TAG+">\n");

		result.append("<"+TYPE_TAG+">");
		result.append(escapeXml(ibiTopicFilter.getType()));
		result.append("</"+TYPE_TAG+">\n");
		
		result.append("<"+LOCATION_TAG+">");
		result.append(escapeXml(ibiTopicFilter.getLocation()));
		result.append("</"+LOCATION_TAG+">\n");
				
		// The registration date is written as String text under the PublicationDate tag rather
		// than the RegistrationDate tag.
		result.append("<"+PUBLICATION_DATE_TAG+">");
		result.append(escapeXml(ibiTopicFilter.getRegistrationDate()+""));
		result.append("</"+PUBLICATION_DATE_TAG+">\n");
		
		result.append("</IbiTopicFilter>");
		
		return result.toString();

	}
	
	/**
	 * Reads the tags that createIbiTopicFilterXMLString writes. Any Description or other child is
	 * consumed by the final else and discarded.
	 */
	public static IbiTopicFilter loadIbiTopicFilterFromXMLString(String ibiTopicFilterXML)
	throws XmlPullParserException, IOException {
		String location="";
		String name="";
		String owner="";
		String registredID="";
		String publicationDate="";
		String type="";
		
		KXmlParser parser = new KXmlParser();
		InputStream is = new ByteArrayInputStream(ibiTopicFilterXML.getBytes("UTF-8"));

		parser.setInput(is,"UTF-8");
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, IBITOPIC_FILTER_TAG);
		boolean end=false;
		while(end==false)
		{
			parser.nextTag();
			if(parser.getEventType()==XmlPullParser.START_TAG)
			{
				if(parser.getName().equals(NAME_TAG))
				{
					name=parser.nextText();
				}
				else 
				if(parser.getName().equals(LOCATION_TAG))
				{
					location=parser.nextText();
				}
				else if(parser.getName().equals(REGISTRED_ID_TAG))
				{
					registredID=parser.nextText();
				}
				else if(parser.getName().equals(TYPE_TAG))
				{
					type=parser.nextText();
				}
				else if(parser.getName().equals(OWNER_TAG))
				{
					owner=parser.nextText();
				}
				else if(parser.getName().equals(PUBLICATION_DATE_TAG))
				{
					publicationDate=parser.nextText();
				}
				else
					parser.nextText();
		
			}
			else if(parser.getEventType()==XmlPullParser.END_TAG)
			{
				if(parser.getName().equals(IBITOPIC_FILTER_TAG))
				{
					end=true;
				}
			}
		}
		IbiTopicFilter ibiTopicFilter=new IbiTopicFilter();
		ibiTopicFilter.setName(name);
		ibiTopicFilter.setLocation(location);
		ibiTopicFilter.setType(type);
		ibiTopicFilter.setPublisher(owner);
		ibiTopicFilter.setRegistredID(registredID);
		// Passes the PublicationDate text straight to setRegistrationDate, which pairs it with the
		// tag choice in the writer.
		ibiTopicFilter.setRegistrationDate(publicationDate);
		
		return ibiTopicFilter;
	}
}
