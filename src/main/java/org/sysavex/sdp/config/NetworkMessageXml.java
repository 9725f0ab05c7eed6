package org.sysavex.sdp.config;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.sysavex.utils.Base64;
import org.sysavex.utils.DataBuffer;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.StringUtils;

/**
 * NetworkMessage encoded as XML
 * 
 * 
 */
public class NetworkMessageXml extends NetworkMessage {

	/**
	 * logger
	 */
	private static final IbiLoggerInterface LOG = Log.getLog(NetworkMessageXml.class.getName());

	/**
	 * create a new instance of NetworkMessage
	 * 
	 * @param msgId
	 *            the message Id
	 * @param senderId
	 *            the id of the sender
	 * @param destinationId
	 *            the id of the messageDestination
	 * @param msgType
	 *            the type of the message
	 * @param msgOperation
	 *            the operation to invoque or that as been invoqued
	 */
	public NetworkMessageXml(String msgId, String senderId, String destinationId, String msgType, String msgOperation) {
		super();
		setMsgId(msgId);
		setSenderId(senderId);
		setDestinationId(destinationId);
		setMsgType(msgType);
		setMsgOperation(msgOperation);
	}

	/**
	 * empty constructor
	 */
	public NetworkMessageXml() {
		super();
	}

	/**
	 * protected cloning constructor
	 * 
	 * @param msg
	 *            the object to clone
	 */
	protected NetworkMessageXml(NetworkMessageXml msg) {
		super(msg);
	}

	/**
	 * clone the object
	 * 
	 * @return the clone
	 */
	public Object clone() {
		return new NetworkMessageXml(this);
	}

