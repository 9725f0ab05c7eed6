/*
 * Opens one POST connection to a URL and exposes its streams, choosing an HTTPS connection from
 * HTTPSURLConnection or a plain HttpURLConnection by the URL's protocol. Request headers and chunk
 * mode are only stored by their setters and are applied during open, so they must be set before
 * open. The usual order of calls is setters, then open, then getOs or getIs, then close. The
 * isSecure flag from the last open decides which connection the stream and close methods use.
 */
package org.sysavex.communication.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.sysavex.utils.IbiLoggerInterface;
import org.sysavex.utils.Log;

public class CommonHttp implements CommonHttpInterface {
    
    /** Logger */
    private static IbiLoggerInterface LOG = Log.getLog(CommonHttp.class.getName());
    /**
     * The 40000 and 5000 millisecond defaults are used by the one-argument open.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 40000; // = 40 seconds
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 5000; // = 5 seconds
    
    /**
     * Static, so it is shared by every instance. Its contents decide the trusted flag passed to
     * HTTPSURLConnection.getConnection.
     */
    private static Vector trustedHosts = new Vector();
    
    boolean isSecure=false;
    HttpURLConnection conn = null;
    HttpsURLConnection conns = null;
    /**
     * Never cleared, so headers set once are reapplied on every later open of this object.
     */
    HashMap<String,String>requestProperties=new HashMap<String,String>();
    URL httpUrl = null;
    
    private boolean isChunkEncoding = false;
    
    public CommonHttp() {
	
    }
    
    @Override
    public void open(String url) throws IOException {
	
	open(url, DEFAULT_CONNECT_TIMEOUT_MILLIS, DEFAULT_READ_TIMEOUT_MILLIS);
    }
    
    
    @Override
    public void open(String url, int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
	
	int nbAttempts = 0;
	
	// Encode the url
	URL tmpurl = new URL(url);
	URI uri = null;
	try {
	    // The multi-argument URI constructor quotes characters that are illegal in each part, so a
	    // path such as "/a b" becomes "/a%20b".
	    uri = new URI(tmpurl.getProtocol(), tmpurl.getUserInfo(), tmpurl.getHost(), tmpurl.getPort(), tmpurl.getPath(), tmpurl.getQuery(), tmpurl.getRef());
	} catch (URISyntaxException e) {
	    e.printStackTrace();
	    throw new IOException(e.getMessage());
	}
	
	// toASCIIString also percent-encodes non-ASCII characters, so the URL opened below is pure
	// ASCII.
	String encodedUrl = uri.toASCIIString();
	
	//check if url is secure
	httpUrl = new URL(encodedUrl);
	if (httpUrl.getProtocol().toLowerCase().equals("https")) {
	    // The HTTPS branch has no retry, so a failed connect throws straight out of open.
	    conns = HTTPSURLConnection.getConnection(httpUrl, trustedHosts.contains(encodedUrl));
	    conns.setRequestMethod("POST");
	    conns.setDefaultUseCaches(false);
	    conns.setUseCaches(false);
	    conns.setConnectTimeout(connectTimeoutMillis);
	    conns.setReadTimeout(readTimeoutMillis);
	    conns.setDoInput(true);
	    conns.setDoOutput(true);
	    conns.setAllowUserInteraction(true);
	    conns.setHostnameVerifier(HOSTNAME_VERIFIER);
	    conns.setRequestProperty("Accept-Charset", "utf-8");
	    
	    //set other fields
	    for(String key: requestProperties.keySet()) {
		String value = requestProperties.get(key);
		// Null or empty values are skipped, so an earlier header cannot be cleared by setting it
		// to "".
		if(value != null && (!value.equals(""))) {
		    conns.setRequestProperty(key,value);
		}
	    }
	    
	    if (isChunkEncoding) {
		// Chunks are sent 1024 bytes at a time instead of buffering the body to compute
		// Content-Length.
		conns.setChunkedStreamingMode(1024);
	    }
	    
	    conns.connect();
	    trustedHosts.add(url);
	    isSecure=true;
	} else { // insecure
	    
	    // At most two attempts are made: the first failure sets nbAttempts to 1 and loops, and the
	    // second sets it to 2 and throws.
	    while(true) {
		try {
		    
		    conn = (HttpURLConnection) httpUrl.openConnection();
		    conn.setRequestMethod("POST");
		    conn.setDefaultUseCaches(false);
		    conn.setUseCaches(false);
		    conn.setConnectTimeout(connectTimeoutMillis);
		    conn.setReadTimeout(readTimeoutMillis);
		    conn.setDoInput(true);
		    conn.setDoOutput(true);
		    conn.setAllowUserInteraction(false);
		    conn.setRequestProperty("Accept-Charset", "utf-8");
		    
		    //set other fields
		    for(String key: requestProperties.keySet()) {
			String value = requestProperties.get(key);
			if(value != null && (!value.equals(""))) {
			    conn.setRequestProperty(key,value);
			}
		    }
		    
		    if (isChunkEncoding) {
			conn.setChunkedStreamingMode(1024);
		    }
		    
		    conn.connect();
		    
		    isSecure=false;
		    
		    break;
		} catch (Exception ce) {
		    {
			ce.printStackTrace();
			
			++nbAttempts;
			
			if (Log.DEBUG_MODE) {
			    LOG.warn("Connection to " + url + " failed, RETRY " + nbAttempts + " " + ce.getMessage());
			}
		    }
			    
		    if (nbAttempts > 1) {
			if (Log.DEBUG_MODE) {
			    LOG.warn("failed to open connection to " + url + " "
				     + ce.getMessage());
			}
					    
			throw new IOException("Could not connect to server, with max attempts");
		    }
				} // end try/catch
	    }// end while loop
		
	}// end secure unsecure
	
    }
    
    @Override
    public OutputStream getOs() throws IOException {
	        
	// This needs an earlier successful open, because the chosen connection field is null before
	// then and again after close.
	if(isSecure) {
	    return conns.getOutputStream();		
	}else {
	    return conn.getOutputStream();
	}
    }
    
    @Override
    public InputStream getIs() throws IOException {
	
	if(isSecure) {
	    return conns.getInputStream();		
	}else {
	    return conn.getInputStream();
	}
	
    }
    
    @Override
    public void close() {
	
	try{
	    // Streams are closed before disconnect, and any exception is ignored so that the
	    // disconnect step still runs.
	    if(isSecure) {
		conns.getInputStream().close();
		conns.getOutputStream().close();
	    }else {
		conn.getInputStream().close();
		conn.getOutputStream().close();
	    }
	}catch(Exception e) {
	    
	}
	
	try{
	    if(isSecure) {
		conns.disconnect();
		conns = null;
	    }else {
		conn.disconnect();
		conn = null;
	    }
	}catch(Exception e) {
	    
	}
	
    }
    
    @Override
    public void setRequestProperty(String key, String value) throws IOException {
	requestProperties.put(key, value);
    }
    
    @Override
    public void setChunkEncoding() {
	
	this.isChunkEncoding = true;
    }
    
    @Override
    public void setContentEncoding() {
		// This only clears the chunk flag, which leaves the connection to send the body with a
		// Content-Length on the next open.
		this.isChunkEncoding = false;
    }
    
    /** the host name must be the one of the server certificate */
    static final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
		public boolean verify(String hostname, SSLSession session) {
    	// This delegates entirely to the platform default verifier, so the host name must match
    	// the server certificate.
    	return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

}
