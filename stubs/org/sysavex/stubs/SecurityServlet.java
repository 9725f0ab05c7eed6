/*
 * Stand-in for the Sysavex security servlet: keeps in memory the
 * certificates, key pairs and passwords its clients send, and answers from
 * them. Its clients (SecurityServiceStub) send no session.
 */
package org.sysavex.stubs;

import java.io.OutputStream;
import java.util.Hashtable;

import org.sysavex.sdp.config.NetworkMessage;
import org.sysavex.sdp.config.SessionInformation;

public class SecurityServlet extends StandInServer.Servlet {

	private final Hashtable<String, String> certificates = new Hashtable<String, String>();

	/** key pair id : { key, certificate } */
	private final Hashtable<String, String[]> keyPairs = new Hashtable<String, String[]>();

	private final Hashtable<String, String> passwords = new Hashtable<String, String>();

	protected boolean needsSession() {
		return false;
	}

	private static String result(boolean ok) {
		return ok ? "1" : "0";
	}

	protected synchronized boolean serve(NetworkMessage req, NetworkMessage resp, String login,
			SessionInformation session, OutputStream os) {
		String op = req.getMsgOperation();
		String[] pair = keyPairs.get(String.valueOf(req.getPayload("keypairID")));
		String value = null;
		if ("DeleteCertificate".equals(op)) {
			value = result(certificates.remove(req.getPayload("certID")) != null);
		} else if ("DeleteKeyPair".equals(op)) {
			value = result(keyPairs.remove(req.getPayload("keypairID")) != null);
		} else if ("GetKeyPair".equals(op)) {
			if (pair != null) {
				resp.addPayload(null, pair[0]);
				value = pair[1];
			}
		} else if ("GetPrivateKey".equals(op)) {
			value = pair == null ? null : pair[0];
		} else if ("GetAllCertificateIDs".equals(op)) {
			for (String id : certificates.keySet())
				resp.addPayload(null, id);
			return true;
		} else if ("AddCertificate".equals(op)) {
			certificates.put(req.getPayload("certID"), req.getPayload("strcert"));
			value = result(true);
		} else if ("AddKeyPair".equals(op)) {
			keyPairs.put(req.getPayload("kpID"), new String[] { req.getPayload("strkey"), req.getPayload("strcert") });
			value = result(true);
		} else if ("GetClientCertificate".equals(op)) {
			value = certificates.get(req.getPayload("ID"));
		} else if ("AddClientPassword".equals(op)) {
			passwords.put(req.getPayload("userID"), req.getPayload("pwd"));
			value = "";
		} else if ("GetClientPassword".equals(op)) {
			value = passwords.get(req.getPayload("userID"));
		} else if ("CheckClientPassword".equals(op)) {
			if (req.getPayload("pwd").equals(passwords.get(req.getPayload("userID"))))
				value = "";
		}
		if (value == null)
			StandInServer.exception(resp, NetworkMessage.MSG_EXCEPTION_FAIL);
		else
			resp.addPayload(null, value);
		return true;
	}
}
