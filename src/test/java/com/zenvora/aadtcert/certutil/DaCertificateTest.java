/*
 * Tests DaCertificate issuing and decoding. issue() fills a full subject name, validity, serial
 * and key, takes the issuer either from three name attributes or from an issuer certificate, and
 * signs through TestEngines.SIGN with the given CA key. parse() reads the DER with Bouncy Castle.
 * The tests check each signing algorithm's round trip, issuer chaining across three levels,
 * conversion of DER public keys, and that malformed input throws.
 */
package com.zenvora.aadtcert.certutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Test;

public class DaCertificateTest {

	static byte[] issue(String alg, PublicKey subjectKey, PrivateKey caKey, String cn, byte[] issuerCert) throws Exception {
		DaCertificate c = new DaCertificate();
		// Without an issuer certificate, the issuer CN is the same cn as the subject, so the
		// result names itself as issuer.
		if (issuerCert == null) {
			c.setCertAttribute(DaCertCode.CERT_ISSUER_COUNTRYNAME, "CN");
			c.setCertAttribute(DaCertCode.CERT_ISSUER_ORGANIZATIONNAME, "Test CA");
			c.setCertAttribute(DaCertCode.CERT_ISSUER_COMMONNAME, cn);
		} else {
			// With an issuer certificate, the issuer name comes from that certificate's subject,
			// as the chaining test asserts.
			c.setCertAttiObject(DaCertCode.CERT_ISSUER_CERTBUF, issuerCert);
		}
		c.setCertAttribute(DaCertCode.CERT_SUBJECT_COUNTRYNAME, "CN");
		c.setCertAttribute(DaCertCode.CERT_SUBJECT_STATEORPROVINCENAME, "Beijing");
		c.setCertAttribute(DaCertCode.CERT_SUBJECT_LOCALITYNAME, "Haidian");
		c.setCertAttribute(DaCertCode.CERT_SUBJECT_ORGANIZATIONNAME, "Test CA");
		c.setCertAttribute(DaCertCode.CERT_SUBJECT_ORGANIZATIONALUNITNAME, "Dev");
		c.setCertAttribute(DaCertCode.CERT_SUBJECT_EMAIL, "a@example.com");
		c.setCertAttribute(DaCertCode.CERT_SUBJECT_COMMONNAME, cn);
		c.setCertAttribute(DaCertCode.CERT_VALIDFROM, "2026-01-01 08:00:00");
		c.setCertAttribute(DaCertCode.CERT_VALIDTO, "2036-01-01 08:00:00");
		// The serial is hex text and decodes back to the same "1a2b".
		c.setCertAttribute(DaCertCode.CERT_SERIALNUMBER, "1a2b");
		c.setCertAttiObject(DaCertCode.CERT_SUBJECT_PUBLICKEYINFO, subjectKey);
		c.setCertAttiObject(DaCertCode.CERT_SIGN_ALG, alg);
		c.setCertAttiObject(DaCertCode.CERT_SIGN_ENGINE, TestEngines.SIGN);
		c.setCertAttiObject(DaCertCode.CERT_SIGN_ENGINE_PARA, caKey);
		c.certEncode();
		return c.certGetEncoded();
	}

	static X509Certificate parse(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", "BC").generateCertificate(new ByteArrayInputStream(der));
	}

	@Test
	public void issuesWithEachAlgorithmAndDecodes() throws Exception {
		for (String alg : new String[] { DaCertCode.CERT_SHA1withRSA, DaCertCode.CERT_SHA256WithRSA, DaCertCode.CERT_SM3WithSM2 }) {
			// SM3WithSM2 needs an SM2 key pair and the RSA algorithms need RSA; each certificate
			// is self-signed, so it verifies with its own public key.
			KeyPair kp = alg.equals(DaCertCode.CERT_SM3WithSM2) ? TestEngines.sm2() : TestEngines.rsa();
			byte[] der = issue(alg, kp.getPublic(), kp.getPrivate(), "Root " + alg, null);
			X509Certificate x = parse(der);
			x.verify(kp.getPublic(), "BC");
			// getVersion counts from 1, so 3 means an X.509 v3 certificate.
			assertEquals(3, x.getVersion());
			X500Name subject = X500Name.getInstance(x.getSubjectX500Principal().getEncoded());
			// The encoded subject must list its RDNs exactly as C, ST, L, O, OU, E, CN.
			assertEquals(Arrays.asList(BCStyle.C, BCStyle.ST, BCStyle.L, BCStyle.O, BCStyle.OU, BCStyle.E, BCStyle.CN),
					Arrays.asList(subject.getAttributeTypes()));

			DaCertificate d = new DaCertificate();
			d.certDecode(der);
			assertEquals("Root " + alg, d.getCertAttribute(DaCertCode.CERT_SUBJECT_COMMONNAME));
			assertEquals("Beijing", d.getCertAttribute(DaCertCode.CERT_SUBJECT_STATEORPROVINCENAME));
			assertEquals("a@example.com", d.getCertAttribute(DaCertCode.CERT_SUBJECT_EMAIL));
			assertEquals("Test CA", d.getCertAttribute(DaCertCode.CERT_ISSUER_ORGANIZATIONNAME));
			assertEquals("1a2b", d.getCertAttribute(DaCertCode.CERT_SERIALNUMBER));
			assertEquals("2026-01-01 08:00:00", d.getCertAttribute(DaCertCode.CERT_VALIDFROM));
			assertEquals("2036-01-01 08:00:00", d.getCertAttribute(DaCertCode.CERT_VALIDTO));
			PublicKey pub = (PublicKey) d.getCertAttiObject(DaCertCode.CERT_SUBJECT_PUBLICKEYINFO);
			// The decoded key must match the original key byte for byte.
			assertArrayEquals(kp.getPublic().getEncoded(), pub.getEncoded());
		}
	}

