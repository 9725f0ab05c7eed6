/*
 * Turns the base class's header fields and tagged payloads into a binary frame and back: two start
 * bytes, a two-byte big-endian size of everything after the first four bytes, five length-prefixed
 * UTF-8 header strings, a one-byte parameter count, then each key and payload as a length-prefixed
 * block. Payloads live as DataBuffer entries in messageParameters, with their UTF-8 keys at the
 * same index in keyIndex, and the add methods keep both vectors in step. encode either builds a
 * new array through a stream or fills a caller-supplied buffer. Every decode overload ends in the
 * InputStream version, which empties both vectors before reading.
 */
package org.sysavex.sdp.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.sysavex.utils.DataBuffer;

/** Binary network message. Each field is written with a 2 byte
 * length prefix, with UTF-8 encoding of the string fields.
 * 
 * Implementation requires that fields does not exceed 16 bit (2 byte)
 * length (65 535 bytes max). 
 *
 */
public class NetworkMessageBin extends NetworkMessage{
	
	//Defined start code to bring message structure
	private static final byte[] START_CODE = {16,17};
	
	//Decoding failed
	private static final String DEC_FAIL = "Real-time message decoding failed.";
	
	/**
	 * Default constructor
	 */
	public NetworkMessageBin(){
		super();
	}
	
	/**
	 * Copy constructor.
	 * @param source - reference to object that will be copied.
	 */
	protected NetworkMessageBin(NetworkMessageBin source) {
		super(source);
	}
	
	/**
	 * The copy constructor copies vector entries one by one, so the clone has its own lists but
	 * shares the same key arrays and DataBuffer objects with this message.
	 */
	public Object clone(){
		return new NetworkMessageBin(this);
	}
	
	public synchronized int addPayloadRaw(String key,byte[] message){
		try {
			// A null key is stored as a zero-length array rather than null, so encode can always
			// write a length prefix for it.
			byte[] kdata = "".getBytes("UTF-8");
			DataBuffer db = new DataBuffer(message);
			//Search for given index in table
			int idx = -1;
			// A null key never matches an existing entry, so each call with a null key appends a
			// new parameter.
			if (key != null)
				idx = this.getIndex(key);
			
			// For a key already present only the payload is replaced; the key and its index stay
			// the same.
			if (idx>=0){
				messageParameters.setElementAt(db, idx);
				return idx; 
			}
			else{
				if (key != null)
					kdata = key.getBytes("UTF-8");
				keyIndex.addElement(kdata);
				messageParameters.addElement(db);
				// New entries go to the end of both vectors, so with two parameters already stored
				// the new one is returned as index 2.
				return getParameterCount()-1;
			}
		} catch (UnsupportedEncodingException e) {
			return -1;
		} 
	}
	
