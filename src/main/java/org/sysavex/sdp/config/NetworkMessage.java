package org.sysavex.sdp.config;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.sysavex.utils.DataBuffer;

/**
 * NetworkMessage class. The idea of the class is to provide a generic handling
 * of the network messages that can be composed of several parameters.<BR>
 * The main feature of the NetworkMessage is its message composition and
 * decomposition. Message is composed by list of Parameter (named Payload)
 * with associated tags. Both of them behave as byte-array and some conversion
 * functions between String and byte arrays are provided.<BR>
 *
 */
public abstract class NetworkMessage {
	
	/**
	 * Request message type.
	 */
	public static final String MSG_TYPE_REQUEST = "MsgTypeRequest";
	
	/**
	 * Response message type.
	 */
	public static final String MSG_TYPE_RESPONSE = "MsgTypeResponse";
	
	/**
	 * Exception message type.
	 */
	public static final String MSG_TYPE_EXCEPTION = "MsgTypeException";
	
	/**
	 * Timeout exception (request for data has been expired without response).
	 */
	public static final int MSG_EXCEPTION_TIMEOUT = -1;
	
	/**
	 * Time expiration exception (message has been received after its expiration time)
	 */
	public static final int MSG_EXCEPTION_EXPIRED = -2;
	
	/**
	 * Message sending failure.
	 */
	public static final int MSG_EXCEPTION_FAIL = -5;
	
	/**
	 * Identification assigned to each message.
	 */
	private String msgId;
	
	/**
	 * Define type of message.
	 */
	private String msgType;
		
	/**
	 * Operation description for given message.
	 */
	private String msgOperation;
	
	/**
	 * Sender identification.
	 */
	private String senderId;
	
	/**
	 * Destination identification.
	 */
	private String destinationId;
	
	/**
	 * List of Payload (message construct of several payload parameters).
	 */
	protected Vector messageParameters;
	
	/**
	 * Tags of message parameter - keys to payload parameters.
	 */
	protected Vector keyIndex;
	
	/**
	 * Default constructor.<BR>
	 * Method initialize object and prepare data collection for 
	 * keys and messages.
	 */
	public NetworkMessage(){
		// The two vectors are parallel: element i of keyIndex is the tag of element i of
		// messageParameters. Subclasses must add, insert and remove in both together so the
		// indices stay aligned.
		messageParameters = new Vector();
		keyIndex = new Vector();
		// Header fields start as empty strings rather than null because the encoder calls getBytes
		// on each one; an empty field encodes as a zero-length entry.
		msgId = "";
		msgType = "";
		msgOperation = "";
		senderId = "";
		destinationId = "";
	}
	
	/**
	 * Copy constructor of current message. 
	 * @param source - Source object that should be used in reconstruction.
	 */
	protected NetworkMessage(NetworkMessage source){
		msgId = source.msgId;
		msgType = source.msgType;
		msgOperation = source.msgOperation;
		senderId = source.senderId;
		destinationId = source.destinationId;
		// New vectors mean that adding or removing parameters on the copy leaves the source
		// unchanged. The elements are the same references, though, so changing a payload buffer in
		// place is seen by both messages.
		messageParameters = new Vector();
		keyIndex = new Vector();
		for (int i=0; i<source.messageParameters.size(); i++)
				messageParameters.addElement(source.messageParameters.elementAt(i));
		for (int i=0; i<source.keyIndex.size(); i++)
			keyIndex.addElement(source.keyIndex.elementAt(i));
	}
	
	/**
	 * Method that must implement cloning of the object. The returned object must not be
	 * an instance of NetworkMessage, but should be an instance of the class that
	 * inherits NetworkMessage.
	 * @return Copy of the current instance.
	 */
	public abstract Object clone();
	
	/**
	 * Method return sender identification string.<BR>
	 * @return Return sender given id.
	 */
	public String getSenderId(){
		return senderId;
	}
	
	/**
	 * Access method for sender identification.
	 * @param senderId - String with sender identification value.<BR>
	 * It can be any string value.
	 */
	public void setSenderId(String senderId){
		this.senderId = senderId;
	}
	
	/**
	 * Access method for message identification.
	 * @return String with message identification.
	 */
	public String getMsgId(){
		return msgId;
	}
	
	/**
	 * Access method for message identification. <BR>
	 * <b>Note:</b> Note that any data feet on this method won't be validated. Use it wisely.
	 * @param msgId - String with identification data.
	 */
	public void setMsgId(String msgId){
		this.msgId = msgId;
	}
	
	/**
	 * Access method for msgType value.
	 * @return String with message defined values.
	 */
	public String getMsgType(){
		return msgType;
	}
	
