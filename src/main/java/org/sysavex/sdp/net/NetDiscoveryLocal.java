package org.sysavex.sdp.net;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.sysavex.communication.auth.AuthenticationManager;
import org.sysavex.communication.netinfo.NetAddressInterface;
import org.sysavex.communication.netinfo.NetInfoManager;
import org.sysavex.communication.netinfo.NetInfoManagerImpl;
import org.sysavex.sdp.config.DiscoveryConstants;
import org.sysavex.sdp.config.DiscoveryUtils;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.sdp.data.ResourceDescription;
import org.sysavex.sdp.manager.DiscoverNetworkInterface;
import org.sysavex.sdp.manager.DiscoveryManagerImpl;
import org.sysavex.sdp.manager.DiscoveryStoreInterface;
import org.sysavex.sdp.manager.Fragment;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
 * Definition of Network discovery with local cached DDS
 */
public class NetDiscoveryLocal implements DiscoverNetworkInterface {
	
	private static final IbiLoggerInterface LOG = Log.getLog(NetDiscoveryLocal.class.getName());
    /**
     * Only consulted when a multicast-side discovery reply is also sent by broadcast; init creates
     * the broadcast reader whatever this value is.
     */
    private static final boolean ACTIVATE_BROADCAST = true;
    /**
     * Gates creation of the multicast reader in init; when false mreader stays null and every
     * multicast send and relay is skipped.
     */
    private static final boolean ACTIVATE_MULTICAST = true;
    /**
     * Static, so the REQID_ counter is shared by every instance in the process and ids keep rising
     * across discoveries.
     */
    private static int reqId = 1;

    /**
     * Reader objects own the sockets; the Thread fields keep the threads started in init so
     * terminate can interrupt them.
     */
    private BroadcastReader breader = null;
    private Thread bthread;
    private MulticastReader mreader = null;
    private Thread mthread;

    /**
     * True only between sending a discovery request and collecting its results; the readers add a
     * response to requestResponse only while this is set.
     */
    private boolean waitResponse;
    private boolean isInit;
    /**
     * Replaced by a new list for every discovery request; reader threads lock and notify whichever
     * list the field holds at that moment, and getRequestResponse waits on that same object.
     */
    private List requestResponse;
    /**
     * Id of the pending discovery request; a response counts only if its message id equals this,
     * and it is reset to "" afterwards, which no REQID_ id can match.
     */
    private String idResponse;
    /**
     * Ids of complete messages already delivered, shared by both readers, so a message arriving on
     * both channels with the same id is handled once.
     */
    private Vector msgIds = new Vector();
    /**
     * Sender id written on every outgoing message; the readers drop incoming messages with this
     * id, which is how a host ignores its own broadcasts and looped-back multicasts.
     */
    private String interfaceId;
    private String userLogin = "";
    private String userPassword = "";
    /**
     * Number of results after which a waiting discovery may return early; -1 means no early
     * return, and it is set to 0 once the count is reached so the reader stops notifying.
     */
    private int minRequestedResponse;
    /**
     * Tells getRequestResponse whether minRequestedResponse applies; without it the wait always
     * runs for the whole timeout.
     */
    private boolean minRequestedSet;

    /**
     * Outgoing operation names; the readers compare incoming operations against the literals
     * "Discover" and "Register", so these values must stay equal to them.
     */
    private static final String MESS_OP_NOTIF = "Discover";
    private static final String MESS_OP_REGISTER = "Register";

    /** pause between datagram sends, and after closing a socket */
    private static final int SHORT_PAUSE_MILLIS = 10;
    private static final int MILLIS_PER_SECOND = 1000;

    /**
     * Used for both the receive and the send buffer of the multicast socket, in bytes.
     */
    private static final int SOCKET_BUFFER_SIZE = 65536;

    /** first byte of the packets the broadcast reader ignores */
    private static final int IGNORED_PACKET_START = 115;

    /**
     * Converts between dotted address strings and ints for the fragment headers and the subnet
     * test; it stays null if the class cannot be loaded in the constructor.
     */
    private NetAddressInterface netAddress;

    /**
     * Peers not heard from within this many seconds are dropped from the list of unicast targets
     * of the broadcast reader.
     */
    private static final int PEER_TTL_SECONDS = 300;


