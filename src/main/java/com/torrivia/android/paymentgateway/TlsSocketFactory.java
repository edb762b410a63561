/*
 * Provides TLS sockets to the Apache HTTP Client, either as a new socket that connectSocket then
 * connects or as a TLS layer over an existing socket. One SSLContext is built lazily on first use
 * and cached in the instance. Sockets returned by connectSocket and by the layered createSocket
 * pass through checkHostName, so their handshakes check the server's host name.
 */
package com.torrivia.android.paymentgateway;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * TLS socket factory for use with the Apache HTTP Client.
 */
class TlsSocketFactory implements LayeredSocketFactory, SocketFactory {
     private SSLContext sslContext = null;

     private static SSLContext createSslContext() throws IOException {
         try {
             SSLContext context = SSLContext.getInstance("TLS");
             // Use the platform's default trust managers.
             context.init(null, null, null);
             return context;
         } catch (Exception ex) {
             throw new IOException(ex.getMessage());
         }
     }

     /**
      * Builds the context on the first call and returns the same one afterwards; if creation
      * throws, the field stays null and the next call tries again.
      */
     private SSLContext getSslContext() throws IOException {
         if (this.sslContext == null) {
             this.sslContext = createSslContext();
         }
         return this.sslContext;
     }

     /**
      * The handshake then checks that the server's certificate is valid for the host connected to.
      */
     private static SSLSocket checkHostName(SSLSocket sslSocket) {
         // This must run before the handshake starts, because the parameters only affect
         // handshakes begun after they are set.
         SSLParameters sslParameters = sslSocket.getSSLParameters();
         sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
         sslSocket.setSSLParameters(sslParameters);
         return sslSocket;
     }

     @Override
     public Socket connectSocket(Socket socket,
                                 String host,
                                 int remotePort,
                                 InetAddress localAddress,
                                 int localPort,
                                 HttpParams params)
             throws IOException,
             UnknownHostException,
             ConnectTimeoutException {
         int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
         int soTimeout = HttpConnectionParams.getSoTimeout(params);

         InetSocketAddress remoteAddress = new InetSocketAddress(host, remotePort);
         // A socket passed in must already be an SSLSocket; with null, a new unconnected one comes
         // from the cached context.
         SSLSocket sslSocket = checkHostName((SSLSocket) ((socket != null) ? socket : createSocket()));

         // Binds only when a local address or a positive port is requested; a negative port given
         // alongside an address becomes 0 so the system picks one.
         if ((localAddress != null) || (localPort > 0)) {
             // we need to bind explicitly
             if (localPort < 0) {
                 localPort = 0;               // indicates "any"
             }

             InetSocketAddress isa =
                     new InetSocketAddress(localAddress, localPort);
             sslSocket.bind(isa);
         }

         // A connect timeout of 0 waits with no limit; the read timeout is set after connecting
         // and covers later reads.
         sslSocket.connect(remoteAddress, connTimeout);
         sslSocket.setSoTimeout(soTimeout);
         return sslSocket;
     }

     @Override
     public Socket createSocket()
             throws IOException {
         return getSslContext().getSocketFactory().createSocket();
     }

     @Override
     public boolean isSecure(Socket s)
             throws IllegalArgumentException {
         return true;
     }

     @Override
     public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
             throws IOException,
             UnknownHostException {
         // autoClose decides whether closing the TLS socket also closes the socket beneath it.
         return checkHostName((SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose));
     }


     @Override
     public boolean equals(Object obj) {
         // Instances hold no settings of their own, so any two compare equal; hashCode follows the
         // same rule.
         return ((obj != null) && obj.getClass().equals(TlsSocketFactory.class));
     }

     @Override
     public int hashCode() {
         return TlsSocketFactory.class.hashCode();
     }
 }
