/*
 * Runs an AES cipher behind a fingerprint scan. startAuth builds a cipher from an Android Keystore
 * key that needs user authentication and hands it to the fingerprint manager. On a successful
 * scan, the callback runs the cipher over the given bytes and passes the result to
 * CoreInterface.biometricGotData. cipherInit obtains the key and picks the mode: encrypting
 * regenerates the key, while decrypting reuses it. The cipher and cancellation signal live in
 * fields shared by startAuth, its callback and cancel, so each new startAuth replaces them.
 */
package com.eldetra.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class FingerprintHandler {
	final static String TAG = "AuthApp/Fingerprint";

	final static String KEY_ALIAS_FINGERPRINTS = "fingerprints_key_2";
	final static String SPEC_KEY_TYPE = KeyProperties.KEY_ALGORITHM_AES; 	//key algo
	final static String SPEC_BLOCK_MODE = KeyProperties.BLOCK_MODE_ECB;
	final static String SPEC_PADDING = KeyProperties.ENCRYPTION_PADDING_PKCS7;
	/**
	 * Joins the three spec parts into the transformation string passed to Cipher.getInstance.
	 */
	final static String SPEC_CIPHER = SPEC_KEY_TYPE + "/" + SPEC_BLOCK_MODE + "/" + SPEC_PADDING;

	private FingerprintManagerCompat fingerprintManager_;
	private Context context_;
	private CancellationSignal cancellationSignal_;
	private Cipher cipher_;
	private CoreInterface coreInterface_;

	/**
	 * Checks run in this order (manager present, permission granted, hardware detected, a
	 * fingerprint enrolled) and stop at the first failure.
	 */
	public boolean isFingerprintsAvailable() {
		if (fingerprintManager_ == null) {
			return false;
		}

		if (ActivityCompat.checkSelfPermission(context_, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}

		if (!fingerprintManager_.isHardwareDetected()) {
			return false;
		}

		if (!fingerprintManager_.hasEnrolledFingerprints()) {
			return false;
		}

		return true;
	}

	public FingerprintHandler(Context context, CoreInterface coreInterface) {
		context_ = context;
		coreInterface_ = coreInterface;
		fingerprintManager_ = FingerprintManagerCompat.from(context);
	}

	/**
	 * Returns false without starting a scan when cipherInit fails; true only means the scan began,
	 * and the result arrives later through the callback. Passing encrypt true deletes and
	 * regenerates the key, so bytes encrypted before that can no longer be decrypted.
	 */
	public boolean startAuth(final boolean encrypt, final byte[] input) {
		cipher_ = cipherInit(encrypt);
		if (cipher_ == null) {
			return false;
		}

		final FingerprintManagerCompat.CryptoObject fpCryptoObject = new FingerprintManagerCompat.CryptoObject(cipher_);

		// Kept in a field so cancel() can stop this scan; a later startAuth overwrites it.
		cancellationSignal_ = new CancellationSignal();
		FingerprintManagerCompat.AuthenticationCallback authenticationCallback = new FingerprintManagerCompat.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errMsgId, CharSequence errString) {
				// Cancellation is silent; any other error is logged and shown as a toast.
				if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
					// User cancelled operation
				} else {
					Log.d(TAG,"onAuthenticationError: " + errMsgId);
					Toast.makeText(context_, "Fingerprints authenticate fatal error: " + errString, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onAuthenticationFailed() {
				Toast.makeText(context_, "Fingerprint is not recognised", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
				// The cipher becomes usable only after this successful scan, because the key
				// requires user authentication; a failure in doFinal, such as bad padding when
				// decrypting, is logged and nothing is passed on.
				try {
					byte[] out = cipher_.doFinal(input);
					coreInterface_.biometricGotData(out);
				} catch (Exception e) {
					Log.d(TAG, "onAuthenticationSucceeded failed: "+e.toString());
					Logger.logException(e);
				}
			}
		};

		fingerprintManager_.authenticate(fpCryptoObject, 0, cancellationSignal_, authenticationCallback, null);
		return true;
	}

	public void cancel() {
		if (cancellationSignal_ != null) {
			cancellationSignal_.cancel();
		}
	}

	/**
	 * recreate true deletes the stored key, generates a fresh one and inits for ENCRYPT_MODE;
	 * false reuses the stored key, generating one if absent, and inits for DECRYPT_MODE. Any
	 * exception is logged and null is returned.
	 */
	public Cipher cipherInit(boolean recreate) {
		try {
			KeyStore keyStore = KeyStore.getInstance(Encrypt.ANDROID_KEY_STORE);
			keyStore.load(null);

			if (recreate) {
				try {
					// A missing entry is ignored; getKey below then returns null and a new key is
					// made.
					keyStore.deleteEntry(KEY_ALIAS_FINGERPRINTS);
				} catch (KeyStoreException e) {
				}
			}

			Key secretKey = keyStore.getKey(KEY_ALIAS_FINGERPRINTS, null);
			if (secretKey == null) {
				KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, Encrypt.ANDROID_KEY_STORE);
				// The block mode and padding set here must match SPEC_CIPHER, or cipher.init
				// rejects the key.
				keyGenerator.init(
						new KeyGenParameterSpec.Builder(KEY_ALIAS_FINGERPRINTS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
								.setBlockModes(SPEC_BLOCK_MODE)
								.setEncryptionPaddings(SPEC_PADDING)
								.setUserAuthenticationRequired(true)
								.setRandomizedEncryptionRequired(false)
								.build());
				secretKey = keyGenerator.generateKey();
			}

			Cipher cipher = Cipher.getInstance(SPEC_CIPHER);
			if (recreate) {
				cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, secretKey);
			}
			return cipher;
		} catch (Exception e) {
			Log.d(TAG, "cipherInit: "+e.toString());
			Logger.logException(e);
		}
		return null;
	}
}
