/*
 * Implements X509TrustManager by handing every check and the issuer list to the platform's default
 * trust manager, loaded once per instance.
 */
package fox.core.util.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {

	/**
	 * Runs as part of construction, so a load failure surfaces as IllegalStateException from the
	 * constructor.
	 */
	private final X509TrustManager defaultTrustManager = loadDefaultTrustManager();

	/**
	 * A null KeyStore makes the factory use the JVM's default trust store. The first
	 * X509TrustManager offered is returned; an error, or no such manager, throws
	 * IllegalStateException.
	 */
	private static X509TrustManager loadDefaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String authType)
			throws CertificateException {
		defaultTrustManager.checkClientTrusted(x509Certificates, authType);
	}

	@Override
	public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, String authType)
			throws CertificateException {
		defaultTrustManager.checkServerTrusted(x509Certificates, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}

}
