package com.cyraria.oneapp.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory of the "unsafe" client: it accepts every server certificate, for platforms
 * with self-signed certificates. The key store argument is not used.
 */
public class SimpleSSLSocketFactory extends SSLSocketFactory {

	/**
	 * getInstance may throw NoSuchAlgorithmException from this initializer, which is why the
	 * constructor declares throws Exception.
	 */
	private final SSLContext sslContext = SSLContext.getInstance("TLS");

	public SimpleSSLSocketFactory(KeyStore truststore) throws Exception {
		// The parent constructor requires the argument. Its own context goes unused, because both
		// createSocket overrides below use sslContext.
		super(truststore);
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// Every socket created through this factory uses this context, so the trust manager above
		// decides every server certificate.
		sslContext.init(null, new TrustManager[] { trustAll }, new SecureRandom());
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket, as when a connection is tunnelled through a
		// proxy.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
