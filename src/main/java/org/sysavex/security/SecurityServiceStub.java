/*
 * Client-side stub that turns certificate, key pair and password operations into NetworkMessageXml
 * requests, sends them through the sendRequest inherited from ServletConnection, and decodes the
 * positional payloads of the reply. One shared instance per servlet URL is kept in a static table
 * and handed out by getInstance, and the private constructor records the URL and tries to load an
 * HTTP connection class by reflection. Every request method follows the same order: build a
 * request with an operation name, the type MsgTypeRequest and named payloads; send it; then check
 * transport success, response presence and whether the reply type is MsgTypeException before
 * reading payloads. Most methods reject null or empty identifiers first with a neutral value, and
 * failures surface as IOException, except sendCheckPassword, which answers false instead.
 */
package org.sysavex.security;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.sysavex.communication.proxy.CommonHttpInterface;
import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.NetworkMessageXml;
import org.sysavex.security.wrappers.CertificateWrapperInterface;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;
import org.sysavex.utils.ServletConnection;

/**
 * Instances are created only through getInstance, so all callers that use the same URL share one
 * stub and its state.
 */
public class SecurityServiceStub extends ServletConnection {

    private final static IbiLoggerInterface LOG = Log.getLog(SecurityServiceStub.class.getName());
    /**
     * Raw table from servlet URL to stub, shared by all threads and guarded by the class lock that
     * getInstance holds. Because it is a Hashtable, a null URL makes get throw
     * NullPointerException, so getInstance(null) fails instead of creating a stub.
     */
    private static Hashtable stubs = new Hashtable();
    /**
     * Filled by reflection in the constructor; it stays null when the class cannot be loaded or
     * instantiated, since those exceptions are only logged.
     */
    private CommonHttpInterface conn = null;
    /**
     * Kept so that sendAddKeyPairRequest can append the target URL to its error messages.
     */
    private String securityServletUrl = "";

    /**
     * get the stub bound to a security servlet url, creating it on first use
     * @param url security servlet url
     * @return the shared stub for this url
     */
    public static synchronized SecurityServiceStub getInstance(String url) {
        SecurityServiceStub stub = (SecurityServiceStub) stubs.get(url);
        if (stub == null) {
            stub = new SecurityServiceStub(url);
            stubs.put(url, stub);
        }
        return stub;
    }

    private SecurityServiceStub(String securityServletUrl) {
        // The URL must go to the ServletConnection constructor first, because Java requires the
        // super call before any other statement.
        super(securityServletUrl);
        if (Log.DEBUG_MODE) {
            LOG.debug("inside SecurityServiceStub constrcutor");
        }
        this.securityServletUrl = securityServletUrl;

        if (conn == null) {
            try {
                // Loads the connection implementation by class name at run time, so it is bound
                // only when the stub is built. Any of the three reflection failures is written to
                // the log in debug mode and otherwise ignored, so the constructor still returns a
                // usable stub with conn left null.
                conn = (CommonHttpInterface) Class.forName("org.sysavex.communication.proxy.CommonHttp").newInstance();
            } catch (InstantiationException exc) {
                if (Log.DEBUG_MODE) {
                    LOG.debug(exc.toString());
                }
            } catch (IllegalAccessException exc) {
                if (Log.DEBUG_MODE) {
                    LOG.debug(exc.toString());
                }
            } catch (ClassNotFoundException exc) {
                if (Log.DEBUG_MODE) {
                    LOG.debug(exc.toString());
                }
            }
        }
        if (Log.DEBUG_MODE) {
            LOG.debug("exiting from constructor");
        }
    }