	/**
	 * encode the message into UTF-8 chars stream
	 * 
	 * @see org.sysavex.sdp.config.NetworkMessage#encode()
	 */
	public byte[] encode() {
		// Returns null if UTF-8 is unavailable. encode(DataBuffer) catches the resulting exception
		// and returns false.
		try {
			String xml = NetworkMessageXml.toXmlString(this);

			return xml.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException ex) {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.sysavex.sdp.config.NetworkMessage#decode(byte[], int, int)
	 */
	protected boolean decode(byte[] data, int offset, int length) {
		// On success the parameter vectors are taken over by reference from the parsed message,
		// not copied element by element.
		NetworkMessage msg = readMessage(data, offset, length);
		if (msg == null) {
			return false;
		} else {
			setMsgId(msg.getMsgId());
			setSenderId(msg.getSenderId());
			setDestinationId(msg.getDestinationId());
			setMsgOperation(msg.getMsgOperation());
			setMsgType(msg.getMsgType());
			messageParameters = msg.messageParameters;
			keyIndex = msg.keyIndex;
		}
		return true;
	}

	/**
	 * data must not be null: data.length is read before any check.
	 */
	public boolean decode(byte[] data) {
		return this.decode(data, 0, data.length);
	}

	public boolean decode(java.io.InputStream is) {
		// Returns false on a null stream or any parse failure, leaving this message unchanged.
		NetworkMessage msg = loadFromXML(is);
		if (msg == null) {
			return false;
		} else {
			setMsgId(msg.getMsgId());
			setSenderId(msg.getSenderId());
			setDestinationId(msg.getDestinationId());
			setMsgOperation(msg.getMsgOperation());
			setMsgType(msg.getMsgType());
			messageParameters = msg.messageParameters;
			keyIndex = msg.keyIndex;
		}
		return true;		
	}

	
	
	/**
	 * convert the message to an XML representation
	 * 
	 * @param mess
	 *            the message to handle
	 * @return the message in XML format
	 * @throws java.io.UnsupportedEncodingException
	 */
	public static String toXmlString(NetworkMessage mess) throws java.io.UnsupportedEncodingException {
		// A null header field is written as the text "null" by String.valueOf, so it reads back as
		// "null", not null. Entry x pairs keyIndex[x] with messageParameters[x], and order is kept
		// on the wire.
		StringBuffer xmlAsString = new StringBuffer();
		xmlAsString.append("<NetworkMessage>\n");
		xmlAsString.append("<id>");
		xmlAsString.append(StringUtils.writeEscaped(String.valueOf(mess.getMsgId()), -1));
		xmlAsString.append("</id>\n");
		xmlAsString.append("<type>");
		xmlAsString.append(StringUtils.writeEscaped(String.valueOf(mess.getMsgType()), -1));
		xmlAsString.append("</type>\n");
		xmlAsString.append("<operation>");
		xmlAsString.append(StringUtils.writeEscaped(String.valueOf(mess.getMsgOperation()), -1));
		xmlAsString.append("</operation>\n");
		xmlAsString.append("<senderId>");
		xmlAsString.append(StringUtils.writeEscaped(String.valueOf(mess.getSenderId()), -1));
		xmlAsString.append("</senderId>\n");
		xmlAsString.append("<destinationId>");
		xmlAsString.append(StringUtils.writeEscaped(String.valueOf(mess.getDestinationId()), -1));
		xmlAsString.append("</destinationId>\n");
		for (int x = 0; x < mess.messageParameters.size(); x++) {
			byte[] k = (byte[]) mess.keyIndex.elementAt(x);
			// A null key gives a msgElement with no key attribute. Reading it back appends an
			// entry without a key.
			if (k != null)
				xmlAsString.append(new StringBuffer("<msgElement key=\"").append(StringUtils.writeEscaped(new String(k, "UTF-8"), '"')).append("\">").toString());
			else
				xmlAsString.append("<msgElement>");
			try {
				xmlAsString.append(StringUtils.writeEscaped(new String((byte[]) mess.messageParameters.elementAt(x), "UTF-8"), -1));
			} catch (java.io.UnsupportedEncodingException ex) {
				if (Log.DEBUG_MODE)
					LOG.error(new StringBuffer().append("ERROR XmlEncoding: ").append(ex.getMessage()).toString());
				return null;
			}
			xmlAsString.append("</msgElement>\n");
		}
		xmlAsString.append("</NetworkMessage>\n");
		// Written after the root end tag. loadFromXML stops at </NetworkMessage> and never reads
		// it.
		xmlAsString.append("<!-- end message -->\n");
		return xmlAsString.toString();
	}

	/**
	 * convert the message to an XML representation
	 * 
	 * @return the message in XML format
	 * @throws java.io.UnsupportedEncodingException
	 */
	public String toXmlString() throws java.io.UnsupportedEncodingException {
		return NetworkMessageXml.toXmlString(this);
	}

	/**
	 * read a message from bytes data and transform it to a "NetworkMessage" object
	 * 
	 * @param bytes
	 *            bytes in XML format
	 */
	public static NetworkMessage readMessage(byte[] bytes, int offset, int length) {
		try {
			KXmlParser parser = new KXmlParser();
			// Only bytes offset to offset+length are parsed. Returns null on any parse failure.
			parser.setInput(new ByteArrayInputStream(bytes, offset, length), "UTF-8");
			NetworkMessage res = NetworkMessageXml.loadFromXML(parser);
			return res;
		} catch (XmlPullParserException ex) {
			return null;
		}
	}

	/**
	 * read a message from bytes data and transform it to a "NetworkMessage" object
	 * 
	 * @param bytes
	 *            bytes in XML format
	 */
	public static NetworkMessage readMessage(byte[] bytes) {
		if (bytes == null)
			return null;
		return readMessage(bytes, 0, bytes.length);
	}

	/**
	 * convert an XML representation as a "NetworkMessage" object
	 * 
	 * @param is
	 *            the InputStream to read
	 * @return the NetworkMessage
	 */
	private static NetworkMessage loadFromXML(java.io.InputStream is) {
		if (is == null)
			return null;

		// Two threads decoding from the same stream object parse one message at a time.
		synchronized (is) {
			KXmlParser parser = new KXmlParser();
			try {
				parser.setInput(is, "UTF-8");
				return loadFromXML(parser);
			} catch (XmlPullParserException e) {
				if (Log.DEBUG_MODE)
					LOG.error(new StringBuffer().append("ERROR XmlPullParserException ").append(e.getMessage()).toString());
				return null;
			}
		}
	}

	/**
	 * convert an XML representation as a "NetworkMessage" object
	 * 
	 * @param parser
	 *            a reference to "KXmlParser" object
	 * @return the NetworkMessage
	 */
	public static NetworkMessageXml loadFromXML(KXmlParser parser) {
		try {
			// nextTag skips whitespace. The first element must be <NetworkMessage>, or require
			// throws and null is returned.
			parser.nextTag();
			parser.require(KXmlParser.START_TAG, null, "NetworkMessage");
			boolean end = false;
			NetworkMessageXml mess = new NetworkMessageXml();
			while (!end) {
				parser.nextTag();

				if (parser.getEventType() == KXmlParser.START_TAG) {
					if (parser.getName().equals("id")) {
						// nextText consumes the element's end tag, so the next nextTag lands on
						// the following sibling or the root end tag.
						String str = parser.nextText();
						mess.setMsgId(str);
					}
					if (parser.getName().equals("type")) {
						String str = parser.nextText();
						mess.setMsgType(str);
					}
					if (parser.getName().equals("operation")) {
						String str = parser.nextText();
						mess.setMsgOperation(str);
					}
					if (parser.getName().equals("senderId")) {
						String str = parser.nextText();
						mess.setSenderId(str);
					}
					if (parser.getName().equals("destinationId")) {
						String str = parser.nextText();
						mess.setDestinationId(str);
					}
					// A repeated key overwrites the earlier value at its index. A later duplicate
					// header element also wins.
					if (parser.getName().equals("msgElement")) {
						String key = parser.getAttributeValue(null, "key");
						String str = parser.nextText();
						mess.addPayload(key, str);
					}
				} else if (parser.getEventType() == KXmlParser.END_TAG) {
					// Any other end tag, such as from an unknown or empty element whose text was
					// not read, rejects the whole message.
					if (parser.getName().equals("NetworkMessage")) {
						end = true;
					} else {
						return null;
					}
				}
			}
			return mess;
		} catch (XmlPullParserException ex) {
			if (Log.DEBUG_MODE) {
				LOG.error(new StringBuffer().append("ERROR XmlPullParserException ").append(ex.getMessage()).append(parser.getText()).toString());
			}
		} catch (Exception ex) {
			if (Log.DEBUG_MODE) {
				LOG.error(new StringBuffer().append("ERROR IOException ").append(ex.getMessage()).append(parser.getText()).toString());
			}
		}
		return null;
	}

	/**
	 * A null key stores nothing and returns -1. The data is kept as Base64 text in UTF-8 bytes.
	 * getPayload(idx) returns that Base64 string, and getPayloadRaw(idx) decodes it.
	 */
	public synchronized int addPayloadRaw(String key, byte[] data) {
		try {

			if (key == null)
				return -1;
			byte[] kdata = key.getBytes("UTF-8");
			int idx = getIndex(key);
			// An existing key keeps its index and only its value is replaced.
			if (idx >= 0) {
				messageParameters.setElementAt(Base64.encode(data).getBytes("UTF-8"), idx);
				return idx;
			}
			kdata = key.getBytes("UTF-8");
			keyIndex.addElement(kdata);
			messageParameters.addElement(Base64.encode(data).getBytes("UTF-8"));
			return this.getParameterCount() - 1;
		} catch (java.io.UnsupportedEncodingException ex) {
			return -1;
		}
	}

	/**
	 * add a new parameter to the message
	 * 
	 * @param key
	 *            the key of the parameter
	 * @param message
	 *            the parameter
	 */
	public synchronized int addPayload(String key, String message) {
		byte[] kdata = (byte[]) null;
		try {
			// message must not be null; the resulting NullPointerException is not caught here.
			byte[] data = message.getBytes("UTF-8");
			int idx = -1;
			// Entries without a key are never matched, so each one is appended.
			if (key != null)
				idx = getIndex(key);
			if (idx >= 0) {
				messageParameters.setElementAt(data, idx);
				return idx;
			}
			if (key != null)
				kdata = key.getBytes("UTF-8");
			keyIndex.addElement(kdata);
			messageParameters.addElement(data);
			return this.getParameterCount() - 1;
		} catch (java.io.UnsupportedEncodingException ex) {
			return -1;
		}
	}

	/**
	 * get a String parameter from the message
	 * 
	 * @param index
	 *            the index of the parameter
	 */
	public String getPayload(int index) {
		try {
			// Indices past the end give null. A negative index throws in elementAt, which is
			// caught, so it also gives null.
			if (messageParameters.size() <= index)
				return null;
			byte[] data = (byte[]) messageParameters.elementAt(index);
			if (data == null)
				return null;
			return new String(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * get a parameter from the message
	 * 
	 * @param index
	 *            the index of the parameter
	 */
	public byte[] getPayloadRaw(int index) {
		if (index < 0 || index >= messageParameters.size())
			return null;
		byte[] data = (byte[]) null;
		try {
			data = Base64.decode(new String((byte[]) messageParameters.elementAt(index), "UTF-8"));
			return data;
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public DataBuffer getPayloadRawDb(int index) {
		byte[] data = getPayloadRaw(index);
		return new DataBuffer(data, data.length);
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.sysavex.sdp.config.NetworkMessage#encode(org.sysavex.utils.DataBuffer )
	 */
	public boolean encode(DataBuffer outputDataRef) {
		try {
			byte[] src = this.encode();
			// The buffer only grows and never shrinks. dataLength marks the message end, and bytes
			// after it are left as they were.
			if (src.length > outputDataRef.internalData.length)
				outputDataRef.resize(src.length);
			System.arraycopy(src, 0, outputDataRef.internalData, 0, src.length);
			outputDataRef.dataLength = src.length;
		} catch (Exception e ){
			return false;
		}
		return true;

	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.sysavex.sdp.config.NetworkMessage#decode(org.sysavex.utils.DataBuffer )
	 */
	public boolean decode(DataBuffer inputDataRef) {
		try {
			// Only the first dataLength bytes of internalData are parsed.
			return this.decode(inputDataRef.internalData, 0, inputDataRef.dataLength);
		} catch (Exception e ){
			return false;
		}
	}
	
	public int  addPayloadRawDb(String key, DataBuffer db) {
		return this.addPayloadRaw(key, db.toArray());
	}
	
}
