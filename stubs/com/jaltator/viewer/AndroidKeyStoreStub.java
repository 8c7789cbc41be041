package com.jaltator.viewer;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android Keystore, which Robolectric does not provide: a JCA provider
 * named "AndroidKeyStore" whose KeyStore keeps secret keys in memory for the life of the process,
 * and whose "AES" KeyGenerator takes a KeyGenParameterSpec and stores the new key under its alias.
 */
public final class AndroidKeyStoreStub extends Provider {
	private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStoreStub() {
		super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	static void install() {
		if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStub());
	}

	public static final class Generator extends KeyGeneratorSpi {
		private final SecureRandom random = new SecureRandom();
		private String alias;

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom ignored) {
			alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
		}

		@Override
		protected void engineInit(SecureRandom ignored) {
			throw new IllegalStateException("A KeyGenParameterSpec is required");
		}

		@Override
		protected void engineInit(int keySize, SecureRandom ignored) {
			throw new IllegalStateException("A KeyGenParameterSpec is required");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			final byte[] bytes = new byte[32];
			random.nextBytes(bytes);
			final SecretKey key = new SecretKeySpec(bytes, "AES");
			KEYS.put(alias, key);
			return key;
		}
	}

	public static final class Store extends KeyStoreSpi {
		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
			final SecretKey key = KEYS.get(alias);
			return key == null ? null : new KeyStore.SecretKeyEntry(key);
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return KEYS.get(alias);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			KEYS.put(alias, (SecretKey) key);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate certificate) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			KEYS.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(KEYS.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return KEYS.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return KEYS.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate certificate) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}
	}
}
