/*
 * Converts an exchange table, a Hashtable from file-signature Strings to Vectors of alternating
 * local-file String and start-date Long, to and from an XML text. toXmlString walks the table and
 * writes each entry as a FileSignature element followed by a Vector element. loadFromXmlString
 * turns the text into UTF-8 bytes and hands a KXmlParser to a chain of private loaders, one per
 * element, which read in that same order. Each loader starts on its own start tag and returns with
 * the parser on its matching end tag. The loaders report errors by returning null rather than
 * throwing.
 */
package org.sysavex.exchange.utils;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.StringUtils;

/**
 * This class provides utilisaty methods to manipulate
 * table storing informations about the exchanges.
 * These table are loaded from and saved to XML strings
 */
public final class ExchangeTableUtils {

    /**
     * Built once in the static initializer, named after this class's fully qualified name.
     */
    private static final IbiLoggerInterface LOG;
    /**
     * The tag names below are shared by the writer and the reader, so renaming one changes the
     * format both ways and stops earlier saved text from loading.
     */
    private static final String TAG_HASHTABLE = "Hashtable";
    private static final String TAG_VECTOR = "Vector";
    private static final String TAG_FILE_SIGNATURE = "FileSignature";
    private static final String TAG_LOCAL_FILE = "LocalFile";
    private static final String TAG_START_DATE = "StartDate";
    private static final String TAG_STRING = "String";

    /**
     * Read by the static initializer; while it is null the class is looked up by name and the
     * result is stored back here.
     */
    static Class loggerClass = null;

    static {
        // Class.forName on this class's own name resolves the class that is being initialised.
        Class clazz = loggerClass;
        if (clazz == null) {
            try {
                clazz = Class.forName("org.sysavex.exchange.utils.ExchangeTableUtils");
            } catch (ClassNotFoundException e) {
                // A static initializer cannot throw the checked ClassNotFoundException, so it is
                // rethrown as an Error.
                throw new java.lang.NoClassDefFoundError(e.getMessage());
            }
            loggerClass = clazz;
        }
        LOG = Log.getLog(clazz.getName());
    }

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private ExchangeTableUtils() {
    }

    /**
     * This function write an XML string representation of an exchange table
     *
     * @param exchangeHashtable the hashtable to be serialized
     * if the hashtable is <tt>null</tt>, this function returns <tt>null</tt>.
     * @return the string representation of this hashtable
     * the tag are <tt>Hashtable</tt>, <tt>FileSignature</tt>,
     * <tt>Vector</tt>, <tt>LocalFile</tt>, <tt>StartDate</tt> and
     * <tt>String</tt>
     */
    public static StringBuffer toXmlString(Hashtable exchangeHashtable) {
        // A null table gives null rather than an empty Hashtable element.
        if (exchangeHashtable == null) {
            return null;
        }
        String filesignature;
        StringBuffer strbuf = new StringBuffer();
        String localfile;
        String startdate;
        Vector vect;
        // For example, "s1" mapped to ["a.txt", 42] gives Hashtable, FileSignature/String "s1",
        // then Vector holding LocalFile/String "a.txt" and StartDate/String "42". Keys come out in
        // the Hashtable's enumeration order, not insertion order.
        strbuf.append("<" + TAG_HASHTABLE + ">\n");
        Enumeration em = exchangeHashtable.keys();
        while (em.hasMoreElements()) {
            filesignature = (String) em.nextElement();
            strbuf.append("<" + TAG_FILE_SIGNATURE + ">\n");
            strbuf.append("<" + TAG_STRING + ">");
            strbuf.append(StringUtils.writeEscaped(filesignature, -1));
            strbuf.append("</" + TAG_STRING + ">\n");
            strbuf.append("</" + TAG_FILE_SIGNATURE + ">\n");
            vect = (Vector) exchangeHashtable.get(filesignature);
            strbuf.append("<" + TAG_VECTOR + ">\n");
            Enumeration vectem = vect.elements();
            // Each pass takes two elements, so every Vector must hold an even count in String,
            // Long order; an odd count runs past the end on the second nextElement.
            while (vectem.hasMoreElements()) {
                localfile = (String) vectem.nextElement();
                startdate = ((Long) vectem.nextElement()).toString();
                strbuf.append("<" + TAG_LOCAL_FILE + ">\n");
                strbuf.append("<" + TAG_STRING + ">");
                strbuf.append(StringUtils.writeEscaped(localfile, -1));
                strbuf.append("</" + TAG_STRING + ">\n");
                strbuf.append("</" + TAG_LOCAL_FILE + ">\n");
                strbuf.append("<" + TAG_START_DATE + ">\n");
                strbuf.append("<" + TAG_STRING + ">");
                // The date is the Long's decimal text, so it is appended without escaping, unlike
                // the two strings.
                strbuf.append(startdate);
                strbuf.append("</" + TAG_STRING + ">\n");
                strbuf.append("</" + TAG_START_DATE + ">\n");
            }
            strbuf.append("</" + TAG_VECTOR + ">\n");
        }
        strbuf.append("</" + TAG_HASHTABLE + ">\n");
        return strbuf;
    }