	/**
	 * Set message type information.<BR>
	 * @param msgType - String with message type.<BR>
	 * This value should not be set to "null" or empty string ("")
	 */
	public void setMsgType(String msgType){
		// Keep this non-null, as with every header field: encode() calls getBytes on it.
		this.msgType = msgType;
	}
	
	/**
	 * Return given operation code for current message.
	 * @return String representation of the operation code.
	 */
	public String getMsgOperation(){
		return msgOperation;
	}
	
	/**
	 * Set operation code for current message.
	 * @param msgOperation - String with operation data.<BR>
	 * Note that value should not be set to empty string or "null" value!
	 */
	public void setMsgOperation(String msgOperation){
		this.msgOperation = msgOperation;
	}
	
	/**
	 * Same rule as the other header fields: a null value breaks encoding.
	 */
	public void setDestinationId(String destinationId){
		this.destinationId = destinationId;
	}
	
	public String getDestinationId(){
		return destinationId;
	}
	
	/**
	 * Add new message information or reset message to the index used by the key.
	 * If key is linking to already added parameter, the link to value will be updated.
	 * Message parameter should be set using String object.
	 * @param key is String object used as the tag of the message. 
	 * @param message is contend of the parameter.
	 * @return Value that describe added message parameter index or error code value.
	 */
	public abstract int addPayload(String key,String message);
	
	/**
	 * Add new message information or reset message to the index used by the key.
	 * If key is linking to already added parameter, the link to value will be updated.
	 * Message parameter should be set using byte array object.
	 * @param key is String object used as the tag of the message. 
	 * @param message is contend of the parameter.
	 * @return Value that describe added message parameter index or error code value.
	 */
	public abstract int addPayloadRaw(String key,byte[] message);
	
	/**
	 * Add new message information or reset message to the index used by the key.
	 * If key is linking to already added parameter, the link to value will be updated.
	 * Message parameter should be set using DataBuffer object.
	 * <b>Note:</b> Note that the data used in dataBuffer is reference in current network class.
	 * @param key is String object used as the tag of the message. 
	 * @param message is contend of the parameter.
	 * @return Value that describe added message parameter index or error code value.
	 */
	public abstract int addPayloadRawDb(String key,DataBuffer message);

	/**
	 * Access method for message parameters.<br>
	 * Method for provided index returns message parameter as the String object.
	 * @param index of message parameter.
	 * @return String value of message parameter for defined in argument index or null when 
	 * (index<0 or index>=getParameterCount()).
	 */
	public abstract String getPayload(int index);
	
	/**
	 * Access method for message parameters.<br>
	 * Method for provided index returns message parameter as a byte array.
	 * @param index of message parameter.
	 * @return byte[] value of message parameter for defined in argument index  or null when 
	 * (index<0 or index>=getParameterCount()).
	 */
	public abstract byte[] getPayloadRaw(int index);
	
	/**
	 * Access method for message parameters.<br>
	 * @param index of message parameter.
	 * @return Return reference of the binary data (Data field 
	 * has the length with adopted data size, not the possible data-array length).
	 */
	public abstract DataBuffer getPayloadRawDb(int index);
	
	/**
	 * Access method for message parameters.<br>
	 * Method for provided key(tag) returns message parameter as the String object.
	 * @param tag of message parameter.
	 * @return String value of message parameter for defined in argument key or null when 
	 * key is unknown.
	 */
	public String getPayload(String key){
		// getIndex returns -1 both for an unknown key and when the key cannot be encoded, so null
		// covers either case.
		int idx = getIndex(key);
		if (idx>=0)
			return getPayload(idx);
		return null;
	}
	
	/**
	 * Access method for message parameters.<br>
	 * Method for provided key(tag) returns message parameter as the byte array.
	 * @param tag of message parameter.
	 * @return byte array with(!) value of message parameter for defined in argument key or null when 
	 * key is unknown.
	 */
	public byte[] getPayloadRaw(String key){
		int idx = getIndex(key);
		if (idx>=0)
			return getPayloadRaw(idx);
		return null;
	}
	
	/**
	 * Access method for message parameters.<br>
	 * Method for provided key(tag) returns message parameter as the DataBuffer object.
	 * @param tag of message parameter.
	 * @return Return reference of the message field.
	 */
	public DataBuffer getPayloadRawDb(String key){
		int idx = getIndex(key);
		if (idx>=0)
			return getPayloadRawDb(idx);
		return null;
	}
	
