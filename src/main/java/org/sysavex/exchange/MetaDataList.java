package org.sysavex.exchange;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.utils.StringUtils;

/**
 * The metadata is a collection of key and value
 * The key is a String and the values is a vector of String
 *
 */
public class MetaDataList {

    // XML tags
    private static final String TAG_METADATA_LIST = "MetadataList";
    private static final String TAG_METADATA = "metadata";
    private static final String TAG_KEY = "key";
    private static final String TAG_VALUES = "values";
    private static final String TAG_VALUE = "value";

    /** hashtable<String key, Vector<String> values> for this metadata list **/
    private Hashtable metadata;

    public MetaDataList() {
        metadata = new Hashtable();
    }

    /**
     * Constructor of the class
     * @param metaData the hashtable for the metadata
     */
    public MetaDataList(Hashtable metaData) {
        // Keeps the caller's table itself, not a copy, so later changes on either side show up in
        // both.
        this.metadata = metaData;
    }

    /**
     * Set the Metadata hashtable.
     * Note that if metadata are not inserted yet,
     * this function overwrite them.
     * @param metaData the hashtable for the metadata
     */
    public void setMetaData(Hashtable metaData) {
        // Replaces the whole table by reference, dropping every entry held so far.
        this.metadata = metaData;
    }

    /**
     *
     * @return the metadata hastable
     */
    public Hashtable getMetaData() {
        return metadata;
    }

    /**
     * write this Metadata List in a form of an XML string
     * @return a string represents this Metadatalist in the form of an XML
     * if a key has no values, it returns null.
     */
    public String toXMLstring() {
        // Keys come out in Hashtable enumeration order, not insertion order; values keep their
        // vector order. Keys and values must be Strings or the casts throw ClassCastException.
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("<" + TAG_METADATA_LIST + ">\n");
        String key;
        Enumeration em = metadata.keys();
        while (em.hasMoreElements()) {
            key = (String) em.nextElement();
            Vector values = (Vector) metadata.get(key);
            // A single key with an empty vector makes the whole result null, even if every other
            // key is fine.
            if (values.size() == 0) {
                return null;
            }
            strbuf.append("<" + TAG_METADATA + ">\n");
            strbuf.append("<" + TAG_KEY + ">");
            strbuf.append(StringUtils.writeEscaped(key, -1));
            strbuf.append("</" + TAG_KEY + ">\n");
            strbuf.append("<" + TAG_VALUES + ">\n");
            for (int index = 0; index < values.size(); index++) {
                strbuf.append("<" + TAG_VALUE + ">");
                strbuf.append(StringUtils.writeEscaped((String) values.elementAt(index), -1));
                strbuf.append("</" + TAG_VALUE + ">\n");
            }
            strbuf.append("</" + TAG_VALUES + ">\n");
            strbuf.append("</" + TAG_METADATA + ">\n");
        }
        strbuf.append("</" + TAG_METADATA_LIST + ">\n");
        return strbuf.toString();
    }

    /**
     * Load the MetaDataList from it expression in an XML String
     * If something wrong happends, the MetaDataList it not set.
     * @param xml a valid Metadata List XML string
     *
     */
    public void fromXMLString(String xml) {
        // Entries are collected in a fresh table and only installed at the end, so a parse error
        // or an early return leaves the current metadata untouched.
        Hashtable htb = new Hashtable();
        KXmlParser parser = new KXmlParser();
        try {
            parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, TAG_METADATA_LIST);
            boolean end = false;
            while (!end) {
                parser.nextTag();
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // Start tags other than metadata are not consumed here; the loop simply moves
                    // on to the next tag.
                    if (parser.getName().equals(TAG_METADATA)) {
                        loadHashtableEntryFromXML(parser, htb);
                    }
                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(TAG_METADATA_LIST)) {
                        end = true;
                    } else {
                        // Any closing tag other than MetadataList at this level abandons the load
                        // without changing the metadata.
                        return;
                    }
                }
            }
            setMetaData(htb);
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Load one entry from the Hashtable.
     */
    private static void loadHashtableEntryFromXML(KXmlParser parser, Hashtable htb) {
        // The key must come before its values. If values appear first, the entry is dropped and
        // parsing stops inside it. The caller then meets the closing metadata tag and abandons the
        // whole load.
        String key = null;
        try {
            parser.require(XmlPullParser.START_TAG, null, TAG_METADATA);
            boolean end = false;
            while (!end) {
                parser.nextTag();
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(TAG_KEY)) {
                        // A second key tag in the same entry replaces the first. A key repeated
                        // across entries keeps only the last values.
                        key = parser.nextText();
                    } else if (parser.getName().equals(TAG_VALUES)) {
                        Vector values = loadMDValuesFromXML(parser);
                        if (key != null && values != null) {
                            htb.put(key, values);
                        } else {
                            return;
                        }
                    }
                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(TAG_METADATA)) {
                        end = true;
                    } else {
                        return;
                    }
                }
            }
        } catch (XmlPullParserException ex) {
        } catch (IOException ex) {
        }
    }

    /**
     * Load the Values entry from the Hashtable
     * @returns the vector corresponding to the values in an XML entry or null if an error occurred
     */
    private static Vector loadMDValuesFromXML(KXmlParser parser) {
        // An empty values element yields an empty vector, which toXMLstring would refuse to write
        // back.
        Vector res = new Vector();
        try {
            parser.require(XmlPullParser.START_TAG, null, TAG_VALUES);
            boolean end = false;
            while (!end) {
                parser.nextTag();
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(TAG_VALUE)) {
                        res.addElement(parser.nextText());
                    }
                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(TAG_VALUES)) {
                        end = true;
                    } else {
                        return null;
                    }
                }
            }
        } catch (XmlPullParserException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
        return res;
    }
}
