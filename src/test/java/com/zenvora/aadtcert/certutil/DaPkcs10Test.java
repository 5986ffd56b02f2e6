/*
 * Checks that DaPkcs10 builds a PKCS#10 certification request, signed through a signing engine the
 * caller supplies, and parses it back. request sets the subject fields, the public key, the
 * algorithm name, the engine and its parameter, then encodes. The round-trip test checks the
 * signature on its own with Bouncy Castle, then decodes the request and compares each field and
 * the re-encoded bytes. A second test makes sure the setters, the encoder and the decoder throw on
 * bad input.
 */
package com.zenvora.aadtcert.certutil;

import static com.zenvora.aadtcert.certutil.DaCertificateTest.expectFailure;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.PublicKey;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.Test;

public class DaPkcs10Test {

	/**
	 * The engine parameter is the private key: TestEngines.SIGN casts it to PrivateKey and signs
	 * under the name set for CSR_SIGN_ALG, so the key type has to suit alg. The DER is read with
	 * csrGetEncoded only after csrEncode has run.
	 */
	static byte[] request(String alg, KeyPair kp) throws Exception {
		DaPkcs10 p = new DaPkcs10();
		p.setCSRAttribute(DaCertCode.CSR_SUBJECT_COMMONNAME, "Alice");
		p.setCSRAttribute(DaCertCode.CSR_SUBJECT_COUNTRYNAME, "CN");
		p.setCSRAttribute(DaCertCode.CSR_SUBJECT_ORGANIZATIONNAME, "Example");
		p.setCSRAttribute(DaCertCode.CSR_SUBJECT_EMAIL, "alice@example.com");
		p.setCSRAttiObject(DaCertCode.CSR_SUBJECT_PUBLICKEYINFO, kp.getPublic());
		p.setCSRAttiObject(DaCertCode.CSR_SIGN_ALG, alg);
		p.setCSRAttiObject(DaCertCode.CSR_SIGN_ENGINE, TestEngines.SIGN);
		p.setCSRAttiObject(DaCertCode.CSR_SIGN_ENGINE_PARA, kp.getPrivate());
		p.csrEncode();
		return p.csrGetEncoded();
	}

	@Test
	public void writesSignedRequestAndReadsItBack() throws Exception {
		for (String alg : new String[] { DaCertCode.CERT_SHA256WithRSA, DaCertCode.CERT_SM3WithSM2 }) {
			// SM3WithSM2 gets an EC pair on the sm2p256v1 curve, and the RSA algorithm gets a
			// 2048-bit RSA pair.
			KeyPair kp = alg.equals(DaCertCode.CERT_SM3WithSM2) ? TestEngines.sm2() : TestEngines.rsa();
			byte[] der = request(alg, kp);
			// The provider name BC resolves here because the TestEngines static block registers
			// Bouncy Castle, and that block has already run when request used TestEngines.SIGN.
			assertTrue(new PKCS10CertificationRequest(der)
					.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(kp.getPublic())));

			DaPkcs10 d = new DaPkcs10();
			d.csrDecode(der);
			assertEquals("Alice", d.getCSRAttribute(DaCertCode.CSR_SUBJECT_COMMONNAME));
			assertEquals("CN", d.getCSRAttribute(DaCertCode.CSR_SUBJECT_COUNTRYNAME));
			assertEquals("Example", d.getCSRAttribute(DaCertCode.CSR_SUBJECT_ORGANIZATIONNAME));
			assertEquals("alice@example.com", d.getCSRAttribute(DaCertCode.CSR_SUBJECT_EMAIL));
			assertArrayEquals(kp.getPublic().getEncoded(), ((PublicKey) d.getCSRAttiObject(DaCertCode.CSR_SUBJECT_PUBLICKEYINFO)).getEncoded());
			// The decoded object has to give back, byte for byte, the same DER it was given.
			assertArrayEquals(der, d.csrGetEncoded());
		}
	}

	@Test
	public void refusesBadInput() throws Exception {
		DaPkcs10 p = new DaPkcs10();
		// Each lambda has to throw for expectFailure to pass: an attribute code the setter
		// refuses, an algorithm name the setter refuses, a String where a public key is expected,
		// encoding on an object with nothing set, and three bytes that are not a valid request.
		expectFailure(() -> p.setCSRAttribute(204, "x"));
		expectFailure(() -> p.setCSRAttiObject(DaCertCode.CSR_SIGN_ALG, "sha256withrsa"));
		expectFailure(() -> p.setCSRAttiObject(DaCertCode.CSR_SUBJECT_PUBLICKEYINFO, "key"));
		expectFailure(() -> p.csrEncode());
		expectFailure(() -> p.csrDecode(new byte[] { 4, 1, 0 }));
	}
}