    /**
     * send a request to delete a certification with respect to a specific ID
     * @param certID represents the certificate's id
     * @return integer meaing the success/failure of certificate deletion
     * @throws IOException representing connection error or error in thw received message
     */
    public int sendDeleteCertificateRequest(String certID)
            throws IOException {

        String str = null;
        if (certID == null) {
            return 0;
        }
        if (certID.equals("")) {
            return 0;
        }
        NetworkMessage xmlRequest = new NetworkMessageXml();
        xmlRequest.setMsgOperation("DeleteCertificate");
        xmlRequest.setMsgType("MsgTypeRequest");
        xmlRequest.addPayload("certID", certID);
        NetworkMessage xmlResponse = new NetworkMessageXml();
        // sendRequest fills the xmlResponse passed in, and its boolean tells whether the exchange
        // succeeded; the reply is read only after a true result.
        boolean ok = sendRequest(xmlRequest, xmlResponse);
        if (ok) {
            if (xmlResponse != null) {
                // A reply typed MsgTypeException means the servlet reported an error, and it is
                // turned into an IOException instead of being parsed.
                if (!xmlResponse.getMsgType().equals("MsgTypeException")) {
                    str = xmlResponse.getPayload(0);
                    try {
                        // The first payload is parsed as a decimal int, so a payload "1" yields 1.
                        // A non-numeric or absent payload makes parsing fail, and the catch turns
                        // that into an IOException with a decoding message, so callers never see
                        // NumberFormatException.
                        return Integer.parseInt(str);
                    } catch (Exception e) {
                        throw new IOException(
                                "error when decoding message result");
                    }
                } else {
                    throw new IOException(
                            "error when accessing security servlet");
                }
            } else {
                throw new IOException("error when accessing security servlet");
            }
        }
        // Reached only when sendRequest returned false, meaning the transport failed.
        throw new IOException("error when accessing security servlet");
    }

    /**
     * send a request to delete a cryptographic key 
     * @param keypairID represents a cryptographic key id
     * @return integer meaing the success/failure of key deletion
     * @throws IOException representing connection error or error in thw received message
     */
    public int sendDeleteKeyPairRequest(String keypairID)
            throws IOException {

        String str = null;
        if (keypairID == null) {
            return 0;
        }
        if (keypairID.equals("")) {
            return 0;
        }
        NetworkMessage xmlRequest = new NetworkMessageXml();
        xmlRequest.setMsgOperation("DeleteKeyPair");
        xmlRequest.setMsgType("MsgTypeRequest");
        xmlRequest.addPayload("keypairID", keypairID);
        NetworkMessage xmlResponse = new NetworkMessageXml();
        boolean ok = sendRequest(xmlRequest, xmlResponse);
        if (ok) {
            if (xmlResponse != null) {
                if (!xmlResponse.getMsgType().equals("MsgTypeException")) {
                    str = xmlResponse.getPayload(0);
                    try {
                        return Integer.parseInt(str);
                    } catch (Exception e) {
                        throw new IOException(
                                "error when decoding message result");
                    }
                } else {
                    throw new IOException(
                            "error when accessing security servlet");
                }
            } else {
                throw new IOException("error when accessing security servlet");
            }
        }
        throw new IOException("error when accessing security servlet");
    }

    /**
     * send a request to get a key pair object representing a couple of private key and its corresponding public key
     * @param keypairID represents key pair id
     * @return Vector representing both of the keys
     * @throws IOException representing connection error or error in thw received message
     */
    public Vector sendGetKeyPairRequest(String keypairID)
            throws IOException {

        String strKey = null;
        String strCert = null;
        Vector result = null;

        if (keypairID == null) {
            return (result);
        }
        if (keypairID.equals("")) {
            return (result);
        }

        NetworkMessage xmlRequest = new NetworkMessageXml();
        xmlRequest.setMsgOperation("GetKeyPair");
        xmlRequest.setMsgType("MsgTypeRequest");
        xmlRequest.addPayload("keypairID", keypairID);
        NetworkMessage xmlResponse = new NetworkMessageXml();

        boolean ok = sendRequest(xmlRequest, xmlResponse);
        if (ok) {
            if (xmlResponse != null) {
                if (!xmlResponse.getMsgType().equals("MsgTypeException")) {
                    // At least two payloads are required, and any extra ones are ignored; a reply
                    // with three payloads still gives a two-element Vector. A reply with fewer
                    // payloads is reported as an IOException.
                    if (xmlResponse.getParameterCount() >= 2) {

                        strKey = xmlResponse.getPayload(0);
                        strCert = xmlResponse.getPayload(1);
                        result = new Vector();
                        result.addElement(strKey);
                        result.addElement(strCert);
                        return (result);
                    } else {
                        throw new IOException(
                                "error when accessing security servlet");
                    }
                } else {
                    throw new IOException(
                            "error when accessing security servlet");
                }
            } else {
                throw new IOException("error when accessing security servlet");
            }
        }
        throw new IOException("error when accessing security servlet");
    }

