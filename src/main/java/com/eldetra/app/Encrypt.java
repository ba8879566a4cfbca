package com.eldetra.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

/**
 * Keeps one EC signing key pair in the Android key store under the alias MainSignKey.
 */
public class Encrypt {
    private static final String TAG = "AuthApp/Encrypt";
    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "MainSignKey";

    private static KeyStore keyStore_;

    // Loads the Android key store once
    public static void initKeyStore() throws Exception
    {
        // The store is loaded only once and kept in a static field for later calls.
        if(keyStore_!=null)
            return;

        keyStore_ = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore_.load(null);
    }

    // Creates the new key pair
    public static void createNewSignKeys(Context ctx) throws Exception
    {
        // The key pair is made inside the Android key store, so the private key never leaves it.
        // Making it again under the same alias replaces the old pair.
        final KeyPairGenerator gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC,
                ANDROID_KEY_STORE);

        KeyGenParameterSpec.Builder bld =new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256);

        gen.initialize(bld.build());
        gen.generateKeyPair();
    }

    // This function should return the PUBLIC key
    public static byte[] signPublicKey(Context ctx) throws Exception
    {
        // Fails with a NullPointerException if createNewSignKeys has not run, as no certificate
        // exists.
        initKeyStore();

        Certificate cert = keyStore_.getCertificate(KEY_ALIAS);
        // Returns the encoded public key taken from the key store's certificate for that alias.
        return cert.getPublicKey().getEncoded();
    }

    // This will sign any data using asymmetric signatures - where we just use
    // the public keys for verification!
    public static byte[] signData(Context ctx, byte[] data) throws Exception
    {
        initKeyStore();

        // SHA-256 must match the only digest allowed when the key was made, or initSign fails.
        Signature sig = Signature.getInstance("SHA256withECDSA");
        Log.d(TAG,"Use provider: "+sig.getProvider().getName());

        // The private key is a handle inside the key store; signing happens in the store with it.
        PrivateKey key = (PrivateKey) keyStore_.getKey(KEY_ALIAS, null); // Do NOT use the PublicKey Object!!!
        sig.initSign(key);
        sig.update(data);
        return sig.sign();
    }
}
