/*
 * Builds an SSLContext and exposes its socket factory together with the X509TrustManager it was
 * initialized with. Trust comes from the caller's X.509 certificate streams, or from the platform
 * default when none are given or they fail to load. Client keys come from a password-protected BKS
 * key store when both the key store and its password are supplied. Helper failures are printed and
 * turned into null, so createSslConfig carries on with what is left. Only failures from the
 * context setup itself become an AssertionError.
 */
package com.baidu;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL 相关
 */
public class SslUtils {
    /**
     * 创建 SSL 配置
     *
     * @param trustStreams      证书
     * @param keyStore          密钥
     * @param keyStorePassword  密钥密码
     * @return SslConfig
     */
    public static SslConfig createSslConfig(InputStream[] trustStreams, InputStream keyStore, String keyStorePassword) {
        // The config is filled in only after the context initializes. Callers get either a
        // complete config or an error.
        SslConfig sslConfig = new SslConfig();

        try {
            // This is null when no streams were passed or the certificates could not be loaded;
            // the branch below then uses the system trust store.
            TrustManager[] trustManagers = getTrustManagers(trustStreams);
            // This is null when the key store or password is missing or the store fails to load;
            // the context is then initialized without these client keys.
            KeyManager[] keyManagers = getKeyManagers(keyStore, keyStorePassword);

            X509TrustManager trustManager;
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Custom certificates replace the system roots rather than adding to them.
            if (trustManagers != null) {
                trustManager = new TrustManagerWrapper(getX509TrustManager(trustManagers));
            } else {
                // 未提供证书时使用系统默认信任
                TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust anchors.
                defaultFactory.init((KeyStore) null);
                trustManager = new TrustManagerWrapper(getX509TrustManager(defaultFactory.getTrustManagers()));
            }
            // The context gets exactly one trust manager, the wrapper, and the same object is
            // returned below. A null SecureRandom lets the provider choose its default.
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);

            sslConfig.socketFactory = sslContext.getSocketFactory();
            // The trust manager stored here is the same instance installed in the context, so
            // anything built from both fields checks certificates the same way.
            sslConfig.trustManager = trustManager;

            return sslConfig;

        } catch (NoSuchAlgorithmException e) {
            // Checked exceptions from context setup are rethrown unchecked, so callers do not need
            // a try block.
            throw new AssertionError(e);
        } catch (KeyManagementException e) {
            throw new AssertionError(e);
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * 获取 X509TrustManager
     *
     * @param managers trustManagers
     * @return X509TrustManager
     */
    private static X509TrustManager getX509TrustManager(TrustManager[] managers) {
        // The first X509TrustManager in array order is returned, or null if there is none.
        for (TrustManager trustManager : managers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        return null;
    }

    private static KeyManager[] getKeyManagers(InputStream keyStore, String keyStorePassword) {
        // Client keys need both the key store and its password; if either is missing, the method
        // returns null.
        if (keyStore == null) {
            return null;
        }

        if (keyStorePassword == null) {
            return null;
        }

        try {
            // The key store must be in BKS format.
            KeyStore ks = KeyStore.getInstance("BKS");
            ks.load(keyStore, keyStorePassword.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password unlocks both the store and the private keys in it.
            kmf.init(ks, keyStorePassword.toCharArray());
            return kmf.getKeyManagers();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every failure is printed and then reaches this null.
        return null;
    }

    private static TrustManager[] getTrustManagers(InputStream... inputStreams) {
        if (inputStreams == null) {
            return null;
        }

        // An empty array is handled like null, so createSslConfig falls back to the system trust
        // store.
        if (inputStreams.length <= 0) {
            return null;
        }

        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty in-memory store for the certificates to be added
            // to.
            keyStore.load(null);
            int index = 0;
            for (InputStream is : inputStreams) {
                // Each stream must hold one X.509 certificate, stored under its position as alias:
                // "0", "1", and so on. For example, three streams give aliases "0" to "2".
                keyStore.setCertificateEntry(Integer.toString(index++), certificateFactory.generateCertificate(is));
                if (is != null) {
                    try {
                        // Streams are closed after parsing, so this method takes ownership of
                        // them; close errors are ignored.
                        is.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The resulting managers trust exactly the certificates added above.
            trustManagerFactory.init(keyStore);
            return trustManagerFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure yields null, which makes createSslConfig use the system default trust
        // instead.
        return null;
    }

    /**
     * 原生信任证书包装
     */
    private static class TrustManagerWrapper implements X509TrustManager {
        /**
         * Each of the three trust checks is forwarded unchanged to this delegate.
         */
        private final X509TrustManager delegate;

        public TrustManagerWrapper(X509TrustManager x509TrustManager) {
            this.delegate = x509TrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            delegate.checkClientTrusted(x509Certificates, s);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            delegate.checkServerTrusted(x509Certificates, s);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

    /**
     * SSL 配置
     */
    public static class SslConfig {

        /**
         * This comes from the context initialized with trustManager below.
         */
        public SSLSocketFactory socketFactory;

        /**
         * This is the trust manager the socket factory was built with.
         */
        public X509TrustManager trustManager;

    }

}
