package com.sohu.lib.net.request;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory backed by a TLS context with its own trust manager.
 */
public  class SSLSocketFactoryEx extends SSLSocketFactory {  
    private SSLContext sslContext = null;  
    
    /**
     * The truststore only configures the parent; sockets come from sslContext, whose trust
     * decisions come from TrustAllManager.
     */
    public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
    	super(truststore);
    	 try {  
    	            sslContext = SSLContext.getInstance("TLS");  
    	              
    	            TrustAllManager tm = new TrustAllManager(this) ;  
    	              
    	            sslContext.init(null, new TrustManager[] { tm }, null);  
    		    } catch (Throwable t) {
    			// Checked exceptions from context setup propagate unchanged, even though the
    			// constructor declares only some of them.
    			throw rethrow(t);
    		    }  
  
    	    }  
    
    @Override  
    public Socket createSocket(Socket socket, String host, int port,  
            boolean autoClose)  {  
		    try {
			// Layers TLS over an existing socket; autoClose decides whether closing the TLS socket
			// also closes the underlying one. The host is checked as the parent's sockets are.
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,  
				autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		    } catch (Throwable t) {
			throw rethrow(t);
		    }  
    }  
  
    
    @Override  
    public Socket createSocket()  {  
		    try {
			// Returns an unconnected socket from the context's factory, not the parent's.
			return sslContext.getSocketFactory().createSocket();
		    } catch (Throwable t) {
			throw rethrow(t);
		    }  
    }  
    
    // Rethrows any throwable without having to declare it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    	// The unchecked cast lets a checked exception escape undeclared; the return type only lets
    	// callers write "throw rethrow(t)".
    	throw (T) thrown;
        } 
}