	@Test
	public void issuerCertificateGivesItsSubjectAsIssuer() throws Exception {
		KeyPair root = TestEngines.rsa(), inter = TestEngines.rsa(), user = TestEngines.sm2();
		byte[] rootCert = issue(DaCertCode.CERT_SHA256WithRSA, root.getPublic(), root.getPrivate(), "Root", null);
		byte[] interCert = issue(DaCertCode.CERT_SHA256WithRSA, inter.getPublic(), root.getPrivate(), "Intermediate", rootCert);
		// An SM2 subject key is certified by an RSA intermediate with SHA1withRSA, so the subject
		// key type does not depend on the signing algorithm.
		byte[] userCert = issue(DaCertCode.CERT_SHA1withRSA, user.getPublic(), inter.getPrivate(), "User", interCert);
		X509Certificate r = parse(rootCert), i = parse(interCert), u = parse(userCert);
		assertEquals(r.getSubjectX500Principal(), i.getIssuerX500Principal());
		assertEquals(i.getSubjectX500Principal(), u.getIssuerX500Principal());
		// Each certificate must verify with its issuer's public key, which closes the three-level
		// chain.
		i.verify(root.getPublic(), "BC");
		u.verify(inter.getPublic(), "BC");
	}

	@Test
	public void derPublicKeyBecomesJavaKey() throws Exception {
		KeyPair rsa = TestEngines.rsa(), sm2 = TestEngines.sm2();
		// RSA keys convert to a key equal to the original, while SM2 keys come back as EcPublicKey
		// with an identical encoding.
		assertEquals(rsa.getPublic(), DaCertificate.DerPubKeyByte2SunJcePubKey(rsa.getPublic().getEncoded()));
		PublicKey ec = DaCertificate.DerPubKeyByte2SunJcePubKey(sm2.getPublic().getEncoded());
		assertEquals(EcPublicKey.class, ec.getClass());
		assertArrayEquals(sm2.getPublic().getEncoded(), ec.getEncoded());
	}

	@Test
	public void refusesBadInput() throws Exception {
		DaCertificate c = new DaCertificate();
		// Code 150, an empty common name and MD5WITHRSA are all refused by the setters.
		expectFailure(() -> c.setCertAttribute(150, "x"));
		expectFailure(() -> c.setCertAttribute(DaCertCode.CERT_SUBJECT_COMMONNAME, ""));
		expectFailure(() -> c.setCertAttiObject(DaCertCode.CERT_SIGN_ALG, "MD5WITHRSA"));
		// A short buffer that is not a certificate is refused as issuer, by certDecode and by the
		// key conversion below.
		expectFailure(() -> c.setCertAttiObject(DaCertCode.CERT_ISSUER_CERTBUF, new byte[] { 4, 1, 0 }));
		// Encoding an object with no fields set must fail.
		expectFailure(() -> c.certEncode());
		expectFailure(() -> c.certDecode(new byte[] { 4, 1, 0 }));
		expectFailure(() -> DaCertificate.DerPubKeyByte2SunJcePubKey(new byte[] { 4, 1, 0 }));
		SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(TestEngines.sm2().getPublic().getEncoded());
		byte[] point = spki.getPublicKeyData().getBytes();
		// A compressed point keeps the prefix byte and X, 33 bytes in all, with prefix 02 or 03
		// chosen by the parity of Y's last byte; for example, an odd last byte gives 03.
		byte[] compressed = Arrays.copyOf(point, 33);
		compressed[0] = (byte) (2 + (point[64] & 1));
		expectFailure(() -> DaCertificate.BcAsn1PubKey2SunJcePubKey(new SubjectPublicKeyInfo(spki.getAlgorithm(), compressed)));
		// A 64-byte point, cut short by Y's last byte, must also be refused.
		expectFailure(() -> DaCertificate.BcAsn1PubKey2SunJcePubKey(new SubjectPublicKeyInfo(spki.getAlgorithm(), Arrays.copyOf(point, 64))));
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * The test passes on any Exception from the call and fails when none is thrown; Errors such as
	 * AssertionError are not caught.
	 */
	static void expectFailure(Call call) {
		try {
			call.run();
		} catch (Exception e) {
			return;
		}
		fail("no exception");
	}
}
