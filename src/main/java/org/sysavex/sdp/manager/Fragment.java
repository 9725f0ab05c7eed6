package org.sysavex.sdp.manager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.Methods;

/**
 * Allows to manage fragment of big messages
 *    
 */
public final class Fragment {

	/**
	 * Payload bytes per fragment; every fragment except the last must carry exactly this many.
	 */
	private final static int		FRAGMENT_SIZE				= 1000;
	private final static int		MILLIS_PER_SECOND			= 1000;
	private final static int		MAX_FRAG_TTL_SECONDS		= 60;

	private final static IbiLoggerInterface LOG 					= Log.getLog(Fragment.class.getName());

	// store id => fragment (incomplete messages)
	private static Hashtable fragments;
	// store id => number of fragments
	private static Hashtable nbfragments;
	// store id => IP sender
	private static Hashtable ipsenders;
	// store id => timestamps fragments by message id
	private static Hashtable timestamps;

	// header : msgid, fragnb, fragsz, maxfrag
	private static final int HEADER_OFFSET_MSGID=0;
	/**
	 * Header holds four ints: message id, fragment index, payload size and fragment count, so
	 * HEADER_SIZE is 16.
	 */
	private static final int HEADER_OFFSET_FRAGNB=4;
	private static final int HEADER_OFFSET_FRAGSZ=8;
	private static final int HEADER_OFFSET_FRAGTOT=12;

	private static final int HEADER_SIZE=16;

	public static final int NULL_IP_ADDR=0;

	private Fragment() {}

	static {
		fragments 	= new Hashtable();
		nbfragments = new Hashtable();
		ipsenders	= new Hashtable();
		timestamps	= new Hashtable();
	}

