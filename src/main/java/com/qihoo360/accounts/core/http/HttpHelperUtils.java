/*
 * Supplies the crypto pieces of the passport client: getSign builds the request signature,
 * getPassportCert loads the bundled certificate once, and getSocketFactory builds, also once, a
 * TLS socket factory whose key store holds only that certificate. Both caches are filled lazily
 * under the class lock and are shared by all callers.
 */
package com.qihoo360.accounts.core.http;

import com.qihoo360.accounts.utils.MD5Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;

public class HttpHelperUtils {
    /** The only certificate trusted for the passport host, shipped as the app asset passport.crt. */
    private static final String PASSPORT_CERT = "assets/passport.crt";
    private static X509Certificate sPassportCert;
    private static SSLSocketFactory sSocketFactory;

    /** MD5 of the params sorted by name, joined as name=value, followed by the key. */
    public static String getSign(List<NameValuePair> params, String sigKey) {
        // Sorts a copy, so the caller's list keeps its order; List.sort is stable, so pairs with
        // the same name stay in their given order.
        List<NameValuePair> sorted = new ArrayList<NameValuePair>(params);
        sorted.sort(Comparator.comparing(NameValuePair::getName));
        StringBuilder sb = new StringBuilder();
        for (NameValuePair p : sorted) {
            // Pairs are run together with no separator, and a null value counts as empty: b=2,
            // a=1, c=null with key K hashes "a=1b=2c=K".
            sb.append(p.getName()).append('=').append(p.getValue() == null ? "" : p.getValue());
        }
        return MD5Util.getMD5code(sb.append(sigKey).toString());
    }

    /** Read from the APK (class path), so callers without a Context can check its dates. */
    public static synchronized X509Certificate getPassportCert() throws IOException, GeneralSecurityException {
        // A failed read or parse leaves the cache null, so the next call tries again.
        if (sPassportCert == null) {
            InputStream in = HttpHelperUtils.class.getClassLoader().getResourceAsStream(PASSPORT_CERT);
            if (in == null) {
                throw new IOException(PASSPORT_CERT + " missing");
            }
            try {
                sPassportCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            } finally {
                in.close();
            }
        }
        return sPassportCert;
    }

    public static synchronized SSLSocketFactory getSocketFactory() throws IOException, GeneralSecurityException {
        if (sSocketFactory == null) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store; without this step, setCertificateEntry
            // throws.
            ks.load(null, null);
            ks.setCertificateEntry("passport", getPassportCert());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers see only the passport entry, so server chains are checked against
            // it and not against the system CAs.
            tmf.init(ks);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            sSocketFactory = ssl.getSocketFactory();
        }
        return sSocketFactory;
    }
}
