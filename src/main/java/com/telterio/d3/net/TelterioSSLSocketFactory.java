package com.telterio.d3.net;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TelterioSSLSocketFactory extends SSLSocketFactory
{
	SSLContext context;
	public TelterioSSLSocketFactory(KeyStore keyKeyStore, KeyStore trustkeyStore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException, CertificateException, IOException
	{
		// The parent receives the client key store as its trust store. Both createSocket overrides
		// below bypass the parent's socket factory, so connections use the context built here;
		// host names are still verified with the parent's verifier.
		super(keyKeyStore);
		context = SSLContext.getInstance("TLS");
		KeyManagerFactory kmf = KeyManagerFactory
				.getInstance("X509");

		// test servers and the production server use different client key store passwords
		if ("https://api.camera-service.example".equals("https://test1.camera-service.example")
				|| "https://api.camera-service.example".equals("https://test2.camera-service.example"))
			kmf.init(keyKeyStore, "TEST_KEYSTORE_PASSWORD".toCharArray());
		else if ("https://api.camera-service.example".equals("https://api.camera-service.example"))
			kmf.init(keyKeyStore, "KEYSTORE_PASSWORD".toCharArray());

		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance("X509");
		// Server certificates are validated by the trust managers built from trustkeyStore.
		tmf.init(trustkeyStore);

		// A null SecureRandom makes the context use the default source of randomness.
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException
	{

		// This layers TLS over an already connected socket. When autoClose is true, closing the
		// TLS socket also closes the underlying one. The host name is verified as the parent does.
		SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, host, port,
				autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException
	{

		return context.getSocketFactory().createSocket();
	}

}
