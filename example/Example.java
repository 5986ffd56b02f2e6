/*
 * Walks through the request-and-issue round trip. A user-side DaPkcs10 is filled with subject
 * names, an SM2 public key and a signing engine, then encoded. A fresh DaPkcs10 decodes it as the
 * CA would, and its subject fields and public key are copied into a DaCertificate that the CA
 * signs with SHA256WithRSA through the same engine. The result is parsed with Bouncy Castle's
 * X.509 factory to print its names and serial. The engine lambda holds no key of its own: the
 * private key travels as the engine parameter, so one engine serves both signatures.
 */
import com.zenvora.aadtcert.certengineif.DaComCertSignEngineIF;
import com.zenvora.aadtcert.certutil.DaCertCode;
import com.zenvora.aadtcert.certutil.DaCertificate;
import com.zenvora.aadtcert.certutil.DaPkcs10;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;

/**
 * What a CA's software does: a user writes an SM2 request, the CA reads it and issues the
 * user's certificate with its RSA key.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Registration must come before the "BC" lookups in the engine, the EC generator and the
		// certificate factory, which otherwise throw NoSuchProviderException.
		Security.addProvider(new BouncyCastleProvider());

		// the signing engine: software here, a crypto device's driver in production
		DaComCertSignEngineIF engine = (signAlg, tbsData, para) -> {
			// The algorithm name is passed to the BC provider unchanged, so whatever name the
			// caller hands the engine must be one BC knows.
			Signature sig = Signature.getInstance(signAlg, "BC");
			// The engine parameter must be a PrivateKey suited to the algorithm; any other object
			// fails here with ClassCastException.
			sig.initSign((PrivateKey) para);
			sig.update(tbsData);
			return sig.sign();
		};

		KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
		rsa.initialize(2048);
		KeyPair ca = rsa.generateKeyPair();
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC", "BC");
		// The user key lies on the SM2 curve, which matches the SM3WithSM2 request signature
		// chosen below.
		ec.initialize(new ECGenParameterSpec("sm2p256v1"));
		KeyPair user = ec.generateKeyPair();

		// the user's PKCS#10 request
		DaPkcs10 csr = new DaPkcs10();
		csr.setCSRAttribute(DaCertCode.CSR_SUBJECT_COUNTRYNAME, "CN");
		csr.setCSRAttribute(DaCertCode.CSR_SUBJECT_ORGANIZATIONNAME, "Example Ltd");
		csr.setCSRAttribute(DaCertCode.CSR_SUBJECT_COMMONNAME, "Alice");
		csr.setCSRAttiObject(DaCertCode.CSR_SUBJECT_PUBLICKEYINFO, user.getPublic());
		csr.setCSRAttiObject(DaCertCode.CSR_SIGN_ALG, DaCertCode.CERT_SM3WithSM2);
		csr.setCSRAttiObject(DaCertCode.CSR_SIGN_ENGINE, engine);
		// The request is signed with the user's own private key, so it proves possession of the
		// key it carries.
		csr.setCSRAttiObject(DaCertCode.CSR_SIGN_ENGINE_PARA, user.getPrivate());
		csr.csrEncode();
		byte[] request = csr.csrGetEncoded();

		// the CA reads it back
		DaPkcs10 read = new DaPkcs10();
		// Everything the CA uses below comes from these decoded bytes, not from the object that
		// wrote them.
		read.csrDecode(request);
		System.out.println("request subject: C=" + read.getCSRAttribute(DaCertCode.CSR_SUBJECT_COUNTRYNAME)
				+ ", O=" + read.getCSRAttribute(DaCertCode.CSR_SUBJECT_ORGANIZATIONNAME)
				+ ", CN=" + read.getCSRAttribute(DaCertCode.CSR_SUBJECT_COMMONNAME));

		// and issues the certificate
		DaCertificate cert = new DaCertificate();
		cert.setCertAttribute(DaCertCode.CERT_ISSUER_COUNTRYNAME, "CN");
		cert.setCertAttribute(DaCertCode.CERT_ISSUER_ORGANIZATIONNAME, "Example CA");
		cert.setCertAttribute(DaCertCode.CERT_ISSUER_COMMONNAME, "Example Root CA");
		cert.setCertAttribute(DaCertCode.CERT_SUBJECT_COUNTRYNAME, read.getCSRAttribute(DaCertCode.CSR_SUBJECT_COUNTRYNAME));
		cert.setCertAttribute(DaCertCode.CERT_SUBJECT_ORGANIZATIONNAME, read.getCSRAttribute(DaCertCode.CSR_SUBJECT_ORGANIZATIONNAME));
		cert.setCertAttribute(DaCertCode.CERT_SUBJECT_COMMONNAME, read.getCSRAttribute(DaCertCode.CSR_SUBJECT_COMMONNAME));
		cert.setCertAttribute(DaCertCode.CERT_VALIDFROM, "2027-01-01 00:00:00");
		cert.setCertAttribute(DaCertCode.CERT_VALIDTO, "2029-01-01 00:00:00");
		// The serial string is read as hex: "1001" is 4097 decimal and prints back as "1001"
		// through toString(16) below.
		cert.setCertAttribute(DaCertCode.CERT_SERIALNUMBER, "1001");
		cert.setCertAttiObject(DaCertCode.CERT_SUBJECT_PUBLICKEYINFO, (PublicKey) read.getCSRAttiObject(DaCertCode.CSR_SUBJECT_PUBLICKEYINFO));
		cert.setCertAttiObject(DaCertCode.CERT_SIGN_ALG, DaCertCode.CERT_SHA256WithRSA);
		cert.setCertAttiObject(DaCertCode.CERT_SIGN_ENGINE, engine);
		// The CA's RSA key signs, so the issued certificate pairs an SM2 subject key with an RSA
		// signature.
		cert.setCertAttiObject(DaCertCode.CERT_SIGN_ENGINE_PARA, ca.getPrivate());
		cert.certEncode();

		// generateCertificate only parses the DER; it does not check the CA signature.
		X509Certificate issued = (X509Certificate) CertificateFactory.getInstance("X.509", "BC")
				.generateCertificate(new ByteArrayInputStream(cert.certGetEncoded()));
		System.out.println("certificate subject: " + issued.getSubjectX500Principal());
		System.out.println("certificate issuer: " + issued.getIssuerX500Principal());
		System.out.println("certificate serial: " + issued.getSerialNumber().toString(16));
	}
}