	/**
	 * Method return total number of parameters stored in current message.
	 * @return Integer value with available parameters counts minimal value is 0.
	 */
	public int getParameterCount(){
		// The count comes from messageParameters alone; getIndex and toString index keyIndex up to
		// this bound, so keyIndex must be at least as long.
		return messageParameters.size();
	}
	
	/**
	 * Method used to encode current message into the network stream.<br>
	 * Mechanism of the decoding is dependent on the encoding procedures and can be any form
	 * of the data. Commonly used are binary and text data transfers. 
	 * @return Encoded network message in the form of byte array.
	 */
	public abstract byte[] encode();
	
	/**
	 * Method used to encode current message into the network stream.<br>
	 * @param outputDataRef Reference of the data holder for encoded data.
	 * @return True if message is encoded correctly.
	 */
	public abstract boolean encode(DataBuffer outputDataRef);
	
	/**
	 * Method used to decode network message into the Network message class.<br>
	 * @param inputDataRef Reference of the data holder with stored network received data.
	 * @return True if message is decoded correctly.
	 */
	public abstract boolean decode(DataBuffer inputDataRef);
	
	/**
	 * Method used to decode network message into the Network message class.<br>
	 * Method receive the input stream and decode stream content to the RT message parameters.<br>
	 * @param data Input byte array for given message decoding.
	 * @return true if message is decoded correctly.
	 */
	public abstract boolean decode(byte[] data);
	
	/**
	 * Method used to decode network message into the Network message class.<br>
	 * Method receive the input stream and decode stream content to the RT message parameters.
	 * @param is input stream for given message decoding.
	 * @return true if message is decoded correctly.
	 */
	public abstract boolean decode(InputStream is);
	
	/**
	 * Search within key index for the first matching key and return its index. Method
	 * do byte to byte comparison to find key in the collection.
	 * @param key - key to search within keys.
	 * @return Index of the key in message parameters (stating from 0),or error (-1) if 
	 * key is unknown.
	 */
	protected int getIndex(String key){
		// Keys are compared as their UTF-8 bytes, the same form in which they are stored in
		// keyIndex and written to the wire, so a decoded tag matches the String that was added. A
		// null key throws NullPointerException here, which is why addPayloadRaw checks for null
		// first.
		byte[] kb,ki;
		boolean find;
		try {
			kb = key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return -1;
		}
		// The scan runs in insertion order and returns the first match, so if a tag occurs twice,
		// for example after decoding such a message, the earlier entry wins.
		for (int i=0; i<getParameterCount(); i++){
			// Null tags are skipped, never matched.
			if (keyIndex.elementAt(i) != null){
				ki = (byte[])keyIndex.elementAt(i);
				// Lengths are compared first so the byte loop can index kb safely; a 2-byte key
				// such as "ab" never reaches the loop against a 3-byte tag.
				if (ki.length == kb.length){
					find = true;
					for (int j=0; j<ki.length; j++)
						if (ki[j] != kb[j]){
							find = false;
							break;
						}
					if (find)
						return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Method return short description string with all message parameters. It can be use as 
	 * simple way to print object.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		
		//Message contend
		sb.append(new StringBuffer("Id:\t").append(this.getMsgId()).append("\r\n").toString());
		sb.append(new StringBuffer("Src:\t").append(this.getSenderId()).append("\r\n").toString());
		sb.append(new StringBuffer("Dest:\t").append(this.getDestinationId()).append("\r\n").toString());
		sb.append(new StringBuffer("Type:\t").append(this.getMsgType()).append("\r\n").toString());
		sb.append(new StringBuffer("Oper:\t").append(this.getMsgOperation()).append("\r\n").toString());
		sb.append("Param:\r\n");
		for (int i=0; i<getParameterCount(); i++){
			String key;
			try{
				// A tag that cannot be turned into a String, including a null entry, is shown as
				// "null" so one bad tag does not stop the dump.
				key = new String((byte[])keyIndex.elementAt(i),"UTF-8");
			} catch (Exception e){
				key = "null";
			}
			byte[] b = this.getPayloadRaw(i);
			// Only the payload length is printed, never its content.
			sb.append(new StringBuffer("\t[").append(key).append(":").append(b.length).append("]\r\n").toString());
		}
		return sb.toString();
	}
	
	/**
	 * Clear all information contained in the message.<BR>
	 * Method clear message from key as the message parameters.
	 */
	public void clear(){
		// Returns to the same state as the default constructor, with empty strings instead of null
		// so the message can still be encoded.
		messageParameters.removeAllElements();
		keyIndex.removeAllElements();
		senderId = "";
		destinationId = "";
		msgId = "";
		msgOperation = "";
		msgType = "";
	}
	
}