    /**
     * Load an internal representation of an exchange table
     * from it XML string representation
     * @param stringToLoad the XML string representation to decode
     * @return the hashtable or <tt>null</tt> if something is wrong
     */
    public static Hashtable loadFromXmlString(String stringToLoad) {
        // Null input gives null, matching what toXmlString returns for a null table.
        if (stringToLoad == null) {
            return null;
        }
        InputStream is;
        try {
            is = new ByteArrayInputStream(stringToLoad.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e1) {
            return null;
        }
        Hashtable resultHsh = null;
        KXmlParser parser = new KXmlParser();

        // The bytes are produced as UTF-8 and the parser is told the same encoding, so non-ASCII
        // signatures and file names survive the trip.
        try {
            parser.setInput(is, "UTF-8");
            // Moves to the first start tag, which loadHashtableFromXML then requires to be
            // Hashtable.
            parser.nextTag();
            resultHsh = ExchangeTableUtils.loadHashtableFromXML(parser);
            return resultHsh;

        } catch (XmlPullParserException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Load the Hashtable from an XML tree
     */
    private static Hashtable loadHashtableFromXML(KXmlParser parser) {
        Hashtable hth = null;

        try {
            parser.require(XmlPullParser.START_TAG, null, TAG_HASHTABLE);
            boolean end = false;
            hth = new Hashtable();
            while (!end) {
                parser.nextTag();
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // Start tags other than FileSignature are not consumed here; the next end tag
                    // read will be theirs, which is not Hashtable, so the whole load returns null.
                    if (parser.getName().equals(TAG_FILE_SIGNATURE)) {
                        String filesignature = ExchangeTableUtils.loadFileSignatureFromXML(parser);
                        // loadFileSignatureFromXML leaves the parser on the FileSignature end tag;
                        // this step moves it onto the Vector start tag that loadVectorFromXML
                        // requires.
                        parser.nextTag();
                        Vector vect = ExchangeTableUtils.loadVectorFromXML(parser);
                        // A signature seen twice keeps only the Vector read last, since put
                        // replaces the earlier value.
                        hth.put(filesignature, vect);
                    }
                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(TAG_HASHTABLE)) {
                        end = true;
                    } else {
                        // Any end tag other than Hashtable here means the structure is not what
                        // toXmlString writes, and the table read so far is dropped.
                        return null;
                    }
                }
            }
        } catch (XmlPullParserException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }

        return hth;
    }

    /**
     * Load the local file name from an XML fragment
     */
    private static String loadLocalFileFromXML(KXmlParser parser) {

        String lf = null;
        try {
            parser.require(XmlPullParser.START_TAG, null, TAG_LOCAL_FILE);
            boolean end = false;
            while (!end) {
                parser.nextTag();
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(TAG_STRING)) {
                        // nextText leaves the parser on the String end tag, so the next nextTag
                        // reaches the LocalFile end tag. With several String children the last one
                        // wins; with none the result is null.
                        lf = parser.nextText();
                    }
                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(TAG_LOCAL_FILE)) {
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
        return lf;
    }

    /**
     * Load the start date from an XML fragment
     */
    private static Long loadStartDateFromXML(KXmlParser parser) {
        // Stays null when the element has no String child.
        Long sd = null;
        try {
            parser.require(XmlPullParser.START_TAG, null, TAG_START_DATE);
            boolean end = false;
            while (!end) {
                parser.nextTag();
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(TAG_STRING)) {
                        String sdstr = parser.nextText();
                        // Long.parseLong throws NumberFormatException for text that is not a
                        // decimal long, and only XmlPullParserException and IOException are caught
                        // in these methods. For example, "42" gives a Long of 42.
                        sd = new Long(Long.parseLong(sdstr));
                    }
                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(TAG_START_DATE)) {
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
        return sd;
    }

    /**
     * Load the file signature from an XML fragment
     */
    private static String loadFileSignatureFromXML(KXmlParser parser) {
        // Same pattern as loadLocalFileFromXML: the last String child wins and the parser ends on
        // the FileSignature end tag.
        String fs = null;
        try {
            parser.require(XmlPullParser.START_TAG, null, TAG_FILE_SIGNATURE);
            boolean end = false;
            while (!end) {
                parser.nextTag();
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals(TAG_STRING)) {
                        fs = parser.nextText();
                    }
                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(TAG_FILE_SIGNATURE)) {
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
        return fs;
    }

    /**
     * Load the vector of related local file through an
     * Exchange file signature entry
     * @returns a vector in the form <String, Long>
     */
    private static Vector loadVectorFromXML(KXmlParser parser) {
        Vector vect = null;

        try {
            parser.require(XmlPullParser.START_TAG, null, TAG_VECTOR);
            boolean end = false;
            vect = new Vector();
            while (!end) {
                parser.nextTag();
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // Elements are appended in document order, so the String, Long alternation of
                    // the result follows the order of LocalFile and StartDate in the text.
                    // Whatever a helper returns, null included, is appended.
                    if (parser.getName().equals(TAG_LOCAL_FILE)) {
                        String lf = ExchangeTableUtils.loadLocalFileFromXML(parser);
                        vect.addElement(lf);
                    } else if (parser.getName().equals(TAG_START_DATE)) {
                        Long sd = ExchangeTableUtils.loadStartDateFromXML(parser);
                        vect.addElement(sd);
                    }
                } else if (parser.getEventType() == XmlPullParser.END_TAG) {
                    if (parser.getName().equals(TAG_VECTOR)) {
                        end = true;
                    } else {
                        // An unexpected end tag makes the whole Vector null instead of returning a
                        // partial one.
                        return null;
                    }
                }
            }
        } catch (XmlPullParserException ex) {
            return null;
        } catch (IOException ex) {
            return null;
        }
        return vect;
    }
}
