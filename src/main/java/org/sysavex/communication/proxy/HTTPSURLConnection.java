package org.sysavex.communication.proxy;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

import org.sysavex.security.Certificate;
import org.sysavex.security.SecurityInterface;
import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

/**
*
* this class adds the https protocol so that a java application can send
* POST requests through https the same way as through HTTP
*
*/
public class HTTPSURLConnection {
		
	/** Logger */
	private static IbiLoggerInterface LOG = Log.getLog(HTTPSURLConnection.class.getName());


	/**
	 * This installs a TLS socket factory whose trust manager accepts a server only if the
	 * SecurityManager verifies its first certificate. It returns false if the context can't be
	 * built, and the connection then keeps its default factory.
	 */
	private static boolean checkTrustSysavexHosts(HttpsURLConnection conn) {

		// Create a trust manager that only trust root certificate
		TrustManager[] trustSysavexCerts = new TrustManager[] { new X509TrustManager() {

			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				if (Log.DEBUG_MODE) {
					LOG.debug("getAcceptedIssuers ");
				}
				// An empty list means no certificate authorities are offered for
				// client-certificate selection.
				return new java.security.cert.X509Certificate[] {};
			}

			public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
					throws CertificateException {
				
				if (Log.DEBUG_MODE) {
					LOG.trace("checkClientTrusted authType " + authType);
					LOG.trace("X509Certificate[] " + chain);
					LOG.trace(" - nb verts  " + chain.length);
					LOG.trace(" - cert 0  " + chain[0].toString());
				}

				// we trust any, no check
			}

			public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
					throws CertificateException {
				
				if (Log.DEBUG_MODE) {
					LOG.trace("checkServerTrusted authType " + authType);
					LOG.trace("X509Certificate[] " + chain);
					LOG.trace(" - nb verts  " + chain.length);
					LOG.trace(" - cert 0  " + chain[0].toString());
				}
				
				//check if we have a certificate in current chain
				if(chain.length < 1){
					throw new CertificateException("No root certificate defined");
				}
				
				Certificate newcert = new Certificate();
				// Only the server's own certificate, chain[0], is checked, and the rest of the
				// chain is not looked at.
				newcert.certificateObj = chain[0];
				
				//now check if the certificate belongs to current hierarchy
				SecurityInterface sm = org.sysavex.security.SecurityManager.getInstance();
				try {
					boolean ok = sm.verifyCertificate(newcert);
					if(Log.DEBUG_MODE) {
						LOG.debug("VERIFIED cert with current root result  = " + ok);
					}
					if(!ok) {
						throw new CertificateException("Server certificate cannot be validated with current root certificate");
					}
					
				} catch (Exception e) {
					if(Log.DEBUG_MODE) {
						LOG.debug("SysavexSecurityException "+e.getMessage());
						e.printStackTrace();
					}
					// Every failure, including the rejection just above, is rethrown as a
					// CertificateException with this prefix, which fails the handshake.
					throw new CertificateException("SysavexSecurityException "+e.getMessage());
				}
				
			}
		} };

		// Install the trust manager with latest certificate
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is presented.
			sc.init(null, trustSysavexCerts, new SecureRandom());
			conn.setSSLSocketFactory(sc.getSocketFactory());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	static final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
		public boolean verify(String hostname, SSLSession session) {
            try {
				// The peer chain is read only for trace logging and has no effect on the result.
				X509Certificate[] certs = session.getPeerCertificateChain();
				if (Log.DEBUG_MODE) {
					LOG.trace(" - nb verts  " + certs.length);
					LOG.trace(" - cert 0  " + certs[0].toString());
				}
			} catch (SSLPeerUnverifiedException e) {
				e.printStackTrace();
			}
            // the host name must be the one of the server certificate
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }

	};

	/**
	 * return HTTPS URL Connection
	 * @param httpsUrl
	 * @param isTrusted
	 * @return HTTPS URL Connection
	 * @throws IOException
	 */
	public static HttpsURLConnection getConnection(URL httpsUrl, boolean isTrusted) throws IOException {

		if (Log.DEBUG_MODE) {
			LOG.trace("https to " + httpsUrl.toString());
		}

		try {

			HttpsURLConnection https = (HttpsURLConnection) httpsUrl.openConnection();

			// Both the hostname check and the trust manager below apply to this connection.
			https.setHostnameVerifier(HOSTNAME_VERIFIER);
			https.setRequestMethod("POST");

			// server certificates are always checked, also for hosts already seen
			checkTrustSysavexHosts(https);

			return https;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// For these two exceptions the caller gets null rather than an exception, while other
			// IOExceptions still propagate.
			return null;
		} catch (ProtocolException e) {
			e.printStackTrace();
			return null;
		}
	}
}
