/*
 * Collects the TBS fields of a version 3 certificate through setters that feed a Bouncy Castle
 * V3TBSCertificateGenerator. generate_datech has a caller-supplied engine sign the DER of the TBS
 * structure. It then wraps TBS, algorithm identifier and signature bit string into a certificate
 * parsed by Bouncy Castle's factory. setSignatureAlgorithm must run before generating, because it
 * supplies both the name handed to the engine and the identifier used inside and after the TBS.
 */
package com.zenvora.x509;

import com.zenvora.aadtcert.certengineif.DaComCertSignEngineIF;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * X.509 v3证书生成器，签名由调用者的签名引擎完成。
 */
public class X509V3CertificateGenerator {

	private V3TBSCertificateGenerator tbsGen = new V3TBSCertificateGenerator();
	/**
	 * signatureAlgorithm and sigAlgId are always set together by setSignatureAlgorithm; an unknown
	 * name throws there and leaves both unchanged.
	 */
	private String signatureAlgorithm = null;
	private AlgorithmIdentifier sigAlgId = null;

	public void setSerialNumber(BigInteger serialNumber) {
		tbsGen.setSerialNumber(new ASN1Integer(serialNumber));
	}

	public void setIssuerDN(X509Principal issuer) {
		tbsGen.setIssuer(issuer);
	}

	public void setNotBefore(Date date) {
		tbsGen.setStartDate(new Time(date));
	}

	public void setNotAfter(Date date) {
		tbsGen.setEndDate(new Time(date));
	}

	public void setSubjectDN(X509Principal subject) {
		tbsGen.setSubject(subject);
	}

	public void setPublicKey(PublicKey key) {
		tbsGen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
		sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm);
		// The same identifier goes inside the TBS and after it, which X.509 requires to match.
		tbsGen.setSignature(sigAlgId);
	}

	/**
	 * 生成TBSCertificate，由签名引擎对其DER编码签名，返回签名后的证书
	 */
	public X509Certificate generate_datech(DaComCertSignEngineIF signEngine, Object signEnginePara) throws Exception {
		// Bouncy Castle throws here if the serial, signature, issuer, dates, subject or key were
		// not set.
		TBSCertificate tbsCert = tbsGen.generateTBSCertificate();
		byte[] signature = signEngine.sign(signatureAlgorithm, tbsCert.getEncoded(ASN1Encoding.DER), signEnginePara);

		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbsCert);
		v.add(sigAlgId);
		v.add(new DERBitString(signature));
		// The outer SEQUENCE order of TBS, algorithm and signature is fixed by X.509.
		byte[] certBuf = new DERSequence(v).getEncoded(ASN1Encoding.DER);
		// Parsing reads the certificate but does not verify its signature.
		return (X509Certificate) new CertificateFactory().engineGenerateCertificate(new ByteArrayInputStream(certBuf));
	}
}
