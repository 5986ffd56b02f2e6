/*
 * Builds a PKCS#10 request whose signature comes from a caller-supplied DaComCertSignEngineIF
 * rather than from a JCA key. The static sign helper assembles the CertificationRequestInfo and
 * has the engine sign its DER bytes. It then hands the finished CertificationRequest sequence to
 * the Bouncy Castle superclass, which also parses requests given as raw bytes.
 */
package com.zenvora.jce;

import com.zenvora.aadtcert.certengineif.DaComCertSignEngineIF;
import com.zenvora.aadtcert.certutil.DaCertificate;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * PKCS#10证书请求，CertificationRequestInfo 由调用者的签名引擎签名。
 */
public class PKCS10CertificationRequest extends org.bouncycastle.jce.PKCS10CertificationRequest {

	public PKCS10CertificationRequest(byte[] bytes) {
		super(bytes);
	}

	/**
	 * signingKey 与 provider 不使用，签名由 signEngine 完成
	 */
	public PKCS10CertificationRequest(String signatureAlgorithm, X509Name subject, PublicKey key, ASN1Set attributes,
			PrivateKey signingKey, String provider, DaComCertSignEngineIF signEngine, Object signEnginePara) throws Exception {
		// The helper is static because the whole request must exist before the superclass
		// constructor runs; signingKey and provider are not passed on.
		super(sign(signatureAlgorithm, subject, key, attributes, signEngine, signEnginePara));
	}

	private static ASN1Sequence sign(String signatureAlgorithm, X509Name subject, PublicKey key, ASN1Set attributes,
			DaComCertSignEngineIF signEngine, Object signEnginePara) throws Exception {
		CertificationRequestInfo info = new CertificationRequestInfo(subject,
				SubjectPublicKeyInfo.getInstance(key.getEncoded()), attributes);
		// The finder maps the name to the AlgorithmIdentifier written into the request; an unknown
		// name throws here, before the engine is called.
		AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find(signatureAlgorithm);
		// The signature covers exactly these DER bytes of info, the same encoding the request
		// carries, so verifiers recompute the same input.
		byte[] signature = signEngine.sign(signatureAlgorithm, info.getEncoded(ASN1Encoding.DER), signEnginePara);
		return ASN1Sequence.getInstance(new CertificationRequest(info, sigAlgId, new DERBitString(signature)));
	}

	/**
	 * RSA公钥，或SM2公钥（EcPublicKey）
	 */
	public PublicKey getPublicKey_ForDatech() throws Exception {
		// reqInfo is the superclass's parsed request info; turning its key into a Java PublicKey
		// is left to DaCertificate.
		return DaCertificate.BcAsn1PubKey2SunJcePubKey(reqInfo.getSubjectPublicKeyInfo());
	}
}
