/*
 * Provides symmetric string encryption with the AES cipher and Base64 text, pads raw bytes to an
 * AES key size, and builds a trust manager that accepts only certificates passed in as text.
 * encryptString and decryptString reverse each other when given the same key, and each returns
 * null on any error. genPaddedPass shapes raw bytes into a 16, 24 or 32 byte key for them.
 * trustManagerForCertificates loads the certificates into a fresh in-memory key store and builds
 * an X509 trust manager over it.
 */
package com.obnomex.util;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okio.Buffer;

public class CryptoUtil {
	public static final String UTF8 = new String(new char[] {'u','t','f','-','8'});
	public static final String AES = new String(new char[] {'A', 'E', 'S'});

	/***************************************************************************/
	public static String decryptString(String thisPassword, byte[] key) {
		try {
			// Reverses encryptString by decoding the Base64 text, decrypting it and reading the
			// result as UTF-8. A wrong key, bad padding or malformed input returns null.
			byte[] stringBytes = Base64.decode(thisPassword, Base64.DEFAULT);

			//symmetric crypto
			SecretKeySpec skeySpec = new SecretKeySpec(key, AES);
			Cipher cipher = Cipher.getInstance(AES);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] f = cipher.doFinal(stringBytes);

			String encryptedUserPass = new String(f, UTF8);
			return encryptedUserPass;

		} catch (Throwable tr) {
			return null;
		}
	}
	
	/***************************************************************************/
	public static String encryptString(String plainPassword, byte[] key) {

		try {
			//symmetric crypto
			SecretKeySpec skeySpec = new SecretKeySpec(key, AES);
			Cipher cipher = Cipher.getInstance(AES);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			// The plain text is encoded as UTF-8 before encryption. The ciphertext is returned as
			// Base64 with the DEFAULT flag, which inserts line breaks, and decryptString accepts
			// that form.
			byte[] f = cipher.doFinal(plainPassword.getBytes(UTF8));
			String returnString = Base64.encodeToString(f ,Base64.DEFAULT);
			
			return returnString;

		} catch (Throwable e) {
			return null;
		}
	}

	/***************************************************************************/
	public static byte[] genPaddedPass(byte[] nativePass) {
		// Truncates the input to the largest AES key length it strictly exceeds, or zero-pads it
		// to 16 bytes. Input of 40 bytes keeps the first 32, 30 keeps 24 and 20 keeps 16, while 10
		// bytes become those 10 plus 6 zeros. Exactly 32 bytes gives 24, because each check uses
		// strictly greater.
		byte[] r;

		if (nativePass.length > 32) {
			r = new byte[32];
			System.arraycopy(nativePass, 0, r, 0, 32);

		} else if (nativePass.length > 24) {
			r = new byte[24];
			System.arraycopy(nativePass, 0, r, 0, 24);

		} else if (nativePass.length > 16) {
			r = new byte[16];
			System.arraycopy(nativePass, 0, r, 0, 16);

		} else {
			r = new byte[16];
			Arrays.fill(r, (byte)0x0);
			System.arraycopy(nativePass, 0, r, 0, nativePass.length);
		}

		return r;
	}

	/***************************************************************************/
	private static KeyStore newEmptyKeyStore(char[] password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
		try {
			// Loading from a null stream creates an empty key store of the platform's default
			// type.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream in = null; 
			keyStore.load(in, password);
			return keyStore;

		} catch (IOException e) {
			// Should never happen!
			throw new AssertionError(e);
		}
	}

	/***************************************************************************/
	public static X509TrustManager trustManagerForCertificates(
			char[] keyStorePassword, String... trustedCertificates)
	throws KeyStoreException, NoSuchAlgorithmException, 
	UnrecoverableKeyException, CertificateException {
		// Put the certificates a key store.
		Buffer buffer = new Buffer();
		// All certificate strings are appended into one buffer so the factory can read every
		// certificate from a single stream.
		for (int i = 0; i < trustedCertificates.length; i++) {           
			buffer.writeUtf8(trustedCertificates[i]);
		}

		CertificateFactory certificateFactory = 
				CertificateFactory.getInstance("X.509");
		Collection<? extends java.security.cert.Certificate> certificates = 
				certificateFactory.generateCertificates(buffer.inputStream());

		// An input with no parseable certificate is rejected, so the trust manager never ends up
		// with an empty store.
		if (certificates.isEmpty()) {
			throw new IllegalArgumentException(
					"expected non-empty set of trusted certificates");
		}

		KeyStore keyStore = newEmptyKeyStore(keyStorePassword);
		int index = 0;
		for (Certificate cert : certificates) {
			// Aliases are the certificates' positions as text, "0", "1" and so on, which gives
			// each entry a distinct name in the store.
			String certificateAlias = Integer.toString(index++);
			keyStore.setCertificateEntry(certificateAlias, cert);
		}

		// Use it to build an X509 trust manager.
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
				KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, keyStorePassword);
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
				TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
		// The factory must yield exactly one trust manager, and it must be an X509 one; anything
		// else raises IllegalStateException.
		if (trustManagers.length != 1 || 
				!(trustManagers[0] instanceof X509TrustManager)) {
			throw new IllegalStateException("Unexpected default trust managers:"+
					Arrays.toString(trustManagers));
		}
		return (X509TrustManager) trustManagers[0];
	}
}