	/**
	 * Save a fragment in internal map
	 * @param buf byte array of the packet
	 * @param msgId unique identifier of the message sent
	 * @param fragId the fragment id
	 * @param maxFrag the total number of fragments 
	 * @param ipaddr the sender ip address
	 */
	public static void putFragment(final byte[] buf, final int msgId, final int fragId, final int maxFrag, final int ipaddr) {
		// The key includes maxFrag, so fragments of one msgId that announce different totals are
		// never put together.
		String id = new StringBuffer(String.valueOf(msgId)).append("_").append(fragId).append("_").append(maxFrag).toString();//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		synchronized (fragments) {
			// Duplicates are ignored. Each new fragment refreshes the message timestamp, so the
			// TTL counts from the latest new fragment.
			if (!fragments.containsKey(id)) {
				fragments.put(id, buf);
				timestamps.put(new Integer(new StringBuffer().append(msgId).toString()), new Long(System.currentTimeMillis()));
				nbfragments.put(new Integer(new StringBuffer().append(msgId).toString()), new Integer(new StringBuffer().append(maxFrag).toString()));
				// put ip sender linked to the message ID
				ipsenders.put(new Integer(new StringBuffer().append(msgId).toString()), new Integer(new StringBuffer().append(ipaddr).toString()));
				if (Log.DEBUG_MODE) {LOG.trace(new StringBuffer("put ip sender for msg id ").append(msgId).toString());} //$NON-NLS-1$
			}
		}
	}

	/** 
	 * Fragment data (byte array) into several smaller (header: id,size,nbfrag) fragments
	 * @param buf byte array to fragment
	 * @param msgId the id of the fragmented message
	 * @param ipaddr the message recipient
	 * @return the vector of fragments (byte arrays)
	 */
	public static Vector fragmentData(final byte[]buf, final int msgId, int ipaddr)  {
		Vector res = new Vector();
		int totalSize = buf.length;
		// Rounds up, and an empty buffer still gives one fragment. For example, 2500 bytes gives 3
		// fragments of 1000, 1000 and 500 bytes.
		int maxFrag = totalSize / FRAGMENT_SIZE;
		if ((maxFrag*FRAGMENT_SIZE)<totalSize || maxFrag == 0)  {
			maxFrag++;
		}
		for (int x=0; x < maxFrag - 1; x++) {
			final byte[] tmpbuf = new byte[FRAGMENT_SIZE + HEADER_SIZE];
			Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_MSGID, msgId);
			Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_FRAGNB, x);
			Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_FRAGSZ, FRAGMENT_SIZE);
			Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_FRAGTOT, maxFrag);
			for(int y=0; y < FRAGMENT_SIZE; y++ ) {
				tmpbuf[HEADER_SIZE + y] = buf[y + x * FRAGMENT_SIZE];
			}
			res.addElement(tmpbuf);
		}
		// Start of the last, possibly short, fragment; 2000 in the 2500-byte example.
		int lastIndex = (maxFrag - 1) * FRAGMENT_SIZE;

		final byte []tmpbuf = new byte[totalSize-lastIndex+HEADER_SIZE];

		Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_MSGID, msgId);
		Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_FRAGNB, maxFrag-1);
		Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_FRAGSZ, totalSize-lastIndex);
		Methods.int2ByteArray(tmpbuf, HEADER_OFFSET_FRAGTOT, maxFrag);
		for (int y=0; y < totalSize - lastIndex; y++) {
			tmpbuf[HEADER_SIZE + y] = buf[y + lastIndex];
		}
		res.addElement(tmpbuf);
		return res;
	}

	/**
	 *  Check if that message (with its id) is complete, remove old fragments at the same time
	 * @param msgId Message unique identifier
	 * @return true if we have all fragments for this message
	 */
	public static boolean isComplete(final int msgId) {
		// Expired messages are purged first, so a message past its TTL reports incomplete.
		boolean found=true;
		synchronized (fragments) {
			removeOldFragments();
			Object tmpFragment = nbfragments.get(new Integer(new StringBuffer().append(msgId).toString()));
			if (tmpFragment==null) {return false;}
			int maxFrag = ((Integer)tmpFragment).intValue();
			for (int x=0; x < maxFrag; x++) {
				String id = new StringBuffer(String.valueOf(msgId)).append("_").append(x).append("_").append(maxFrag).toString();	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (!fragments.containsKey(id))	{
					found=false;
					break;
				}
			}
			return found;
		}
	}

	/**
	 * Get the original sender ip address of that message (with its unique Id)
	 * @param msgId Message unique identifier
	 * @return The sender ip address
	 */
	public static int senderIP(final int msgId) {
		// Returns NULL_IP_ADDR when no fragment of msgId is held.
		synchronized (fragments) {
			if (ipsenders.containsKey(new Integer(new StringBuffer().append(msgId).toString()))) {
				int ipaddr = ((Integer)(ipsenders.get(new Integer(new StringBuffer().append(msgId).toString())))).intValue();
				return ipaddr;
			} else {
				if (Log.DEBUG_MODE) {LOG.trace(new StringBuffer("could not find ip sender for msg id ").append(msgId).toString());} //$NON-NLS-1$
				return NULL_IP_ADDR;
			}
		}
	}

	/**
	 * Get full message (all fragments) byte array matching msgId
	 * @param msgId Message identifier
	 * @return the full message, null if not all fragments have been received yet.
	 */
	public static byte[] getMessage(final int msgId) {
		synchronized (fragments) {
			// Re-entering the fragments monitor through isComplete works because Java monitors are
			// reentrant.
			if (!isComplete(msgId)) {return null;}
			int x;
			int maxFrag = ((Integer)(nbfragments.get(new Integer(new StringBuffer().append(msgId).toString())))).intValue();
			int totalSize=0;
			for (x=0; x < maxFrag; x++)	{
				final String id = new StringBuffer(String.valueOf(msgId)).append("_").append(x).append("_").append(maxFrag).toString();	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				final byte []frag = (byte[])fragments.get(id);
				int fragSize = Methods.byteArray2Int(frag, HEADER_OFFSET_FRAGSZ);
				totalSize = totalSize + fragSize;
			}
			byte[] finalBuf = new byte[totalSize];
			for (x=0; x < maxFrag; x++) {
				String id = new StringBuffer(String.valueOf(msgId)).append("_").append(x).append("_").append(maxFrag).toString();//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				byte []frag = (byte[])fragments.get(id);
				int fragSize = Methods.byteArray2Int(frag, HEADER_OFFSET_FRAGSZ);
				// Writes at x * FRAGMENT_SIZE, which is correct only because isValidFragment
				// requires every non-last fragment to be full.
				for (int y = 0; y < fragSize; y++) {finalBuf[x * FRAGMENT_SIZE + y] = frag[y + HEADER_SIZE];}
				fragments.remove(id);
			}
			nbfragments.remove(new Integer(new StringBuffer().append(msgId).toString()));
			if (Log.DEBUG_MODE) {LOG.trace(new StringBuffer("remove ip sender for  ").append(msgId).toString());} //$NON-NLS-1$
			timestamps.remove(new Integer(new StringBuffer().append(msgId).toString()));
			return finalBuf;
		}
	}

	/**
	 * Do all managements for incoming fragment, including old fragment removal.
	 * @param data Incoming fragment
	 * @return The message id
	 */
	public static int processIncomingFragment(final byte[] data) {
		final int msgId = Methods.byteArray2Int(data, HEADER_OFFSET_MSGID);
		final int fragId = Methods.byteArray2Int(data, HEADER_OFFSET_FRAGNB);
		final int maxFrag = Methods.byteArray2Int(data, HEADER_OFFSET_FRAGTOT);
		// Fragments stored here always record NULL_IP_ADDR as their sender.
		final int ipaddr = NULL_IP_ADDR;
		if (isValidFragment(data, fragId, maxFrag)) {
			final byte []buf = new byte[data.length];
			// Stores a copy, so the caller may reuse data afterwards.
			System.arraycopy(data, 0, buf, 0, data.length);
			Fragment.putFragment(buf, msgId, fragId, maxFrag, ipaddr);
			if (Log.DEBUG_MODE) {LOG.trace(new StringBuffer("added fragment with id ").append(msgId).append(" and sender ip ").append(ipaddr).toString());} //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			if (Log.DEBUG_MODE) {LOG.trace(new StringBuffer("ignored malformed fragment with id ").append(msgId).toString());} //$NON-NLS-1$
		}
		Fragment.removeOldFragments();
		return msgId;
	}

	/**
	 * Check that the fragment header is consistent with the fragment data
	 * @param data Incoming fragment
	 * @param fragId the fragment id
	 * @param maxFrag the total number of fragments
	 * @return true if the fragment can be stored and reassembled
	 */
	private static boolean isValidFragment(final byte[] data, final int fragId, final int maxFrag) {
		// Caps maxFrag so that maxFrag * FRAGMENT_SIZE, and every index built from it, stays
		// within int range.
		if (maxFrag < 0 || maxFrag > Integer.MAX_VALUE / FRAGMENT_SIZE) {return false;}
		if (maxFrag == 0) {return true;}
		if (fragId < 0 || fragId >= maxFrag || data.length < HEADER_SIZE) {return false;}
		final int fragSize = Methods.byteArray2Int(data, HEADER_OFFSET_FRAGSZ);
		// The announced size must fit both the fragment limit and the bytes actually received, so
		// reassembly never reads past the array.
		if (fragSize < 0 || fragSize > FRAGMENT_SIZE || fragSize > data.length - HEADER_SIZE) {return false;}
		return fragId == maxFrag - 1 || fragSize == FRAGMENT_SIZE;
	}

	/**
	 * Remove outdated fragments
	 */
	private static void removeOldFragments() {
		final long currentTime=System.currentTimeMillis();
		// Anything whose latest fragment arrived more than 60 seconds ago is dropped.
		final long oldestTime=currentTime-MILLIS_PER_SECOND*MAX_FRAG_TTL_SECONDS;
		synchronized (fragments) {
			if (Log.DEBUG_MODE) {LOG.trace(new StringBuffer("checking old fragments out of ").append(timestamps.size()).append(" must be after ").append(oldestTime).toString());} //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Enumeration e = timestamps.keys(); 
			while (e.hasMoreElements()) {
				Integer msgId = (Integer)e.nextElement();
				Long timeMsg = (Long)timestamps.get(msgId);
				if (timeMsg.longValue()<oldestTime) {
					if (Log.DEBUG_MODE) {LOG.trace(new StringBuffer("removing fragments for msgid ").append(msgId).append(" as timestamp ").append(timeMsg).toString());} //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					int maxFrag = ((Integer)nbfragments.get(msgId)).intValue();
					for (int x=0; x < maxFrag; x++) {
						String id = new StringBuffer().append(msgId).append("_").append(x).append("_").append(maxFrag).toString();//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						fragments.remove(id);
					}
					nbfragments.remove(msgId);
					timestamps.remove(msgId);
					// remove ip sender
					if (Log.DEBUG_MODE) {LOG.trace(new StringBuffer("remove ip sender for  ").append(msgId).toString());} //$NON-NLS-1$
					ipsenders.remove(msgId);
					// restart the enumeration after modifying the table
					e = timestamps.keys();
				}
			}
		}
	}


}
