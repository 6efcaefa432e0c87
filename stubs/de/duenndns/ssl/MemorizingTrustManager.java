// Stand-in for MemorizingTrustManager (de.duenndns.ssl, not on Maven Central): a trust manager that
// trusts what the system trusts plus the certificates the user accepted, which it remembers in a
// key store file of the app. Only the members the app calls, plus storeCert to record an acceptance.
package de.duenndns.ssl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MemorizingTrustManager implements X509TrustManager {

    static final String KEYSTORE_FILE = "mtm_keystore";
    static final char[] PASSWORD = "MTM".toCharArray();

    private final File keyStoreFile;
    private final KeyStore appKeyStore;
    private final X509TrustManager defaultTrustManager;

    public MemorizingTrustManager(Context context) {
        keyStoreFile = new File(context.getFilesDir(), KEYSTORE_FILE);
        appKeyStore = loadKeyStore();
        defaultTrustManager = systemTrustManager();
    }

    public static X509TrustManager[] getInstanceList(Context context) {
        return new X509TrustManager[] { new MemorizingTrustManager(context) };
    }

    private KeyStore loadKeyStore() {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            if (keyStoreFile.exists()) {
                FileInputStream in = new FileInputStream(keyStoreFile);
                try {
                    ks.load(in, PASSWORD);
                } finally {
                    in.close();
                }
            } else {
                ks.load(null, PASSWORD);
            }
            return ks;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static X509TrustManager systemTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Remembers a certificate the user accepted. */
    public synchronized void storeCert(X509Certificate cert) {
        try {
            appKeyStore.setCertificateEntry(cert.getSubjectDN().toString(), cert);
            FileOutputStream out = new FileOutputStream(keyStoreFile);
            try {
                appKeyStore.store(out, PASSWORD);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized boolean isRemembered(Certificate cert) {
        try {
            return appKeyStore.getCertificateAlias(cert) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
        if (chain != null && chain.length > 0 && isRemembered(chain[0])) {
            return;
        }
        if (defaultTrustManager == null) {
            throw new CertificateException("certificate not accepted");
        }
        // A chain the system rejects fails here with no prompt, unlike the library, which asks the
        // user whether to accept and remember the certificate.
        if (server) {
            defaultTrustManager.checkServerTrusted(chain, authType);
        } else {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, false);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, true);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return defaultTrustManager != null ? defaultTrustManager.getAcceptedIssuers() : new X509Certificate[0];
    }

    /** A host passes when the given verifier accepts it or its certificate was accepted by the user. */
    public HostnameVerifier wrapHostnameVerifier(final HostnameVerifier defaultVerifier) {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (defaultVerifier != null && defaultVerifier.verify(hostname, session)) {
                    return true;
                }
                // A host the given verifier rejects is not put to the user here, unlike the
                // library, which asks whether to accept the host name.
                try {
                    Certificate[] certs = session.getPeerCertificates();
                    return certs.length > 0 && isRemembered(certs[0]);
                } catch (Exception e) {
                    return false;
                }
            }
        };
    }
}