    /**
     * Define the constructor for the NetDiscoveryLocal
     */
    public NetDiscoveryLocal() {
        requestResponse = new ArrayList();
        minRequestedSet = false;
        minRequestedResponse = 0;
        // The creation time in milliseconds becomes this instance's sender id, so two instances
        // created in the same millisecond would share an id.
        interfaceId = String.valueOf(System.currentTimeMillis());
        isInit = false;
        try {
			// Loaded by name at run time; on failure the stack trace is printed and netAddress
			// stays null, so every later address conversion would fail.
			netAddress = (NetAddressInterface) Class.forName("org.sysavex.communication.common.NetAddress").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Produces "REQID_1", "REQID_2" and so on from the static counter.
     */
    private String newMsgId() {
        return "REQID_" + (reqId++);
    }

    /**
     * Initialize Discovery Service Network
     */
    @Override
    public void init() {
    	
        // The login is sent as the userId payload of register messages; "SysavexAPP" is used when
        // no user is logged in.
        userLogin = AuthenticationManager.getInstance().getCurrentUserLogin();
        if (userLogin == null) {
            userLogin = "SysavexAPP";
        }
        // A reader whose socket cannot be opened throws from its constructor; the field is then
        // set to null and that channel is skipped by every send and dispatch.
        try {
            breader = new BroadcastReader();
        } catch (Exception e) {
        	if (Log.DEBUG_MODE) {
        		LOG.error("failed to start broadcast reader");
        	}
            breader = null;
        }
        if (ACTIVATE_MULTICAST) {
            try {
                mreader = new MulticastReader();
            } catch (Exception e) {
            	if (Log.DEBUG_MODE) {
            		LOG.error("failed to start multicast reader");
            	}
                mreader = null;
            }
        }
        // Threads start only after both readers are built, so the first loop to run already sees
        // the other reader for relays and replies.
        if (breader != null) {
            bthread = new Thread(breader);
            bthread.start();
        }
        if (mreader != null) {
            mthread = new Thread(mreader);
            mthread.start();
        }
        isInit = true;
    	if (Log.DEBUG_MODE) {
    		LOG.debug("init NetDiscoveryLocal");
    	}
    }

    /**
     * Discover a resource on the Network
     * @param storeID the ID of the store where to search for the resource
     * @param request the resource Description
     * @param timeout the time in seconds to wait for responses
     * @return the resources discovered
     */
    @Override
    public Vector discoverResource(String storeID, ResourceDescription request, int timeout) throws IOException {
        if (request == null) {
            return new Vector();
        } else {
            // -1 with minRequestedSet false means getRequestResponse never stops early and waits
            // for the full timeout.
            minRequestedResponse = -1;
            minRequestedSet = false;
            ResourceDescription requests[] = {
                    request
            };
        	if (Log.DEBUG_MODE) {
        		LOG.trace(" - discover with min res to wait " + minRequestedResponse);
        	}
            return commonDiscoverResource(storeID, requests, timeout);
        }
    }

    /**
     * Discover a resource on the Network
     * @param storeID the ID of the store where to search for the resource
     * @param requests the resource Descriptions
     * @param timeout the time in seconds to wait for responses
     * @return the list of resources discovered
     */
    @Override
    public Vector discoverResource(String storeID, ResourceDescription requests[], int timeout) throws IOException {
        // Unlike the other overloads, this one does not check for a null or empty array before
        // sending.
        minRequestedResponse = -1;
        minRequestedSet = false;
        return commonDiscoverResource(storeID, requests, timeout);
    }

    /**
     * Discover a resource on the Network
     * @param storeID the ID of the store where to search for the resource
     * @param request the resource Description
     * @param minResults the number of results after which waiting may stop before the timeout
     * @param timeout the time in seconds to wait for responses
     * @return the resources discovered
     */
    @Override
    public Vector discoverResource(String storeID, ResourceDescription request, int minResults, int timeout) throws IOException {
        if (request == null) {
            return new Vector();
        } else {
            // With minResults 2 and timeout 5, the call returns as soon as a second description
            // arrives, or after 5 seconds with whatever has come.
            minRequestedResponse = minResults;
            minRequestedSet = true;
            ResourceDescription requests[] = {
                    request
            };
        	if (Log.DEBUG_MODE) {
        		LOG.trace(" - discover with min res to wait " + minRequestedResponse);
        	}
            return commonDiscoverResource(storeID, requests, timeout);
        }
    }

    /**
     * Discover a resource on the Network
     * @param storeID the ID of the store where to search for the resource
     * @param requests an Array containing the resource Descriptions, at least one should match
     * @param minResults the number of results after which waiting may stop before the timeout
     * @param timeout the time in seconds to wait for responses
     * @return the resources discovered
     */
    @Override
    public Vector discoverResource(String storeID, ResourceDescription[] requests, int minResults, int timeout) throws IOException {
        // A null or empty array returns an empty Vector at once and sends nothing.
        if (requests == null || requests.length == 0) {
            return new Vector();
        } else {
            minRequestedResponse = minResults;
            minRequestedSet = true;
            return commonDiscoverResource(storeID, requests, timeout);
        }
    }

    /**
     * Register a resource on the Network
     * @param storeID the storage for the resourceDescription
     * @param res the ResourceDescription
     * @param timeout the timeout
     * @param checkVersion the boolean to activate version checking
     * @return the resourceID
     */
    @Override
    public String registerResource(String storeID, ResourceDescription res, int timeout, boolean checkVersion) throws IOException {
        // The resource is pushed to other hosts only; the returned UID comes from res and does not
        // depend on whether the send worked.
        sendServiceNotification(storeID, res, timeout, checkVersion);
    	if (Log.DEBUG_MODE) {
    		LOG.debug(" - registered Resource " + res.getUID());
    	}
        return res.getUID();
    }

    /**
     * set the authentication data
     * @param login the login
     * @param password the password
     */
    public void setAuthenticationLoginPassword(String login, String password) {
        // The login replaces the one set in init and is sent in later register messages.
        userLogin = login;
        userPassword = password;
    }

    /**
     * Not needed for local network discovery
     * @param repositoryAddress the new Repository path
     */
    @Override
    public void setRemoteRepository(String repositoryAddress) throws IOException {
    	if (Log.DEBUG_MODE) {
    		LOG.warn("setRemoteRegistry not required for net local");
    	}
    }

    /**
     * To terminate all running threads
     */
    @Override
    public void terminate() {
    	if (Log.DEBUG_MODE) {
    		LOG.warn("terminate local net discovery");
    	}
        // Closing the socket makes a blocked receive throw, so each loop wakes, finds its read
        // flag cleared and ends; the interrupt cuts short a one-second sleep in the broadcast
        // loop.
        if (mreader != null) {
        	if (Log.DEBUG_MODE) {
        		LOG.warn("terminate multcast reader");
        	}
            mreader.terminate();
            mreader = null;
            if (mthread != null) {
                mthread.interrupt();
                mthread = null;
            }
        }
        if (breader != null) {
        	if (Log.DEBUG_MODE) {
        		LOG.warn("terminate broadcast reader");
        	}
            breader.terminate();
            breader = null;
            if (bthread != null) {
                bthread.interrupt();
                bthread = null;
            }
        }
    }

    /**
     * un-register All Resources for this user from Discovery (not implemented)
     * @param storeID the storage for the resourceDescription
     */
    @Override
    public void unregisterAll(String storeID) throws IOException {
    	if (Log.DEBUG_MODE) {
    		LOG.warn(" - not implemented");
    	}
    }

    /**
     * Unregister a Resources from discovery (not implemented)
     * @param storeID the storage for the resourceDescription
     * @param uid the resourceDescription ID
     */
    @Override
    public boolean unregisterResource(String storeID, String uid) throws IOException {
    	if (Log.DEBUG_MODE) {
    		LOG.warn(" - not implemented");
    	}
        return false;
    }
    
    

    /**
     * @param storeID the ID of the store where to search for the resource
     * @param requests an Array containing the resource Descriptions, at least one should match
     * @param timeout the time in seconds to wait for responses
     * @return the resources discovered
     */
    private Vector commonDiscoverResource(String storeID, ResourceDescription[] requests, int timeout) {
        // Blocks the caller for up to timeout seconds and returns the descriptions gathered for
        // this request, or an empty Vector when the request cannot be sent.
        Vector res = new Vector();
        // Locks the instance so only one discovery at a time uses the shared request fields
        // (idResponse, requestResponse, waitResponse); the minimum-result fields are set by the
        // public overloads before this lock is taken.
        synchronized (this) {
        	if (Log.DEBUG_MODE) {
        		LOG.debug(" - send discovery request");
        	}
            waitResponse = true;
            // Sending first creates the result list and message id, so responses that arrive
            // before the wait begins are kept and counted.
            boolean ok = sendDiscoveryRequest(storeID, requests, timeout);
            if (!ok) {
            	if (Log.DEBUG_MODE) {
            		LOG.error(" - send error");
            	}
                return res;
            }
            // The boolean result is ignored; even after an interrupted wait the Vector is
            // returned, possibly empty.
            getRequestResponse(res, timeout);
            return res;
        }
    }

    /**
     * Waits on requestResponse, then copies it into finalResult and clears the pending request;
     * returns false only when interrupted, in which case nothing is copied and the request fields
     * keep their values.
     */
    private boolean getRequestResponse(Vector finalResult, int timeout) {
        synchronized (requestResponse) {
            // no wait without a timeout: wait(0) would never end
            if ((!minRequestedSet || requestResponse.size() < minRequestedResponse) && timeout > 0) {
                // The wait is skipped when a minimum is set and already met, for example
                // minResults 0, or 3 results already in for a minimum of 3.
                long startTime = System.currentTimeMillis();
                // Example: a timeout of 4 seconds gives 4000 ms, and the loop keeps waiting until
                // 4000 ms have passed since startTime.
                long targetTime = timeout * MILLIS_PER_SECOND;
                long endTime = 0;
                do {
                    try {
                        // Each wait may last the full targetTime and not only what remains, so a
                        // wakeup that does not end the loop can stretch the total wait beyond the
                        // timeout.
                        requestResponse.wait(targetTime);
                    } catch (InterruptedException ex) {
                        return false;
                    }
                    endTime = System.currentTimeMillis();
                    // stop waiting once enough results have arrived
                    if (minRequestedSet && requestResponse.size() >= minRequestedResponse) {
                        break;
                    }
                } while (endTime - startTime < targetTime);
            }
        }
        // The shared list is copied under finalResult's lock, not under requestResponse's, so a
        // response can still be added during the copy.
        synchronized (finalResult) {
            for (int x = 0; x < requestResponse.size(); x++) {
                finalResult.add((ResourceDescription) requestResponse.get(x));
            }
        }
        // Clearing the flag and the id makes later responses to this request fail the match in
        // processResponse and be ignored.
        waitResponse = false;
        idResponse = "";
        return true;
    }

    /**
     * Sends the encoded message on every open channel, first multicast then broadcast; it returns
     * false only when UTF-8 encoding fails, so send errors never reach the caller.
     */
    private boolean sendDiscoveryMessage(NetworkMessage mess) {
        String dataStr;
        try {
            dataStr = new String(mess.encode(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            return false;
        }
        if (mreader != null) {
            try {
                boolean ok = mreader.sendMessage(dataStr);
                if (!ok) {
                	if (Log.DEBUG_MODE) {
                		LOG.warn("Error when sending message, restart multicast socket");
                	}
                    // On a failed multicast send the reader is closed and replaced by a new socket
                    // and thread; if that also fails mreader becomes null and multicast stays off
                    // until init runs again.
                    mreader.terminate();
                    try {
                        mreader = new MulticastReader();
                        (new Thread(mreader)).start();
                    } catch (Exception e) {
                        mreader = null;
                    }
                }
            } catch (Exception e) {
            	if (Log.DEBUG_MODE) {
            		LOG.error("Error with multicast reader " + e.getMessage());
            	}
            }
        }
        // Broadcast failure is handled the same way; the message is not resent on the replacement
        // socket.
        if (breader != null) {
            boolean ok = breader.sendMessage(dataStr);
            if (!ok) {
            	if (Log.DEBUG_MODE) {
            		LOG.warn("Error when sending message, restart broadcast socket");
            	}
                breader.terminate();
                try {
                    breader = new BroadcastReader();
                    (new Thread(breader)).start();
                } catch (Exception e) {
                    breader = null;
                }
            }
        }
        return true;
    }

    /**
     * Send a discovery request on the network
     * @param storeID the storeID where to search for the resourceDescription
     * @param requests the ResourceDescriptions
     * @param timeout the timeout
     */
    private boolean sendDiscoveryRequest(String storeID, ResourceDescription[] requests, int timeout) {
        // Builds a Discover request with payloads timeout, storeID, then one XML description per
        // request; the readers' processDiscovery reads them back in exactly that order.
        NetworkMessage mess = new NetworkMessageXml();
		// The new list and new id are set before sending so that responses are matched only to
		// this request and do not mix with earlier results.
		requestResponse = new ArrayList();
		idResponse = newMsgId();
        mess.setMsgId(idResponse);
        mess.setMsgOperation(MESS_OP_NOTIF);
        mess.setMsgType("MsgTypeRequest");
        mess.setSenderId(interfaceId);
        mess.addPayload("timeout", String.valueOf(timeout));
        mess.addPayload("storeID", storeID);
        ResourceDescription descriptions[] = requests;
        // Throws NullPointerException on a null array; the single-description overloads always
        // pass a one-element array.
        int length = requests.length;
        for (int i = 0; i < length; i++) {
            ResourceDescription request = descriptions[i];
        	if (Log.DEBUG_MODE) {
        		LOG.debug(" - send discovery request uid " + request.getUID() + " name " + request.getResName() + " type " + request.getResType());
        	}
            StringBuffer xmlAsString = new StringBuffer();
            DiscoveryUtils.toXmlString(request, xmlAsString);
            String str = xmlAsString.toString();
            // Descriptions are added with a null key, so the receivers find them only by position,
            // starting at index 2.
            mess.addPayload(null, str);
        }
        // waitResponse is already true from commonDiscoverResource; this only clears it when
        // sending fails.
        boolean ok = sendDiscoveryMessage(mess);
        if (ok) {
            waitResponse = true;
        } else {
            waitResponse = false;
        }
        return ok;
    }

    /**
     * Send a service notification on the network
     * @param storeID the storeID where to register the resourceDescription
     * @param notif the ResourceDescription
     * @param timeout the timeout
     */
    private boolean sendServiceNotification(String storeID, ResourceDescription notif, int timeout, boolean checkVersion) {
        // Builds a Register message with payloads resStr, timeout, userId, checkVersion, storeID
        // in that order; processRegistration and processRegister read them by index 0 to 4.
        NetworkMessage mess = new NetworkMessageXml();
    	if (Log.DEBUG_MODE) {
    		LOG.debug(" - send service notif idresp " + idResponse + " uid " + notif.getUID() + " name " + notif.getResName() + " type " + notif.getResType());
    	}
        mess.setMsgId(newMsgId());
        mess.setSenderId(interfaceId);
        mess.setMsgType("MsgTypeRequest");
        mess.setMsgOperation(MESS_OP_REGISTER);
        String resStr = DiscoveryUtils.toXmlString(notif);
        mess.addPayload("resStr", resStr);
        mess.addPayload("timeout", String.valueOf(timeout));
        mess.addPayload("userId", userLogin);
        mess.addPayload("checkVersion", checkVersion ? "true" : "false");
        mess.addPayload("storeID", storeID);
        return sendDiscoveryMessage(mess);
    }

    /**
     * Define the broadcast for the NetDiscoveryLocal
     */
    public class BroadcastReader implements Runnable {

        /**
         * Broadcast addresses of the local interfaces, read once when the reader is built.
         */
        Vector bcastAddresses;
        DatagramSocket bdc;
        boolean bdoRead;
        byte buffer[];
        /**
         * Address and port of the last packet received; sendMessageResponse replies to them, which
         * is correct because replies are sent on the reader thread while it handles that same
         * packet.
         */
        String senderAddr;
        int senderPort;
        NetInfoManager netMgr;
        /**
         * Maps peer address to the time in milliseconds it was last heard from; each outgoing
         * broadcast message is also sent to these peers directly.
         */
        Hashtable connectedPeers;

        /** Constructor; opens the broadcast socket.
         */
        public BroadcastReader() throws Exception {
            bcastAddresses = null;
            // One receive buffer reused for every packet, so a datagram longer than 10000 bytes is
            // cut short.
            buffer = new byte[10000];
            bdoRead = false;
            bdc = null;
            connectedPeers = new Hashtable();
            netMgr = NetInfoManagerImpl.getInstance();
            bcastAddresses = netMgr.getBroadcastAddresses();
        	if (Log.DEBUG_MODE) {
        		LOG.trace("Create broadcast socket on port 9240");
        	}
            // The reader throws unless some socket could be opened, on 9240 or on a free port.
            boolean ok = startBroadcastSocket(9240);
            if (!ok) {
                throw new Exception("cannot start broadcast reader");
            } else {
                return;
            }
        }

        /** Stop the broadcast reader.
         */
        public void terminate() {
        	if (Log.DEBUG_MODE) {
        		LOG.warn(" - terminate broadcast receiver");
        	}
            // Closing the socket first ends a blocked receive; the short pause lets the reader
            // thread see the failure before the field is cleared.
            if (bdc != null) {
                bdc.close();
                try {
                    Thread.sleep(SHORT_PAUSE_MILLIS);
                } catch (InterruptedException e) {
					// No need to handle it
                }
                bdc = null;
            }
            bdoRead = false;
        }

        /**
         * Returns whether remoteAddr is on the same subnet as localAddr: both ints are ORed with
         * the broadcast int of the local interface and compared. An IPv4 broadcast address has all
         * host bits set, so the OR removes the host part and leaves only the network bits to
         * compare; false when the local address has no broadcast address.
         */
        private boolean doShareNetwork(String localAddr, String remoteAddr) {
            String broadcast = netMgr.getBroadcastAddress(localAddr);
            if (broadcast == null) {
                return false;
            }
            int ipLocal = netAddress.convertToInt(localAddr);
            int ipRemote = netAddress.convertToInt(remoteAddr);
            int ipBroadcast = netAddress.convertToInt(broadcast);
            int resLocal = ipLocal | ipBroadcast;
            int resRemote = ipRemote | ipBroadcast;
            boolean same = resLocal == resRemote;
        	if (Log.DEBUG_MODE) {
        		LOG.debug("comparing broadcast " + broadcast + " local " + localAddr + " and remote " + remoteAddr + " addresses : same network = " + same);
        	}
            if (same) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }

        /**
         * Returns the first local address on the same subnet as remoteAddr, or null when none
         * matches; it is written into the fragments as the sender address.
         */
        private String getMatchingIPAddress(String remoteAddr) {
            Vector netwAdresses = netMgr.getNetworkAdresses();
            Enumeration en = netwAdresses.elements();
            do {
                if (!en.hasMoreElements()) {
                    break;
                }
                String localAddr = (String) en.nextElement();
                if (doShareNetwork(localAddr, remoteAddr)) {
                    return localAddr;
                }
            } while (true);
            return null;
        }

        /**
         * Method sendMessage.   Fragments the message and sends it out on the associated broadcast socket.
         */
        public synchronized boolean sendMessage(String dataStr) {
            // The low 32 bits of the current time serve as message id for every fragment of this
            // message, to every target.
            int time = (int) System.currentTimeMillis();
        	if (Log.DEBUG_MODE) {
        		LOG.debug(" - send broadcast message packet to " + bcastAddresses.toString() + " with message id " + time + " data " + dataStr);
        	}
            if (bdc == null) {
            	if (Log.DEBUG_MODE) {
            		LOG.error(" - broadcast socket not initialized, cannot send");
            	}
                return false;
            }
            // Known peers are sent the message by unicast first, then every broadcast address gets
            // it; the same bytes are fragmented once per target because the sender address may
            // differ.
            for (Enumeration iterator = connectedPeers.keys(); iterator.hasMoreElements();) {
                try {
                    String addr = (String) iterator.nextElement();
                    String myMatchingAddr = getMatchingIPAddress(addr);
                    if (myMatchingAddr == null) {
                    	if (Log.DEBUG_MODE) { 
                    		LOG.warn("no matching IP addre for " + addr);
                    	}
                        myMatchingAddr = "0.0.0.0";
                    }
                    if (Log.DEBUG_MODE) {
                    	LOG.trace("send broadcast packet to specific host " + addr + "using my ip addr " + myMatchingAddr);
                    }
                    byte buf[] = dataStr.getBytes("UTF-8");
                    Vector frags = Fragment.fragmentData(buf, time, netAddress.convertToInt(myMatchingAddr));
                    for (int x = 0; x < frags.size(); x++) {
                        byte toSend[] = (byte[]) frags.elementAt(x);
                        sendPacket(toSend, addr, 9240);
                    }
                } catch (IOException e) {
                	if (Log.DEBUG_MODE) {
                		LOG.error("could not send boadcast packet on socket " + e.getMessage());
                	}
                    // The first IOException stops the send and returns false, leaving the
                    // remaining peers and broadcast addresses without the message;
                    // sendDiscoveryMessage then rebuilds the reader.
                    return false;
                }
            }
            // Broadcast addresses are sent to the fixed port 9240 and not to the port the peers
            // listen on, so hosts using the free-port socket do not get them.
            for (Enumeration en = bcastAddresses.elements(); en.hasMoreElements();) {
                try {
                    String addr = (String) en.nextElement();
                    String myMatchingAddr = getMatchingIPAddress(addr);
                    if (myMatchingAddr == null) {
                    	if (Log.DEBUG_MODE) {
                    		LOG.warn("no matching IP addre for " + addr);
                    	}
                        myMatchingAddr = "0.0.0.0";
                    }
                    if (Log.DEBUG_MODE) {
                    	LOG.trace("send broadcast packet on " + addr + " with my ip as " + myMatchingAddr);
                    }
                    byte buf[] = dataStr.getBytes("UTF-8");
                    Vector frags = Fragment.fragmentData(buf, time, netAddress.convertToInt(myMatchingAddr));
                    for (int x = 0; x < frags.size(); x++) {
                        byte toSend[] = (byte[]) frags.elementAt(x);
                        sendPacket(toSend, addr, 9240);
                    }
                } catch (IOException e) {
                	if (Log.DEBUG_MODE) {
                		LOG.error("sendMessage : could not send boadcast packet on socket " + e.getMessage());
                	}
                    return false;
                }
            }
            return true;
        }

        /**
         * Method sendMessageResponse.   Fragments the message and sends it back to the last sender.
         */
        public synchronized boolean sendMessageResponse(String dataStr) {
            // Sends a reply only to senderAddr and senderPort, the source of the packet being
            // handled, so a host on a free port gets its answer there.
            int time = (int) System.currentTimeMillis();
        	if (Log.DEBUG_MODE) {
        		LOG.debug(" - send broadcast response to " + senderAddr + " with message id " + time + " data " + dataStr);
        	}
            if (bdc == null) {
            	if (Log.DEBUG_MODE) {
            		LOG.error(" - broadcast socket not initialized, cannot send");
            	}
                return false;
            }
            try {
                // Unlike sendMessage, a reply goes out only when a local address on the sender's
                // subnet exists; otherwise it returns false without sending.
                String myMatchingAddr = getMatchingIPAddress(senderAddr);
                if (myMatchingAddr == null) {
                	if (Log.DEBUG_MODE) {
                		LOG.warn("no matching IP addre for " + senderAddr);
                	}
                    return false;
                }
                byte buf[] = dataStr.getBytes("UTF-8");
                Vector frags = Fragment.fragmentData(buf, time, netAddress.convertToInt(myMatchingAddr));
                for (int x = 0; x < frags.size(); x++) {
                    byte toSend[] = (byte[]) frags.elementAt(x);
                    sendPacket(toSend, senderAddr, senderPort);
                }
                return true;
            } catch (IOException e) {
                if(Log.DEBUG_MODE) {
                	LOG.error("could not send boadcast packet on socket " + e.getMessage());
                }
                return false;
            }
        }

        /**
         * Encodes the response and unicasts it to the last sender; it is called only from
         * processDiscovery on the reader thread.
         */
        private boolean sendDiscoveryResponse(NetworkMessage mess) {
            String dataStr;
            try {
                dataStr = new String(mess.encode(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return false;
            }
            boolean ok = true;
            ok = sendMessageResponse(dataStr);
            if (Log.DEBUG_MODE) {
            	LOG.info("sent bcast response " + dataStr.length() + " is " + ok);
            }
            return ok;
        }

        // Open the broadcast socket on the given port, or on any free port if it is taken
        private boolean startBroadcastSocket(int port) {
            try {
                if (Log.DEBUG_MODE) {
                	LOG.trace("open broadcast socket on port " + port);
                }
                // Port 9240 receives broadcasts from other hosts; only one socket on a host can
                // normally hold it.
                bdc = new DatagramSocket(port);
                bdc.setBroadcast(true);
                return true;
            } catch (IOException ex) {
                if (Log.DEBUG_MODE) {
                	LOG.error("BCAST socket already open on this host. Do not read bcast messages");
                }
                try {
                    // The free port lets this host still send and receive direct replies, but
                    // broadcasts to 9240 do not reach it.
                    bdc = new DatagramSocket();
                    if (Log.DEBUG_MODE) {
                    	LOG.trace("Did open alternate broadcast socket on port " + bdc.getLocalPort());
                    }
                    if (Log.DEBUG_MODE) {
                    	LOG.trace("Send bogus notification message");
                    }
                    return true;
                } catch (SocketException ex1) {
                	if (Log.DEBUG_MODE) {
                		LOG.error("BCAST cannot open local port socket");
                	}
                    bdc = null;
                }
                return false;
            }
        }

        /**
         * Returns a complete, not yet seen message, or null for a receive error, an ignored
         * packet, a partial message or a repeat; the caller reads null as nothing to handle.
         */
        private byte[] getDataFromBroadcastConnection() {
            if (bdc == null) {
                if (Log.DEBUG_MODE) {
                	LOG.warn(" - broadcast socket not set, cannot receive");
                }
                return null;
            }
            DatagramPacket incomingPacket = new DatagramPacket(buffer, buffer.length);
            try {
                if(Log.DEBUG_MODE) {
                	LOG.trace(" - get data from broadcast socket with max " + buffer.length);
                }
                bdc.receive(incomingPacket);
            } catch (Exception ex) {
            	if (Log.DEBUG_MODE) {
            		LOG.error("getDataFromBroadcastConnection : error receiving = " + ex.getMessage());
            	}
                return null;
            }
            // Packets whose first byte equals IGNORED_PACKET_START are dropped before any fragment
            // handling and before the sender is recorded.
            if (incomingPacket.getData()[0] == IGNORED_PACKET_START) {
                return null;
            }
            if (Log.DEBUG_MODE) {
            	LOG.debug(" - received datagram length " + incomingPacket.getLength());
            }
            if (Log.DEBUG_MODE) {
            	LOG.trace("   - from " + incomingPacket.getAddress());
            }
            if (Log.DEBUG_MODE) {
            	LOG.trace("   - data " + incomingPacket.getData());
            }
            // The sender is recorded for every accepted fragment, so a reply goes to the source of
            // the last fragment.
            senderAddr = incomingPacket.getAddress().getHostAddress();
            senderPort = incomingPacket.getPort();

            int msgId = 0;
            byte buf[] = null;
            // The whole buffer is passed to Fragment, which returns the message id the fragment
            // belongs to.
            msgId = Fragment.processIncomingFragment(incomingPacket.getData());
            if (Log.DEBUG_MODE) {
            	LOG.debug(" - add fragment for msg " + msgId);
            }
            if (Fragment.isComplete(msgId)) {
                if (Log.DEBUG_MODE) {
                	LOG.debug(" - message complete");
                }
                buf = Fragment.getMessage(msgId);
                // When the packet address does not convert, giving -1, the sender address carried
                // in the fragment header is used instead.
                int senderIP = netAddress.convertToInt(incomingPacket.getAddress().getHostAddress());
                if (senderIP == -1) {
                    senderIP = Fragment.senderIP(msgId);
                    senderAddr = netAddress.convertToString(senderIP);
                } else {
                    senderAddr = incomingPacket.getAddress().getHostAddress();
                }
                // Any host that sends a complete message becomes a unicast peer, and stale peers
                // are pruned at the same point.
                addPeer(senderAddr);
                removeOldPeers();
                Integer newId = Integer.valueOf(msgId);
                boolean found = false;
                // Linear scan of every id ever delivered by either reader; a match means the
                // message already came in on some channel.
                for (Enumeration e = msgIds.elements(); e.hasMoreElements();) {
                    Integer id = (Integer) e.nextElement();
                    if (newId.equals(id)) {
                        if (Log.DEBUG_MODE) {
                        	LOG.trace(" - already received, discard");
                        }
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    if (Log.DEBUG_MODE) {
                    	LOG.trace(" - never received, add and forward");
                    }
                    msgIds.addElement(newId);
                    return buf;
                } else {
                    return null;
                }
            } else {
                if (Log.DEBUG_MODE) {
                	LOG.debug(" - message INcomplete");
                }
                return null;
            }
        }

        /**
         * Adding an address that is already known only refreshes its timestamp.
         */
        private void addPeer(String peerAddr) {
            if (Log.DEBUG_MODE) {
            	LOG.debug("adding destination for broadcast " + senderAddr);
            }
            Long beacon = Long.valueOf(System.currentTimeMillis());
            connectedPeers.put(peerAddr, beacon);
        }

        /**
         * Drops peers last heard more than 300 * 1000 = 300000 ms ago; a peer last heard 301
         * seconds ago is removed, one at 299 seconds is kept.
         */
        private void removeOldPeers() {
            long oldestTime = System.currentTimeMillis() - PEER_TTL_SECONDS * MILLIS_PER_SECOND;
            for (Enumeration e = connectedPeers.keys(); e.hasMoreElements();) {
                String addr = (String) e.nextElement();
                long beacon = ((Long) connectedPeers.get(addr)).longValue();
                if (beacon < oldestTime) {
                    if (Log.DEBUG_MODE) {
                    	LOG.debug("removing destination for broadcast " + addr);
                    }
                    connectedPeers.remove(addr);
                    // After a removal the scan restarts from a new key enumeration, so a single
                    // call removes every stale peer.
                    e = connectedPeers.keys();
                }
            }

        }

        @Override
        public void run() {
            // Names the thread so it can be told apart in thread dumps and logs.
            Thread.currentThread().setName("BroadcastReader");
            if (Log.DEBUG_MODE) {
            	LOG.trace("start bcast loop");
            }
            // Without a socket the loop would only spin, so the thread ends at once.
            if (bdc == null) {
                if (Log.DEBUG_MODE) {
                	LOG.error("socket for broadcast loop not set, abort loop");
                }
                return;
            }
            // terminate clears this flag; the loop tests it only between messages, so it also
            // relies on the socket closing to leave a blocked receive.
            bdoRead = true;
            do {
                if (!bdoRead) {
                    break;
                }
                try {
                    byte buf[] = getDataFromBroadcastConnection();
                    if (buf != null) {
                        NetworkMessage mess = new NetworkMessageXml();
                        mess.decode(buf);
                        synchronized (this) {
                            // Messages with this instance's own sender id are skipped, so a host
                            // never answers its own broadcast.
                            if (!mess.getSenderId().equals(interfaceId)) {
                                if (mess.getMsgType().equals("MsgTypeRequest")) {
                                    if (mess.getMsgOperation().equals("Discover")) {
                                        processDiscovery(mess);
                                    }
                                    if (mess.getMsgOperation().equals("Register")) {
                                        processRegistration(mess);
                                    }
                                    if (mess.getMsgOperation().equals("UnregisterOwner") && Log.DEBUG_MODE) {
                                        LOG.error("Broadast receiver : not yet implemented : " + mess.getMsgType());
                                    }
                                    if (mess.getMsgOperation().equals("UnregisterSingle") && Log.DEBUG_MODE) {
                                       LOG.error("Broadast receiver : not yet implemented : " + mess.getMsgType());
                                    }
                                }
                                if (mess.getMsgType().equals("MsgTypeResponse")) {
                                    processResponse(mess);
                                }
                            }
                        }
                        // After a message is handled the next receive starts at once; the
                        // one-second pause below applies only when nothing usable came in.
                        continue;
                    }
                    try {
                        // Pauses for a second after a null result, which covers partial messages,
                        // repeats and receive errors alike, before reading again.
                        Thread.sleep(MILLIS_PER_SECOND);
                    } catch (InterruptedException e) {
                    }
                } catch (Exception e) {
                	if (Log.DEBUG_MODE) {
                		LOG.warn("error on Bcast socket" + e.getMessage());
                	}
                    try {
                        Thread.sleep(MILLIS_PER_SECOND);
                    } catch (InterruptedException e1) {
					// no need to handle this exception
                    }
                    continue;
                }
            } while (true);
            if (Log.DEBUG_MODE) {
            	LOG.error("error on Bcast socket");
            }
            // Reached only after the read flag is cleared, so this closes any socket still open.
            terminate();
            return;
        }

        /**
         * Stores the resource carried by a broadcast Register message, then relays the message to
         * the multicast group so hosts that only listen there also learn of it.
         */
        private void processRegistration(NetworkMessage mess) {
               if (Log.DEBUG_MODE) {
            	   LOG.debug("bcast SD message MESS_OP_REGISTER from " + mess.getSenderId());
               }
            ResourceDescription newRes = new ResourceDescription();
            // Payload order matches sendServiceNotification: description XML, timeout, userId,
            // optional checkVersion, optional storeID; a non-numeric timeout throws and the loop
            // catches it.
            boolean ok = DiscoveryUtils.loadFromXML(newRes, mess.getPayload(0));
            if (ok) {
                int timeout = Integer.parseInt(mess.getPayload(1));
                String userId = mess.getPayload(2);
                boolean checkVersion = false;
                if (mess.getParameterCount() > 3) {
                    checkVersion = mess.getPayload(3).equals("true");
                }
                DiscoveryStoreInterface myStore = null;
                // Older senders may omit storeID, so the default user store is used; an unknown
                // storeID also falls back to it.
                if (mess.getParameterCount() > 4) {
                    String storeID = mess.getPayload(4);
                    if (storeID != null) {
                        DiscoveryManagerImpl.getInstance();
                        myStore = (DiscoveryStoreInterface) DiscoveryManagerImpl.getStores().get(storeID);
                    }
                }
                // The message goes to the default user store when no store was named or the named
                // one does not exist.
                if (myStore == null) {
                	DiscoveryManagerImpl.getInstance();
                	myStore = (DiscoveryStoreInterface) DiscoveryManagerImpl.getStores().get(DiscoveryConstants.USER_STORE_NAME);
                }
                if (myStore == null) {
                	if (Log.DEBUG_MODE) {
                		LOG.error("Unable to find a store to register a resource");
                	}
                	// Leaving here also skips the multicast relay below.
                	return;
                }
                myStore.addResource(userId, newRes, timeout, false, checkVersion);
            }
            // The relay runs even when the description XML could not be parsed; it keeps the
            // original sender id, so the sender drops it if the copy loops back.
            if (mreader != null) {
                try {
                    String forwardString = new String(mess.encode(), "UTF-8");
                    mreader.sendMessage(forwardString);
                } catch (UnsupportedEncodingException e) {
                    if (Log.DEBUG_MODE) {
                    	LOG.error("Unable to send response message");
                    }
                }
            }
        }

        /**
         * Answers a broadcast Discover request: payload 0 is the timeout, 1 the storeID, the rest
         * are description XML; matches from the store are unicast back to the requester under its
         * message id.
         */
        private void processDiscovery(NetworkMessage mess) {
            if (Log.DEBUG_MODE) {
            	LOG.trace("bcast SD message SDP_MESS_DISC from " + mess.getSenderId());
            }
            // A request with fewer than two payloads is ignored without reply.
            if (mess.getParameterCount() >= 2) {
                int timeout = Integer.parseInt(mess.getPayload(0));
                String storeID = mess.getPayload(1);
                DiscoveryStoreInterface myStore = null;
                if (storeID != null) {
                    DiscoveryManagerImpl.getInstance();
                    myStore = (DiscoveryStoreInterface) DiscoveryManagerImpl.getStores().get(storeID);
                }
                if (myStore == null) {
                       DiscoveryManagerImpl.getInstance();
                       myStore = (DiscoveryStoreInterface) DiscoveryManagerImpl.getStores().get(DiscoveryConstants.USER_STORE_NAME);
                }
                if (myStore == null) {
                	if (Log.DEBUG_MODE) {
                		LOG.error("Unable to find a store to register a resource");
                	}
                    return;
                }
                Vector newRess = new Vector();
                // Payloads that do not parse are skipped; if none parse, no reply is sent.
                for (int i = 2; i < mess.getParameterCount(); i++) {
                    ResourceDescription newRes = new ResourceDescription();
                    if (DiscoveryUtils.loadFromXML(newRes, mess.getPayload(i))) {
                        newRess.add(newRes);
                    }
                }
                if (newRess.size() > 0) {
                    ResourceDescription requests[] = new ResourceDescription[newRess.size()];
                    for (int i = 0; i < newRess.size(); i++) {
                        requests[i] = (ResourceDescription) newRess.elementAt(i);
                    }
                    boolean isLocalRequest = false;
                    // isLocalRequest false tells the store that the request came from the network.
                    Vector descr = myStore.getMatchingResources(requests, timeout, isLocalRequest);
                    NetworkMessage resp = new NetworkMessageXml();
                    resp.setMsgOperation(mess.getMsgOperation());
                    // Reusing the request's message id is what lets the requester's
                    // processResponse match this reply to its idResponse.
                    resp.setMsgId(mess.getMsgId());
                    resp.setMsgType("MsgTypeResponse");
                    resp.setSenderId(interfaceId);
                    for (int x = 0; x < descr.size(); x++) {
                        String resStr = DiscoveryUtils.toXmlString((ResourceDescription) descr.elementAt(x));
                        resp.addPayload(null, resStr);
                    }
                    // A reply is sent even when no resource matched, with zero payloads, and the
                    // requester then adds nothing.
                    sendDiscoveryResponse(resp);
                }
            }
        }

        /**
         * Adds each description of a matching response to the pending result list and wakes the
         * waiting discovery once the requested minimum is reached.
         */
        private void processResponse(NetworkMessage mess) {
            if (Log.DEBUG_MODE) {
            	LOG.trace("bcast SD message SDP_MESS_RESP from " + mess.getSenderId());
            }
            // Responses to other or finished requests, and any that come while no discovery is
            // pending, are dropped.
            if (waitResponse && idResponse.equals(mess.getMsgId())) {
                for (int x = 0; x < mess.getParameterCount(); x++) {
                    synchronized (requestResponse) {
                        ResourceDescription newRes = new ResourceDescription();
                        DiscoveryUtils.loadFromXML(newRes, mess.getPayload(x));
                        requestResponse.add(newRes);
                        if(Log.DEBUG_MODE) {
                        	LOG.trace("  - added a result");
                        }
                        // Only a positive minimum triggers a wakeup; with -1 the waiter always
                        // sleeps for the full timeout.
                        if (minRequestedResponse > 0)
                            if (requestResponse.size() >= minRequestedResponse) {
                            	if (Log.DEBUG_MODE) {
                            		LOG.trace("  - enough wakeup all");
                            	}
                                // Setting the minimum to 0 makes the waiter's check of size
                                // against the minimum pass and stops further notifications for
                                // this request.
                                minRequestedResponse = 0;
                                requestResponse.notifyAll();
                            } else if (Log.DEBUG_MODE) {
                            	LOG.trace("  - not enough");
                            }
                    }
                }
            }
        }

        /**
         * Sends one datagram to dest and port, then pauses briefly; an UnknownHostException from
         * the name lookup is an IOException and goes to the caller.
         */
        private void sendPacket(byte toSend[], String dest, int port)
                throws IOException {
            try {
                if (bdc == null) {
                	if (Log.DEBUG_MODE) {
                		LOG.error(" - broadcast socket not set, cannot send Packet");
                	}
                    return;
                }
                InetAddress netaddr = InetAddress.getByName(dest);
                DatagramPacket theOutput = new DatagramPacket(toSend, toSend.length, netaddr, port);
                if (Log.DEBUG_MODE) {
                	LOG.trace(" - sending datagram length " + toSend.length + " x times " + 1);
                }
                // The loop sends each datagram exactly once.
                for (int y = 0; y < 1; y++) {
                    bdc.send(theOutput);
                    try {
                        Thread.sleep(SHORT_PAUSE_MILLIS);
                    } catch (InterruptedException e1) {
                        // An interrupt during the pause closes the socket and clears it, so later
                        // sends return at once and the read loop finds no socket.
                        try {
                            bdc.close();
                            bdc = null;
                        } catch (Exception e) {
							// No need to handle this exception
                        }
                    }
                }
            } catch (IllegalArgumentException e2) {
            	// Thrown for example for a port out of range; the packet is dropped and the caller
            	// sees success.
            	if (Log.DEBUG_MODE) {
            		LOG.error(" - unable to reach host " + dest);
            	}
            }
        }

    }

    /**
     * Define the Multicast for the NetDiscoveryLocal
     *
     */
    public class MulticastReader implements Runnable {
    	
        /**
         * Socket joined to the group; null once terminate runs or when it could not be opened.
         */
        MulticastSocket msock;
        /**
         * The group address; every multicast message is sent to it on port 9241.
         */
        InetAddress receiver;
        boolean mdoRead;

        /** Constructor; opens the multicast socket and joins the group.
         */
        public MulticastReader()
                throws Exception {
            if(Log.DEBUG_MODE) {
            	LOG.trace("Create multicast receiver 239.255.255.100:9241");
            }
            mdoRead = false;
            msock = null;
            // The constructor throws unless the socket opened and joined the group, so a built
            // reader always has a socket.
            boolean ok = startMulticastSocket(9241, "239.255.255.100");
            if (!ok) {
                throw new Exception("cannot start multicast reader");
            } else {
                return;
            }
        }

        @Override
        public void run() {
            Thread.currentThread().setName("MulticastReader");
            if (Log.DEBUG_MODE) {
            	LOG.trace(" - start mcast loop");
            }
            // The loop ends when terminate clears this flag or when the socket is found null after
            // a failed receive.
            mdoRead = true;
            do {
                if (!mdoRead) {
                    break;
                }
                if (Log.DEBUG_MODE) {
                	LOG.trace(" - wait for incoming data on mcast socket");
                }
                byte buf[] = getDataFromMulticastConnection();
                if (buf != null) {
                    NetworkMessage mess = new NetworkMessageXml();
                    // Decoding happens outside the try below, so an exception here leaves run and
                    // ends the thread.
                    mess.decode(buf);
                    // a message that can't be read is dropped, the loop goes on
                    try {
                        synchronized (this) {
                            if (mess != null) {
                                if (Log.DEBUG_MODE) {
                                	LOG.debug("chack for duplicate messages between " + mess.getSenderId() + " and either " + interfaceId + " or " + userLogin);
                                }
                                // Needed because loopback is left on: this host receives its own
                                // multicasts and must not answer or register them again.
                                if (!mess.getSenderId().equals(interfaceId)) {
                                    if (mess.getMsgType().equals("MsgTypeRequest")) {
                                        if (mess.getMsgOperation().equals("Discover")) {
                                            processDiscovery(mess);
                                        }
                                        if (mess.getMsgOperation().equals("Register")) {
                                            processRegister(mess);
                                        }
                                        if (mess.getMsgOperation().equals("UnregisterOwner")) {
                                        	if (Log.DEBUG_MODE) {
                                        		LOG.error("multicast receiver : not yet implemented : " + mess.getMsgType());
                                        	}
                                        }
                                        if (mess.getMsgOperation().equals("UnregisterSingle")) {
                                            if(Log.DEBUG_MODE)
                                            LOG.error("multicast receiver : not yet implemented : " + mess.getMsgType());
                                        }
                                    }
                                    if (mess.getMsgType().equals("MsgTypeResponse")) {
                                        processResponse(mess);
                                    }
                                }
                            } else {
                            	if (Log.DEBUG_MODE) {
                            		LOG.error("WARNING wrong format for network message");
                            	}
                            }
                        }
                    } catch (RuntimeException e) {
                    	if (Log.DEBUG_MODE) {
                    		LOG.error("WARNING wrong format for network message");
                    	}
                    }
                    continue;
                }
                // A null result with a closed socket means terminate ran, so reading stops; with
                // the socket still open the loop reads again at once, with no pause.
                if (msock == null) {
                    mdoRead = false;
                }
            } while (true);
        }

        /**
         * Same matching and wakeup rules as the broadcast reader's processResponse, for responses
         * that arrive by multicast.
         */
        private void processResponse(NetworkMessage mess) {
            if (Log.DEBUG_MODE) {
            	LOG.trace("SD message SDP_MESS_RESP from " + mess.getSenderId());
            }
            // Both readers can add to the same list for one request, so a reply sent on both
            // channels is counted twice unless the shared id check dropped it.
            if (waitResponse && idResponse.equals(mess.getMsgId())) {
                for (int x = 0; x < mess.getParameterCount(); x++) {
                    synchronized (requestResponse) {
                        ResourceDescription newRes = new ResourceDescription();
                        DiscoveryUtils.loadFromXML(newRes, mess.getPayload(x));
                        requestResponse.add(newRes);
                        if (Log.DEBUG_MODE) {
                        	LOG.trace("  - adding a result");
                        }
                        if (minRequestedResponse > 0) {
                            if (requestResponse.size() >= minRequestedResponse) {
                                if (Log.DEBUG_MODE) {
                                	LOG.trace("  - enough, wakeup all");
                                }
                                minRequestedResponse = 0;
                                requestResponse.notifyAll();
                            } else if (Log.DEBUG_MODE) {
                            	LOG.trace("  - but not enough continue to wait");
                            }
                        }
                    }
                }
            }
        }

        /**
         * Registers the resource carried by a REGISTER message in the target store
         * @param mess the received NetworkMessage
         */
        private void processRegister(NetworkMessage mess) {
            if (Log.DEBUG_MODE) {
            	LOG.trace("SD message REGISTER from " + mess.getSenderId());
            }
            // Stores the resource in the named store, or in the default user store; unlike the
            // broadcast path, nothing is relayed.
            ResourceDescription newRes = new ResourceDescription();
            boolean ok = DiscoveryUtils.loadFromXML(newRes, mess.getPayload(0));
            if (ok) {
                // Payload order matches sendServiceNotification; a non-numeric timeout throws a
                // RuntimeException that the run loop catches.
                int timeout = Integer.parseInt(mess.getPayload(1));
                String userId = mess.getPayload(2);
                boolean checkVersion = false;
                if (mess.getParameterCount() > 3) {
                    checkVersion = mess.getPayload(3).equals("true");
                }
                DiscoveryStoreInterface myStore = null;
                if (mess.getParameterCount() > 4) {
                    String storeID = mess.getPayload(4);
                    if (storeID != null) {
                        DiscoveryManagerImpl.getInstance();
                        myStore = (DiscoveryStoreInterface) DiscoveryManagerImpl.getStores().get(storeID);
                    }
                }
                if (myStore == null) {
                	 DiscoveryManagerImpl.getInstance();
                	 myStore = (DiscoveryStoreInterface) DiscoveryManagerImpl.getStores().get(DiscoveryConstants.USER_STORE_NAME);
                }
                if (myStore == null) {
                	if (Log.DEBUG_MODE) {
                		LOG.error("Unable to find a store to register a resource");
                	}
                    return;
                }
                myStore.addResource(userId, newRes, timeout, false, checkVersion);
            }
        }

        /**
         * Answers a multicast Discover request with the same payload layout and store fallback as
         * the broadcast version; its reply goes to the whole group and to every broadcast target
         * instead of back to one sender.
         */
        private void processDiscovery(NetworkMessage mess) {
            if (Log.DEBUG_MODE) {
            	LOG.trace("mcast SD message SDP_MESS_DISC from " + mess.getSenderId());
            }
            if (mess.getParameterCount() >= 2) {
                String storeID = mess.getPayload(1);
                DiscoveryStoreInterface myStore = null;
                if (storeID != null) {
                    DiscoveryManagerImpl.getInstance();
                    myStore = (DiscoveryStoreInterface) DiscoveryManagerImpl.getStores().get(storeID);
                }
                if (myStore == null) {
                	DiscoveryManagerImpl.getInstance();
                	myStore = (DiscoveryStoreInterface) DiscoveryManagerImpl.getStores().get(DiscoveryConstants.USER_STORE_NAME);
                }
                if (myStore == null) {
                	if (Log.DEBUG_MODE) {
                		LOG.error("Unable to find a store to register a resource");
                	}
                    return;
                }
                Vector newRess = new Vector();
                for (int i = 2; i < mess.getParameterCount(); i++) {
                    ResourceDescription newRes = new ResourceDescription();
                    if (DiscoveryUtils.loadFromXML(newRes, mess.getPayload(i))) {
                        newRess.add(newRes);
                    }
                }
                if (newRess.size() > 0) {
                    ResourceDescription requests[] = new ResourceDescription[newRess.size()];
                    for (int i = 0; i < newRess.size(); i++) {
                        requests[i] = (ResourceDescription) newRess.elementAt(i);
                    }
                    boolean isLocalRequest = false;
                    // The timeout is parsed only when at least one description was read, so a bad
                    // timeout with no valid description passes unnoticed.
                    int timeout = Integer.parseInt(mess.getPayload(0));
                    Vector descr = myStore.getMatchingResources(requests, timeout, isLocalRequest);
                    NetworkMessage resp = new NetworkMessageXml();
                    resp.setMsgId(mess.getMsgId());
                    resp.setMsgOperation(mess.getMsgOperation());
                    resp.setMsgType("MsgTypeResponse");
                    resp.setSenderId(interfaceId);
                    for (int x = 0; x < descr.size(); x++) {
                        String resStr = DiscoveryUtils.toXmlString((ResourceDescription) descr.elementAt(x));
                        resp.addPayload(null, resStr);
                    }
                    if (Log.DEBUG_MODE) {
                    	LOG.trace(" - send responce with size result " + descr.size());
                    }
                    // The reply reaches the requester through the group and by broadcast, and
                    // processResponse there matches it by message id.
                    sendDiscoveryResponse(resp);
                }
            }
        }

        /**
         * Method sendMessage.   Fragments the message and sends it out on the associated multicast socket.
         * At this time, there is no confirmation or cleanup of messages back to the multicast group.
         */
        public boolean sendMessage(String dataStr) {
            // All fragments carry the same id taken from the current time and a sender address of
            // 0, and are sent to the group on port 9241; only an IOException is turned into false.
            try {
                int time = (int) System.currentTimeMillis();
                byte buf[] = dataStr.getBytes("UTF-8");
                Vector frags = Fragment.fragmentData(buf, time, 0);
                for (int x = 0; x < frags.size(); x++) {
                    byte toSend[] = (byte[]) frags.elementAt(x);
                    DatagramPacket theOutput = new DatagramPacket(toSend, toSend.length, receiver, 9241);
                    msock.send(theOutput);
                }
                return true;
            } catch (IOException e) {
                if (Log.DEBUG_MODE) {
                	LOG.error("NetDiscoveryLocal MulticastReader: could not send packet on socket " + e.getMessage());
                }
                return false;
            }
        }

        /** Stop the multicast reader.
         */
        public void terminate() {
            // Closing the socket makes a blocked receive fail, which returns null and lets the
            // loop see the cleared flag.
            if (msock != null) {
                msock.close();
                msock = null;
            }
            mdoRead = false;
        }

        private byte[] getDataFromMulticastConnection() {
            // A fresh 65535-byte buffer is used per packet, which holds the largest UDP payload.
            byte buffer[] = new byte[65535];
            DatagramPacket incomingPacket = new DatagramPacket(buffer, buffer.length);
            if (msock == null) {
                if (Log.DEBUG_MODE) {
                	LOG.warn(" - multicast socket not set, cannot receive");
                }
                return null;
            }
            try {
                // Blocks until a datagram arrives or the socket is closed; an IOException returns
                // null.
                msock.receive(incomingPacket);
                int msgId = 0;
                byte buf[] = null;
                msgId = Fragment.processIncomingFragment(incomingPacket.getData());
                if (Fragment.isComplete(msgId)) {
                    buf = Fragment.getMessage(msgId);
                    Integer newId = new Integer(msgId);
                    boolean found = false;
                    // Same duplicate check as the broadcast reader over the shared msgIds, so a
                    // message received first by broadcast is dropped here.
                    for (Enumeration e = msgIds.elements(); e.hasMoreElements();) {
                        Integer id = (Integer) e.nextElement();
                        if (newId.equals(id)) {
                            if (Log.DEBUG_MODE) {
                            	LOG.trace(" - already received, discard");
                            }
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        if (Log.DEBUG_MODE) {
                        	LOG.trace(" - never received, add and forward");
                        }
                        msgIds.addElement(newId);
                        return buf;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Sends the reply by multicast and, when a broadcast reader exists, by broadcast; ok is
         * true only when every send worked.
         */
        private boolean sendDiscoveryResponse(NetworkMessage mess) {
            String dataStr;
            try {
                dataStr = new String(mess.encode(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return false;
            }
            boolean ok = true;
            // mreader is the outer field, which holds this reader unless a failed send has
            // replaced it.
            ok &= mreader.sendMessage(dataStr);
            if (ACTIVATE_BROADCAST && breader != null) {
                ok &= breader.sendMessage(dataStr);
            }
            return ok;
        }

        private boolean startMulticastSocket(int port, String multicastGroup) {
            try {
                // Resolving the group first ensures receiver is set before the socket exists, as
                // sendMessage needs it.
                receiver = InetAddress.getByName(multicastGroup);
                msock = new MulticastSocket(port);
                msock.setReuseAddress(true);
                // The argument disables loopback when true, so false leaves it on; this host's own
                // multicasts come back and are dropped by the sender id check.
                msock.setLoopbackMode(false);
                msock.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
                msock.setSendBufferSize(SOCKET_BUFFER_SIZE);
                if (Log.DEBUG_MODE) {
                	LOG.trace("NetDiscoveryLocal MulticastReader : Open discovery socket on group " + multicastGroup + " : " + port);
                }
                msock.joinGroup(receiver);
                return true;
            } catch (UnknownHostException e) {
            	if (Log.DEBUG_MODE) {
            		LOG.error("unknown host exception, could not start mulicast reader");
            	}
                msock = null;
                return false;
            } catch (SocketException e) {
            	if (Log.DEBUG_MODE) {
            		LOG.error("socket exception, could not start multicast reader");
            	}
                msock = null;
                return false;
            } catch (IOException e) {
            	if (Log.DEBUG_MODE) {
            		LOG.error("IO exception, could not start multicast reader");
            	}
                msock = null;
                return false;
            }
        }
    }

}