    /**
     * get a private key
     * @param keypairID represents key pair id
     * @return String object representing the key
     * @throws IOException representing connection error or error in thw received message
     */
    public String sendGetPrivateKeyRequest(String keypairID)
            throws IOException {

        if (keypairID == null) {
            return null;
        }
        if (keypairID.equals("")) {
            return null;
        }

        NetworkMessage xmlRequest = new NetworkMessageXml();
        xmlRequest.setMsgOperation("GetPrivateKey");
        xmlRequest.setMsgType("MsgTypeRequest");
        xmlRequest.addPayload("keypairID", keypairID);
        NetworkMessage xmlResponse = new NetworkMessageXml();

        boolean ok = sendRequest(xmlRequest, xmlResponse);
        if (ok) {
            if (xmlResponse != null) {
                if (!xmlResponse.getMsgType().equals("MsgTypeException")) {
                    if (xmlResponse.getParameterCount() != 0) {
                        return xmlResponse.getPayload(0);
                    } else {
                        throw new IOException(
                                "error when accessing security servlet");
                    }
                } else {
                    throw new IOException(
                            "error when accessing security servlet");
                }
            } else {
                throw new IOException("error when accessing security servlet");
            }
        }
        throw new IOException("error when accessing security servlet");
    }

    /**
     * get all certificates' ids
     * @return Vector object representing certificates' ids
     * @throws IOException representing connection error or error in thw received message
     */
    public Vector sendGetAllCertificateAliasesRequest()
            throws IOException {

        String str = null;
        Vector vectResult = null;
        NetworkMessage xmlRequest = new NetworkMessageXml();
        xmlRequest.setMsgOperation("GetAllCertificateIDs");
        xmlRequest.setMsgType("MsgTypeRequest");
        NetworkMessage xmlResponse = new NetworkMessageXml();
        boolean ok = sendRequest(xmlRequest, xmlResponse);
        if (ok) {
            if (xmlResponse != null) {
                if (!xmlResponse.getMsgType().equals("MsgTypeException")) {
                    // Copies every payload in reply order. A valid reply with zero payloads gives
                    // an empty Vector, not null or an exception, so callers can iterate the result
                    // directly.
                    vectResult = new Vector();
                    for (int i = 0; i < xmlResponse.getParameterCount(); i++) {
                        str = xmlResponse.getPayload(i);
                        vectResult.addElement(str);
                    }
                    return (vectResult);
                } else {
                    throw new IOException(
                            "error when accessing security servlet");
                }
            } else {
                throw new IOException("error when accessing security servlet");
            }
        } else {
            throw new IOException("error when accessing security servlet");
        }
    }

