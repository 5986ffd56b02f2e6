/*
 * Checks DaPkcs12 against the JDK's own PKCS#12 keystore in both directions. chain builds a
 * two-certificate RSA chain through DaCertificateTest.issue. One test writes a PFX with DaPkcs12
 * from a private key, a password, the certificate list and the TestEngines MAC and CRYPT engines,
 * then loads it with the SUN keystore and compares the key and the chain. The other test stores a
 * key entry with the SUN keystore, reads it with pfxDecode, and checks that a wrong password
 * fails.
 */
package com.zenvora.aadtcert.certutil;

import static com.zenvora.aadtcert.certutil.DaCertificateTest.expectFailure;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DaPkcs12Test {

	/**
	 * The root's private key signs both certificates; the last argument is null for the root and
	 * the root's certificate for the user. The list puts the leaf first and the root second, and
	 * both tests expect that order back.
	 */
	static List<byte[]> chain(KeyPair user) throws Exception {
		KeyPair root = TestEngines.rsa();
		byte[] rootCert = DaCertificateTest.issue(DaCertCode.CERT_SHA256WithRSA, root.getPublic(), root.getPrivate(), "Root", null);
		byte[] userCert = DaCertificateTest.issue(DaCertCode.CERT_SHA256WithRSA, user.getPublic(), root.getPrivate(), "User", rootCert);
		return Arrays.asList(userCert, rootCert);
	}

	@Test
	public void writesPfxThatTheJdkReads() throws Exception {
		KeyPair user = TestEngines.rsa();
		List<byte[]> certs = chain(user);
		DaPkcs12 p = new DaPkcs12();
		p.setPfxObject(DaCertCode.PKCS12_PRIKEY, user.getPrivate());
		p.setPfxObject(DaCertCode.PKCS12_PASSWORD, "secret");
		p.setPfxObject(DaCertCode.PKCS12_CERTLIST, certs);
		p.setPfxObject(DaCertCode.PKCS12_PASSWD_PBEMAC_ENGINE, TestEngines.MAC);
		p.setPfxObject(DaCertCode.PKCS12_DATA_CRYPT_ENGINE, TestEngines.CRYPT);
		p.pfxEncode();

		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		ks.load(new ByteArrayInputStream(p.getPfxEncoded()), "secret".toCharArray());
		String alias = ks.aliases().nextElement();
		assertEquals(user.getPrivate(), ks.getKey(alias, "secret".toCharArray()));
		Certificate[] ch = ks.getCertificateChain(alias);
		assertEquals(2, ch.length);
		// ch[0] has to be the user certificate and ch[1] the root, in the same order as the list
		// given to DaPkcs12.
		assertArrayEquals(certs.get(0), ch[0].getEncoded());
		assertArrayEquals(certs.get(1), ch[1].getEncoded());
	}

	@Test
	public void readsLegacyJdkPfx() throws Exception {
		// keystore.pkcs12.legacy makes the SUN keystore write with its older password-based
		// ciphers and SHA-1 MAC, which the HmacPBESHA1 MAC engine and the CRYPT engine handle.
		// setProperty returns the earlier value so that the finally block can restore it.
		String legacy = System.setProperty("keystore.pkcs12.legacy", "true");
		try {
			// An SM2 user key goes through the same path, but both chains are still signed by an
			// RSA root.
			for (KeyPair user : new KeyPair[] { TestEngines.rsa(), TestEngines.sm2() }) {
				List<byte[]> certs = chain(user);
				KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
				// load(null, null) sets up an empty keystore, which has to happen before
				// setKeyEntry can be called.
				ks.load(null, null);
				ks.setKeyEntry("user", user.getPrivate(), "secret".toCharArray(), new Certificate[] {
						DaCertificateTest.parse(certs.get(0)), DaCertificateTest.parse(certs.get(1)) });
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ks.store(out, "secret".toCharArray());

				DaPkcs12 p = new DaPkcs12();
				p.pfxDecode(out.toByteArray(), "secret", TestEngines.MAC, TestEngines.CRYPT);
				assertArrayEquals(user.getPrivate().getEncoded(), ((PrivateKey) p.getPfxObject(DaCertCode.PKCS12_PRIKEY)).getEncoded());
				List<byte[]> read = (List<byte[]>) p.getPfxObject(DaCertCode.PKCS12_CERTLIST);
				assertEquals(2, read.size());
				assertArrayEquals(certs.get(0), read.get(0));
				assertArrayEquals(certs.get(1), read.get(1));
				// A fresh DaPkcs12 instance given the wrong password has to throw while decoding.
				expectFailure(() -> new DaPkcs12().pfxDecode(out.toByteArray(), "wrong", TestEngines.MAC, TestEngines.CRYPT));
			}
		} finally {
			// A null here means the property was unset before; System.setProperty rejects a null
			// value, so the property is cleared instead.
			if (legacy == null) {
				System.clearProperty("keystore.pkcs12.legacy");
			} else {
				System.setProperty("keystore.pkcs12.legacy", legacy);
			}
		}
	}
}
