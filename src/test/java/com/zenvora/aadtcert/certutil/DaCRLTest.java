/*
 * Tests DaCRL issuance and reading. crl() builds a CRL with two revoked serials, signed with the
 * CA key under the given provider settings. check() parses it with Bouncy Castle, verifies the
 * signature, and compares the issuer, CRL number and entry count. The tests cover a software
 * provider, a device key slot whose public key is taken from the device provider, entry-by-entry
 * reading, and refusal of bad settings.
 */
package com.zenvora.aadtcert.certutil;

import static com.zenvora.aadtcert.certutil.DaCertificateTest.expectFailure;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.junit.Test;

import datech.DatechCryptoProvider;

public class DaCRLTest {

	static {
		// Registered once for the class so that both DaCRL and the slot lookups in the device test
		// can find the provider.
		Security.addProvider(new DatechCryptoProvider());
	}

	/**
	 * SignKeyNum is "3", the same number as in the random source name the device test uses to get
	 * the slot's public key.
	 */
	static HashMap<String, String> provider(String name, String hardType, String alg) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("ProviderName", name);
		p.put("SignHardType", hardType);
		p.put("SignKeyType", "RSA");
		p.put("SignKeyLen", "2048");
		p.put("SignKeyNum", "3");
		p.put("CertSignAlg", alg);
		return p;
	}

	static DaCRL crl(KeyPair ca, byte[] caCert, HashMap<String, String> provider) throws Exception {
		DaCRL c = new DaCRL();
		// The CA certificate supplies the issuer name; check() compares the CRL issuer with that
		// certificate's subject.
		c.SetCRLAttiObject(DaCertCode.CRL_CACERT_BUFFER, caCert);
		c.SetCRLAttiObject(DaCertCode.CRL_PROVIDER_INFO, provider);
		c.SetCRLAttiObject(DaCertCode.CRL_CA_PRIVKEY_INFO, ca.getPrivate());
		c.SetCRLAttribute(DaCertCode.CRL_THISUPDATE, "2026-12-01 00:30:00");
		c.SetCRLAttribute(DaCertCode.CRL_NEXTUPDATE, "2026-12-08 10:00:00");
		// The CRL number is read as hex: "2f" must come back as 0x2f, that is 47.
		c.SetCRLAttribute(DaCertCode.CRL_SERIALNUMBER, "2f");
		// Each call adds one entry instead of replacing the last, which is why check() expects two
		// revoked certificates.
		c.SetCRLAttribute(DaCertCode.CRL_CERT_REVOCATION_ALLINFO, "crlRevokeSN=486f5d56;crlRevokeSNTime=2026-11-25 01:02:03;crlRevokeReson=1;");
		// Read back, serial "0a" becomes "a", and reason 0 yields an empty reason string.
		c.SetCRLAttribute(DaCertCode.CRL_CERT_REVOCATION_ALLINFO, "crlRevokeSN=0a;crlRevokeSNTime=2026-11-26 00:05:06;crlRevokeReson=0;");
		c.CrlEncode();
		return c;
	}

	static X509CRL check(byte[] der, byte[] caCert, PublicKey signer) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
		X509CRL x = (X509CRL) cf.generateCRL(new ByteArrayInputStream(der));
		x.verify(signer, "BC");
		assertEquals(DaCertificateTest.parse(caCert).getSubjectX500Principal(), x.getIssuerX500Principal());
		// The cRLNumber extension value is wrapped in an OCTET STRING, which is removed before the
		// INTEGER is read.
		assertEquals(BigInteger.valueOf(0x2f), ASN1Integer.getInstance(
				X509ExtensionUtil.fromExtensionValue(x.getExtensionValue(Extension.cRLNumber.getId()))).getValue());
		assertEquals(2, x.getRevokedCertificates().size());
		return x;
	}

	@Test
	public void issuesWithBouncyCastle() throws Exception {
		KeyPair ca = TestEngines.rsa();
		byte[] caCert = DaCertificateTest.issue(DaCertCode.CERT_SHA256WithRSA, ca.getPublic(), ca.getPrivate(), "CA", null);
		check(crl(ca, caCert, provider("BC", null, "SHA1WithRSA")).CrlGetCoded(), caCert, ca.getPublic());
		// a second CRL in the same JVM
		check(crl(ca, caCert, provider("BC", null, "SHA1WithRSA")).CrlGetCoded(), caCert, ca.getPublic());
	}

	@Test
	public void issuesWithTheDeviceKeySlot() throws Exception {
		KeyPair ca = TestEngines.rsa();
		byte[] caCert = DaCertificateTest.issue(DaCertCode.CERT_SHA256WithRSA, ca.getPublic(), ca.getPrivate(), "CA", null);
		// The CRL is built with the device settings while ca.getPrivate() is still passed in.
		byte[] der = crl(ca, caCert, provider("DatechCrypto", "JMJ", "SHA1WithRSA")).CrlGetCoded();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "DatechCrypto");
		kpg.initialize(2048, SecureRandom.getInstance("RsaKey3", "DatechCrypto"));
		// Verification uses the public key of device slot 3, not ca.getPublic(), so this passes
		// only if the slot key signed the CRL.
		check(der, caCert, kpg.generateKeyPair().getPublic());
	}

	@Test
	public void readsEntryByEntry() throws Exception {
		KeyPair ca = TestEngines.rsa();
		byte[] caCert = DaCertificateTest.issue(DaCertCode.CERT_SHA256WithRSA, ca.getPublic(), ca.getPrivate(), "CA", null);
		DaCRL d = new DaCRL();
		d.CrlDecode(crl(ca, caCert, provider("BC", null, "SHA1WithRSA")).CrlGetCoded());
		assertEquals("2026-12-01 00:30:00", d.GetCRLAttribute(DaCertCode.CRL_THISUPDATE));
		assertEquals("2026-12-08 10:00:00", d.GetCRLAttribute(DaCertCode.CRL_NEXTUPDATE));
		Set<String> entries = new HashSet<String>();
		// Each "YES" moves on to the next entry, whose serial, date and reason the following
		// getters return; the loop ends only when the answer turns "NO".
		while (d.GetCRLAttribute(DaCertCode.CRL_CERT_REVOCATION_HaveNEXT).equals("YES")) {
			entries.add(d.GetCRLAttribute(DaCertCode.CRL_CERT_REVOCATION_SN) + ";" + d.GetCRLAttribute(DaCertCode.CRL_CERT_REVOCATION_DATE)
					+ ";" + d.GetCRLAttribute(DaCertCode.CRL_CERT_REVOCATION_REASON));
		}
		Set<String> expected = new HashSet<String>();
		expected.add("486f5d56;2026-11-25 01:02:03;1");
		// The stored "0a" comes back without its leading zero and with an empty reason.
		expected.add("a;2026-11-26 00:05:06;");
		assertEquals(expected, entries);
		assertEquals("NO", d.GetCRLAttribute(DaCertCode.CRL_CERT_REVOCATION_HaveNEXT));
	}

	@Test
	public void refusesBadInput() throws Exception {
		DaCRL c = new DaCRL();
		// An entry without crlRevokeSNTime is refused at once.
		expectFailure(() -> c.SetCRLAttribute(DaCertCode.CRL_CERT_REVOCATION_ALLINFO, "crlRevokeSN=0a;crlRevokeReson=1;"));
		// The setters also refuse an unsupported provider name, the "USB" hard type, SHA256WithRSA
		// as the CRL algorithm, and CA bytes that are not a certificate.
		expectFailure(() -> c.SetCRLAttiObject(DaCertCode.CRL_PROVIDER_INFO, provider("SunRsaSign", null, "SHA1WithRSA")));
		expectFailure(() -> c.SetCRLAttiObject(DaCertCode.CRL_PROVIDER_INFO, provider("DatechCrypto", "USB", "SHA1WithRSA")));
		expectFailure(() -> c.SetCRLAttiObject(DaCertCode.CRL_PROVIDER_INFO, provider("BC", null, "SHA256WithRSA")));
		expectFailure(() -> c.SetCRLAttiObject(DaCertCode.CRL_CACERT_BUFFER, new byte[] { 4, 1, 0 }));
	}
}