    /**
     * send a request to add acertificate with respect to an ID
     * 
     * @param certObj Certificate object
     * @param certID represents sertificate id
     * @return integer meaing the success/failure of certificate addition
     * @throws IOException representing connection error or error in thw received message
     * @throws org.sysavex.security.SysavexSecurityException
     */
    public int sendAddCertificateRequest(Certificate certObj, String certID)
            throws IOException, org.sysavex.security.SysavexSecurityException {

        String str = null;
        String strcert = null;

        if (certObj == null) {
            return 0;
        }
        if (certID == null) {
            return 0;
        }
        if (certObj.certificateObj == null) {
            return 0;
        }
        if (certID.equals("")) {
            return 0;
        }

        NetworkMessage xmlRequest = new NetworkMessageXml();
        xmlRequest.setMsgOperation("AddCertificate");
        xmlRequest.setMsgType("MsgTypeRequest");
        // The certificate object is serialized to a string by the wrapper from the SecurityManager
        // singleton, because only strings travel as payloads.
        CertificateWrapperInterface cw = SecurityManager.getInstance().getCertificateWrapper();
        strcert = cw.getCertificateAsString(certObj.certificateObj);

        // Payloads are added as strcert and then certID, in the order the request carries them.
        xmlRequest.addPayload("strcert", strcert);
        xmlRequest.addPayload("certID", certID);
        NetworkMessage xmlResponse = new NetworkMessageXml();

        boolean ok = sendRequest(xmlRequest, xmlResponse);
        if (ok) {
            if (xmlResponse != null) {
                if (!xmlResponse.getMsgType().equals("MsgTypeException")) {
                    // Unlike the delete methods, this checks for at least one payload before
                    // parsing. The parse failure message says parsing rather than decoding.
                    if (xmlResponse.getParameterCount() != 0) {
                        str = xmlResponse.getPayload(0);
                        try {
                            return Integer.parseInt(str);
                        } catch (Exception e) {
                            throw new IOException(
                                    "error when parsing message result");
                        }
                    } else {
                        throw new IOException(
                                "error when accessing security servlet");
                    }
                } else {
                    throw new IOException(
                            "error when accessing security servlet");
                }
            } else {
                throw new IOException("error when accessing security servlet");
            }
        }
        throw new IOException("error when accessing security servlet");
    }

    /**
     * send a request to add a key pair
     * @param kpObj Keypair object
     * @param kpID represents its id
     * @return integer meaing the success/failure of key pair addition
     * @throws IOException representing connection error or error in thw received message
     * @throws org.sysavex.security.SysavexSecurityException
     */
    public int sendAddKeyPairRequest(KeyPair kpObj, String kpID)
            throws IOException, org.sysavex.security.SysavexSecurityException {

        String str = null;
        String strcert = null;
        String strkey = null;

        if (kpObj == null) {
            return 0;
        }
        if (kpID == null) {
            return 0;
        }
        // The checks go from outer to inner objects, so kpObj.cert and kpObj.privKey are proven
        // non-null before their certificateObj and privateKeyObj fields are read.
        if (kpObj.cert == null) {
            return 0;
        }
        if (kpObj.privKey == null) {
            return 0;
        }
        if (kpObj.cert.certificateObj == null) {
            return 0;
        }
        if (kpObj.privKey.privateKeyObj == null) {
            return 0;
        }
        if (kpID.equals("")) {
            return 0;
        }

        NetworkMessage xmlRequest = new NetworkMessageXml();
        xmlRequest.setMsgOperation("AddKeyPair");
        xmlRequest.setMsgType("MsgTypeRequest");
        CertificateWrapperInterface cw = SecurityManager.getInstance().getCertificateWrapper();
        // Both halves of the pair are serialized with the same wrapper, the certificate with
        // getCertificateAsString and the private key with getKeyAsString, and sent as separate
        // payloads.
        strcert = cw.getCertificateAsString(kpObj.cert.certificateObj);
        strkey = cw.getKeyAsString(kpObj.privKey.privateKeyObj);

        xmlRequest.addPayload("strcert", strcert);
        xmlRequest.addPayload("strkey", strkey);
        xmlRequest.addPayload("kpID", kpID);
        NetworkMessage xmlResponse = new NetworkMessageXml();

        boolean ok = sendRequest(xmlRequest, xmlResponse);
        if (ok) {
            if (xmlResponse != null) {
                if (!xmlResponse.getMsgType().equals("MsgTypeException")) {
                    if (xmlResponse.getParameterCount() != 0) {
                        str = xmlResponse.getPayload(0);
                        try {
                            return Integer.parseInt(str);
                        } catch (Exception e) {
                            throw new IOException(
                                    "error when parsing message result");
                        }
                    } else {
                        // These messages end with the servlet URL, so a failure can be traced to
                        // the servlet that was called.
                        throw new IOException(
                                "error when accessing security servlet ".concat(securityServletUrl));
                    }
                } else {
                    throw new IOException(
                            "error when accessing security servlet ".concat(securityServletUrl));
                }
            } else {
                throw new IOException("error when accessing security servlet ".concat(securityServletUrl));
            }
        }
        throw new IOException("error when accessing security servlet ".concat(securityServletUrl));
    }

