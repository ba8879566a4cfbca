// Stand-in for the Android Keystore, which the Robolectric host lacks: a JCA provider named
// "AndroidKeyStore" whose keys, made by the host's other providers, live in memory for the process.
package com.eldetra.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Serves KeyStore "AndroidKeyStore", KeyPairGenerator "EC" and KeyGenerator "AES" (both taking a
 * KeyGenParameterSpec, whose alias names the new entry). The keys are ordinary JDK keys, so the
 * Cipher and Signature of any other installed provider work with them.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", PairGenerator.class.getName());
        put("KeyGenerator.AES", SecretGenerator.class.getName());
    }

    /**
     * Appends the provider unless this class's copy is installed already; a copy from another
     * class loader (another Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed instanceof AndroidKeyStoreProvider)
            return;
        if (installed != null)
            Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static final class Entry {
        final Key key;
        final Certificate cert;
        final Date created = new Date();

        Entry(Key key, Certificate cert) {
            this.key = key;
            this.cert = cert;
        }
    }

    /** Carries only the public key: that is all the callers read from the store's certificates. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey publicKey;

        KeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("The stand-in certificate has no encoding");
        }

        @Override
        public void verify(PublicKey key) throws CertificateException {
            throw new CertificateException("The stand-in certificate is not signed");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws CertificateException {
            verify(key);
        }

        @Override
        public String toString() {
            return "Stand-in certificate of " + publicKey;
        }
    }

    private static KeyGenParameterSpec keyGenSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec))
            throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
        return (KeyGenParameterSpec) params;
    }

    public static class Store extends KeyStoreSpi {
        private static Entry entry(String alias) {
            return entries.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = entry(alias);
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate cert = engineGetCertificate(alias);
            return cert == null ? null : new Certificate[] { cert };
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = entry(alias);
            return e == null ? null : e.cert;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = entry(alias);
            return e == null ? null : e.created;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            entries.put(alias, new Entry(key, chain == null || chain.length == 0 ? null : chain[0]));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            entries.put(alias, new Entry(null, cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (entries) {
                return Collections.enumeration(new ArrayList<>(entries.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry e = entry(alias);
            return e != null && e.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry e = entry(alias);
            return e != null && e.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (entries) {
                for (Map.Entry<String, Entry> e : entries.entrySet())
                    if (cert.equals(e.getValue().cert))
                        return e.getKey();
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The key store lives in memory only");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the entries live as long as the process.
        }
    }

    public static class PairGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("A KeyGenParameterSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only the alias and key size are read from the spec. Its purposes, modes, paddings
            // and user-authentication rules are not kept, so any use of the key is allowed,
            // whereas the Android Keystore refuses uses outside them.
            spec = keyGenSpec(params);
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null)
                throw new IllegalStateException("Not initialised");
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
                gen.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 256, random);
                KeyPair pair = gen.generateKeyPair();
                // The Android Keystore stores a self-signed X.509 certificate with the pair, and
                // its private key's getEncoded gives null. Here the certificate only carries the
                // public key, and the private key is an ordinary JDK key whose encoding can be
                // read.
                entries.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), new KeyCertificate(pair.getPublic())));
                return pair;
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }
    }

    public static class SecretGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            engineInit(random);
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            spec = keyGenSpec(params);
            this.random = random;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null)
                throw new IllegalStateException("Not initialised");
            try {
                KeyGenerator gen = KeyGenerator.getInstance("AES");
                gen.init(spec.getKeySize() > 0 ? spec.getKeySize() : 128, random);
                SecretKey key = gen.generateKey();
                // As with the pair, nothing in the spec but the alias and size shapes or limits
                // this AES key.
                entries.put(spec.getKeystoreAlias(), new Entry(key, null));
                return key;
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }
    }
}