	public synchronized int addPayload(String key,String message){
		try{
			// Routes strings through the raw path so both kinds share one key lookup and storage
			// step.
			return this.addPayloadRaw(key,message.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e){
			return -1;
		}
	}

	public String getPayload(int index){
		try {
			// An out-of-range index makes elementAt throw, and the catch turns that into null.
			DataBuffer db = (DataBuffer)messageParameters.elementAt(index);
			if (db == null)
				return null;
			// Only the first dataLength bytes are decoded, since internalData may be longer than
			// the payload it holds.
			return new String(db.internalData,0,db.dataLength,"UTF-8");
		} catch (Exception e) {
			return null;
		} 
	}
	
	public byte[] getPayloadRaw(int index){
		try{
			if ((index<0) || (index>=messageParameters.size()))
				return null;
			DataBuffer db = (DataBuffer)messageParameters.elementAt(index);
			return db.toArray();
		}catch (Exception ex){
			return null;
		}
	}
	
	public DataBuffer getPayloadRawDb(int index){
		try {
			if ((index<0) || (index>=messageParameters.size()))
				return null;
			// The stored buffer itself is returned, so changes made by the caller alter this
			// message's payload.
			return (DataBuffer)messageParameters.elementAt(index);
		}catch (Exception ex){
			return null;
		}
	}

	public byte[] encode() {
		ByteArrayOutputStream os;
		byte[] encoded=null;
		try {
			os = new ByteArrayOutputStream();
			//Start RT coding
			os.write(START_CODE);
			//Reserve size field
			os.write(0);
			os.write(0);
			//Add custom fields
			this.writeField(os, this.getMsgId());
			this.writeField(os, this.getMsgType());
			this.writeField(os, this.getMsgOperation());
			this.writeField(os, this.getSenderId());
			this.writeField(os, this.getDestinationId());
			//Parameter count
			os.write(this.getParameterCount());
			//write parameters now
			for (int i=0; i<this.getParameterCount(); i++){
				// Keys and payloads are written in index order, so decoding rebuilds each pair at
				// the same index.
				byte kx[] = (byte[])keyIndex.elementAt(i);
				writeField(os,kx);
				DataBuffer par = (DataBuffer)messageParameters.elementAt(i);
				this.writeField(os, par);
			}
			os.flush();
			encoded = os.toByteArray();
			//Calculate overall message size and place it in the code
			int encLen = encoded.length-4;
			encoded[2] = (byte)((encLen & 0xFF00)>>8);
			encoded[3] = (byte)(encLen & 0xFF);			
		} catch (IOException e) {
			return null;
		} 
		return encoded;
	}//encode

	public boolean decode(byte[] data) {
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		return decode(is);
	}

	public boolean decode(InputStream is) {
		try {
			//Clear message parameters
			keyIndex.removeAllElements();
			messageParameters.removeAllElements();
			//Check header for start of code
			int start = is.read();
			// If either start byte differs, false is returned with both vectors already emptied
			// and the header fields left as they were.
			if (start == START_CODE[0]){
				start = is.read();
				if (start == START_CODE[1]){
					//Everything ok - get size
					int encLen = ((is.read()<<8) & 0xFF00);
					encLen |= (is.read() & 0xFF);
					//Read custom message fields
					this.setMsgId(readString(is));
					this.setMsgType(readString(is));
					this.setMsgOperation(readString(is));
					this.setSenderId(readString(is));
					this.setDestinationId(readString(is));
					// At end of stream read gives -1, so the loop runs zero times.
					int parCount = is.read();
					for (int i=0; i<parCount; i++){
						byte[] key = readBytes(is);	//Read possible key
						int fieldLength = readFieldLength(is);
						//If we have big size field and we read next field - resize array and data
						DataBuffer db = null;
						if (this.getParameterCount()>i){
							db = (DataBuffer)this.messageParameters.elementAt(i);
							if (db.internalData.length<fieldLength)
								db.internalData = new byte[fieldLength];
						}else{
							db = new DataBuffer(new byte[fieldLength],fieldLength);
						}
						readField(is,fieldLength,db);
						// Inserting at i into the vectors emptied above acts as an append, keeping
						// each key and payload at the same index.
						keyIndex.insertElementAt(key,i);
						messageParameters.insertElementAt(db,i);
					}
					return true;
				}
			}//Start code
			return false;
		}catch(IOException e){
			return false;
		}
	}
	
	private static int readFieldLength(InputStream is) throws IOException{
		int b1,b2;
		// End of stream on either byte raises an IOException, which decode turns into false.
		if (((b1=is.read())<0) || ((b2=is.read())<0))
			throw new IOException(DEC_FAIL);
		// Big-endian order: bytes 0x01 and 0x2C give 300.
		int len = ((b1<<8)&0xFF00);
		len = (len|(b2 & 0x00FF));
		return len;
	}
	
	private static void readField(InputStream is, int fieldLen, DataBuffer outputRef) throws IOException{
		byte[] data = outputRef.internalData;
		int read = 0;
		int r;
		// A single read may return fewer bytes than asked, so it loops until fieldLen bytes are
		// in.
		while (read < fieldLen){
			if ((r=is.read(data, read, fieldLen-read)) < 0)
				throw new IOException(DEC_FAIL);
			read+=r;
		}
		// dataLength records the field size, while the backing array may be larger.
		outputRef.dataLength = fieldLen;
	}
		
	private static String readString(InputStream is) throws IOException{
		byte[] data = readBytes(is);
		return new String(data,"UTF-8");
	}
	
	private static byte[] readBytes(InputStream is) throws IOException{
		int len = readFieldLength(is);
		byte data[] = new byte[len];
		int read = 0;
		int r;
		while (read < len){
			if ((r=is.read(data, read, len-read)) < 0)
				throw new IOException(DEC_FAIL);
			read+=r;
		}
		return data;
	}
	
	/**
	 * Writes a two-byte big-endian length and then the bytes, so a 5-byte array becomes 0x00 0x05
	 * followed by its content.
	 */
	private void writeField(OutputStream os, byte[] data) throws IOException{
		os.write( (byte) ((data.length & 0xFF00) >> 8) );
		os.write( (byte) (data.length & 0xFF));
		os.write(data);
	}

	/**
	 * Only the dataLength bytes in use are written, not the whole internalData array.
	 */
	private void writeField(OutputStream os, DataBuffer data) throws IOException{
		//Express length
		os.write( (byte) ((data.dataLength & 0xFF00) >> 8));
		os.write( (byte) (data.dataLength & 0xFF));
		os.write(data.internalData,0,data.dataLength);
	}
	
	private void writeField(OutputStream os, String data) throws IOException{
		byte[] dt = data.getBytes("UTF-8");
		writeField(os,dt);
	}
	
	/**
	 * Array form of the writer: it returns the index just past the field so that calls can be
	 * chained.
	 */
	private int writeField(byte[] field, byte[] dest, int destIdx) throws IOException{
		dest[destIdx++] = (byte) ((field.length & 0xFF00) >> 8);
		dest[destIdx++] = (byte) (field.length & 0xFF);
		System.arraycopy(field, 0, dest, destIdx, field.length);
		destIdx+=field.length;
		return destIdx;
	}
	
	private int writeField(DataBuffer field, byte[] dest, int destIdx) throws IOException{
		dest[destIdx++] = (byte) ((field.dataLength & 0xFF00) >> 8);
		dest[destIdx++] = (byte) (field.dataLength & 0xFF);
		System.arraycopy(field.internalData, 0, dest, destIdx, field.dataLength);
		destIdx+=field.dataLength;
		return destIdx;
	}


	/**
	 * Writes straight into the caller's internalData; if that array is too short, the index
	 * exception is caught, false is returned and dataLength stays unchanged.
	 */
	public boolean encode(DataBuffer outputDataRef) {
		byte[] data = outputDataRef.internalData;
		int index=0;
		try{
			//Start RT coding
			data[index++] = START_CODE[0];
			data[index++] = START_CODE[1];
			//Reserve size field
			data[index++] = 0;
			data[index++] = 0;
			byte[] msgId = this.getMsgId().getBytes("UTF-8");
			byte[] msgType = this.getMsgType().getBytes("UTF-8");
			byte[] msgOper = this.getMsgOperation().getBytes("UTF-8");
			byte[] msgSid = this.getSenderId().getBytes("UTF-8");
			byte[] msgDid = this.getDestinationId().getBytes("UTF-8");
			index = writeField(msgId, data, index);
			index = writeField(msgType, data, index);
			index = writeField(msgOper, data, index);
			index = writeField(msgSid, data, index);
			index = writeField(msgDid, data, index);
			//Parameter count
			data[index++] = (byte)this.getParameterCount();
			//Write parameters now
			for (int i=0; i<this.getParameterCount(); i++){
				byte kx[] = (byte[])keyIndex.elementAt(i);
				index = writeField(kx,data,index);
				DataBuffer par = (DataBuffer)messageParameters.elementAt(i);
				index = writeField(par,data,index);
			}
			int encLen = index;
			// the size field counts what follows the header, as encode() writes it
			data[2] = (byte)(((encLen - 4) & 0xFF00)>>8);
			data[3] = (byte)((encLen - 4) & 0xFF);	
			// dataLength covers the whole frame, the four leading bytes included.
			outputDataRef.dataLength = encLen;
			return true;
		}catch(Exception ex){
			//Error occurred
			return false;
		}
	}

	public boolean decode(DataBuffer inputDataRef) {
		try{
			// Only the first dataLength bytes of the buffer are fed to the stream decoder.
			ByteArrayInputStream is = new ByteArrayInputStream(inputDataRef.internalData, 0, inputDataRef.dataLength);
			return decode(is);
		}catch(Exception ex){
			return false;
		}
	}
	
	/**
	 * Replaces the payload at index and keeps its key; only an index at or past the count is
	 * refused with false.
	 */
	public boolean resetPayload(int index, DataBuffer db) {
		if (index>=this.getParameterCount())
			return false;
		this.messageParameters.setElementAt(db, index);
		return true;
	}

	public int addPayloadRawDb(String key, DataBuffer db) {
		return 0;
	}
}