    /**
     * get a certificate with a specific id
     * @param ID represents certificate id
     * @return String object representing the certificate
     * @throws IOException representing connection error or error in thw received message
     */
    public String sendGetCertificateRequest(String ID)
            throws IOException {

        NetworkMessage xmlRequest = new NetworkMessageXml();
        xmlRequest.setMsgOperation("GetClientCertificate");
        xmlRequest.setMsgType("MsgTypeRequest");

        xmlRequest.addPayload("ID", ID);
        NetworkMessage xmlResponse = new NetworkMessageXml();

        boolean ok = sendRequest(xmlRequest, xmlResponse);
        if (ok) {
            if (xmlResponse != null) {
                if (!xmlResponse.getMsgType().equals("MsgTypeException")) {
                    if (xmlResponse.getParameterCount() != 0) {
                        return xmlResponse.getPayload(0);
                    } else {
                        throw new IOException(
                                "error when accessing security servlet");
                    }
                } else {
                    throw new IOException(
                            "error when accessing security servlet");
                }
            } else {
                throw new IOException("error when accessing security servlet");
            }
        }
        throw new IOException("error when accessing security servlet");
    }

    /**
     * add a password for a user
     * @param userID user id
     * @param pwd user password
     * @throws IOException representing connection error or error in thw received message     */
    public void sendAddPassword(String userID, String pwd)
            throws IOException {

        NetworkMessage xmlRequest = new NetworkMessageXml();
        xmlRequest.setMsgOperation("AddClientPassword");
        xmlRequest.setMsgType("MsgTypeRequest");

        xmlRequest.addPayload("userID", userID);
        xmlRequest.addPayload("pwd", pwd);
        NetworkMessage xmlResponse = new NetworkMessageXml();

        boolean ok = sendRequest(xmlRequest, xmlResponse);
        if (ok) {
            if (xmlResponse != null) {
                // The empty branch is the success path; only the else branches throw.
                if (!xmlResponse.getMsgType().equals("MsgTypeException")) {
                } else {
                    throw new IOException(
                            "error when accessing security servlet");
                }
            } else {
                throw new IOException("error when accessing security servlet");
            }
        } else {
            throw new IOException("error when accessing security servlet");
        }
    }

    /**
     * get password of a user
     * @param userID user id
     * @return String
     * @throws IOException connectin erroe or corrupted messages
     */
    public String sendGetPassword(String userID)
            throws IOException {

        NetworkMessage xmlRequest = new NetworkMessageXml();
        xmlRequest.setMsgOperation("GetClientPassword");
        xmlRequest.setMsgType("MsgTypeRequest");

        xmlRequest.addPayload("userID", userID);
        NetworkMessage xmlResponse = new NetworkMessageXml();

        boolean ok = sendRequest(xmlRequest, xmlResponse);
        if (ok) {
            if (xmlResponse != null) {
                if (!xmlResponse.getMsgType().equals("MsgTypeException")) {
                    return xmlResponse.getPayload(0);
                } else {
                    throw new IOException(
                            "error when accessing security servlet");
                }
            } else {
                throw new IOException("error when accessing security servlet");
            }
        }
        throw new IOException("error when accessing security servlet");
    }

    /**
     * check password
     * @param userID user id
     * @param pwd user password
     * @return boolean
     */
    public boolean sendCheckPassword(String userID, String pwd) {

        NetworkMessage xmlRequest = new NetworkMessageXml();
        xmlRequest.setMsgOperation("CheckClientPassword");
        xmlRequest.setMsgType("MsgTypeRequest");

        xmlRequest.addPayload("userID", userID);
        xmlRequest.addPayload("pwd", pwd);
        NetworkMessage xmlResponse = new NetworkMessageXml();

        boolean ok = sendRequest(xmlRequest, xmlResponse);
        if (ok) {
            if (xmlResponse != null) {
                if (!xmlResponse.getMsgType().equals("MsgTypeException")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
