/*
 * Builds X.509 v3 certificates from fields set one at a time, and reads those fields back out of a
 * DER-encoded certificate. To build one, a caller sets the issuer and subject name parts, the
 * validity dates and the serial number through setCertAttribute. The public key, signature
 * algorithm, signing engine and engine parameter go through setCertAttiObject. The caller then
 * calls certEncode and fetches the DER bytes with certGetEncoded. certDecode works the other way:
 * it parses a DER certificate into the same fields, so getCertAttribute and getCertAttiObject can
 * read them. The static helpers turn an encoded or parsed SubjectPublicKeyInfo into a
 * java.security.PublicKey, handling RSA keys and uncompressed EC points that become SM2 keys.
 */
package com.zenvora.aadtcert.certutil;

import com.zenvora.aadtcert.certengineif.DaComCertSignEngineIF;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.KeyFactorySpi;
import org.bouncycastle.jce.X509Principal;
import com.zenvora.x509.X509V3CertificateGenerator;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class DaCertificate {

	// X509证书编码，解码
	private byte[] bIssueCertBuf = null;// 颁发者证书
	/**
	 * Set only by certEncode and read by certGetEncoded; certDecode parses into a local variable
	 * of the same name and leaves this field as it was.
	 */
	private X509Certificate cert = null;// 用户证书

	// 颁发者信息
	byte[] Issue_DerDN;
	/**
	 * Filled only by certDecode, from the string form of the parsed issuer name; certEncode never
	 * reads it and assembles the issuer name from the single-part fields below.
	 */
	private String Issue_DN = "";
	private String Issue_C = ""; // 国家
	private String Issue_S = ""; // 省市
	private String Issue_L = ""; // 城市
	private String Issue_O = ""; // 机构
	private String Issue_OU = "";// 部门
	private String Issue_CN = "";// 姓名。用户证书是真实姓名，根证书，中级证书、不是真实姓名
	private String Issue_E = ""; // 邮箱
	private String Issue_PA = "";// 证件地址
	private String Issue_PC = "";// 证件
	private String Issue_Tel = "";// 电话

	// 证书主体信息
	private byte[] Subject_DerDN;
	/**
	 * Filled only by certDecode, like Issue_DN, and not read when encoding.
	 */
	private String Subject_DN = "";
	private String Subject_C = "";
	private String Subject_S = "";
	private String Subject_L = "";
	private String Subject_O = "";
	private String Subject_OU = "";
	private String Subject_CN = "";
	private String Subject_E = "";
	private String Subject_PA = "";
	private String Subject_PC = "";
	private String Subject_Tel = "";

	// 证书开始时间
	private Date CertBegin = null;
	// 证书结束时间
	private Date CertEnd = null;
	// 证书SN
	private BigInteger CertSN = null;
	// 私钥
	private PrivateKey CertPrivKey = null;

	// 证书公钥
	private PublicKey CertPubKey = null;

	// 待申请数字证书签名算法标识,如：SHA1WITHRSA
	private String CertSignAlg = "";

	// 签名引擎
	private DaComCertSignEngineIF mySignEng = null;
	/**
	 * Passed, together with mySignEng, straight to generate_datech in certEncode; any non-null
	 * object is accepted for it.
	 */
	private Object mySignEngPara = null;

	private HashMap<String, String> CertAtri_Provider = null;
	private String ProviderName = "";
	private String SignHardType = "";
	private String SignKeyType = "";
	private String SignKeyLen = "";
	private String SignKeyNum = "";

	/**
	 * Resets every field to the same empty-string or null value its declaration already gives, so
	 * a new instance has no issuer, subject, dates, serial number, key or signing engine.
	 */
	public DaCertificate() {
		bIssueCertBuf = null;
		cert = null;
		// 颁发者信息
		Issue_DerDN = null;
		Issue_DN = "";
		Issue_C = "";
		Issue_S = "";
		Issue_L = "";
		Issue_O = "";
		Issue_OU = "";
		Issue_CN = "";
		Issue_E = "";
		Issue_PA = "";
		Issue_PC = "";
		Issue_Tel = "";

		// 证书主体信息
		Subject_DerDN = null;
		Subject_DN = "";
		Subject_C = "";
		Subject_S = "";
		Subject_L = "";
		Subject_O = "";
		Subject_OU = "";
		Subject_CN = "";
		Subject_E = "";
		Subject_PA = "";
		Subject_PC = "";
		Subject_Tel = "";

		// 证书开始时间
		CertBegin = null;
		// 证书结束时间
		CertEnd = null;
		// 证书SN
		CertSN = null;
		// 私钥
		CertPrivKey = null;
		// 证书公钥
		CertPubKey = null;
		// 属性集
		CertAtri_Provider = null;
		ProviderName = "";
		SignHardType = "";
		SignKeyType = "";
		SignKeyLen = "";
		CertSignAlg = "";
		SignKeyNum = "";

	}

	/**
	 * Stores one text attribute selected by a DaCertCode constant. Issuer and subject name parts
	 * are kept as given. Validity dates are parsed with pattern yyyy-MM-dd kk:mm:ss, so a
	 * malformed date raises a ParseException. The serial number is read as hexadecimal, so a
	 * non-hex string raises NumberFormatException. Null or empty input and unknown codes raise
	 * RuntimeException before any field changes.
	 */
	public void setCertAttribute(int iCertAttriType, String cCertAttri)
			throws Exception {
		String prop = "";
		// Rejecting empty text here keeps an empty string meaning unset throughout, which
		// certEncode relies on when deciding which name parts to include.
		if (cCertAttri == null || cCertAttri.equals("")) {
			prop = new StringBuilder().append("iCertAttriType--->")
					.append(iCertAttriType).append(" cCertAttri is null")
					.toString();
			throw new RuntimeException(prop);
		}

		switch (iCertAttriType) { // 10x是 与该证书有关的颁发机构信息
		case DaCertCode.CERT_ISSUER_COUNTRYNAME: // 2国家
			Issue_C = cCertAttri;
			break;
		case DaCertCode.CERT_ISSUER_STATEORPROVINCENAME:// 3 省市
			Issue_S = cCertAttri;
			break;
		case DaCertCode.CERT_ISSUER_LOCALITYNAME:// 4 城市
			Issue_L = cCertAttri;
			break;
		case DaCertCode.CERT_ISSUER_ORGANIZATIONNAME:// 5机构
			Issue_O = cCertAttri;
			break;
		case DaCertCode.CERT_ISSUER_ORGANIZATIONALUNITNAME:// 6部门
			Issue_OU = cCertAttri;
			break;
		case DaCertCode.CERT_ISSUER_COMMONNAME:// 7 姓名。for用户证书是真实姓名，根证书，中级证书、不是真实姓名
			Issue_CN = cCertAttri;
			break;
		case DaCertCode.CERT_ISSUER_EMAIL:// 8 邮箱
			Issue_E = cCertAttri;
			break;
		case DaCertCode.CERT_ISSUER_POSTALADDRESS:// 9 证件地址
			Issue_PA = cCertAttri;
			break;
		case DaCertCode.CERT_ISSUER_POSTALCODE:// 10 证件
			Issue_PC = cCertAttri;
			break;
		case DaCertCode.CERT_ISSUER_TELEPHONE:// 11 电话
			Issue_Tel = cCertAttri;
			break;
		// 12X是 该证书绑定的真实信息
		case DaCertCode.CERT_SUBJECT_COUNTRYNAME:// 12国家
			Subject_C = cCertAttri;
			break;
		case DaCertCode.CERT_SUBJECT_STATEORPROVINCENAME:// 13 省市
			Subject_S = cCertAttri;
			break;
		case DaCertCode.CERT_SUBJECT_LOCALITYNAME:// 14 城市
			Subject_L = cCertAttri;
			break;
		case DaCertCode.CERT_SUBJECT_ORGANIZATIONNAME:// 15机构
			Subject_O = cCertAttri;
			break;
		case DaCertCode.CERT_SUBJECT_ORGANIZATIONALUNITNAME:// 16部门
			Subject_OU = cCertAttri;
			break;
		case DaCertCode.CERT_SUBJECT_COMMONNAME:// 17 姓名。用户证书是真实姓名，根证书，中级证书、不是真实姓名
			Subject_CN = cCertAttri;
			break;
		case DaCertCode.CERT_SUBJECT_EMAIL:// 18 邮箱
			Subject_E = cCertAttri;
			break;
		case DaCertCode.CERT_SUBJECT_POSTALADDRESS:// 19 证件地址
			Subject_PA = cCertAttri;
			break;
		case DaCertCode.CERT_SUBJECT_POSTALCODE:// 20 证件
			Subject_PC = cCertAttri;
			break;
		case DaCertCode.CERT_SUBJECT_TELEPHONE:// 21 电话
			Subject_Tel = cCertAttri;
			break;
		// 证书时间
		case DaCertCode.CERT_VALIDFROM:
			// 证书开始时间
			SimpleDateFormat sbf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
			CertBegin = sbf.parse(cCertAttri);
			break;
		case DaCertCode.CERT_VALIDTO:
			// 证书结束时间
			SimpleDateFormat sbf2 = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
			CertEnd = sbf2.parse(cCertAttri);
			break;
		// 证书SN
		case DaCertCode.CERT_SERIALNUMBER:
			// Radix 16: "00FF" parses to 255, and getCertAttribute later returns it as "ff", since
			// leading zeros and letter case are not kept.
			CertSN = new BigInteger(cCertAttri, 16);
			break;
		default:
			prop = new StringBuilder().append("iCertAttriType--->")
					.append(iCertAttriType).append("is nonsupport")
					.append("cCertAttri--->").append(cCertAttri).toString();
			throw new RuntimeException(prop);
		}// end switch

	}

	/**
	 * Returns the stored value for a DaCertCode constant as text, with unset name parts coming
	 * back as empty strings. Dates are formatted as yyyy-MM-dd HH:mm:ss and the serial number as
	 * lowercase hexadecimal. Both must therefore have been set through setCertAttribute or
	 * certDecode before they are asked for.
	 */
	public String getCertAttribute(int iCertAttriType) throws Exception {
		String prop = "";
		String tmpStr = "";
		// Codes outside 1 to 10000 are refused with a checked Exception before the switch; codes
		// inside that range that match no case fail in the default branch instead.
		if ((iCertAttriType <= 0) || (iCertAttriType > 10000)) {
			prop = new StringBuilder().append("iCertAttriType--->")
					.append(iCertAttriType).append(" 属性值非法").toString();
			throw new Exception(prop);
		}

		switch (iCertAttriType) { // 10x是 与该证书有关的颁发机构信息
		case DaCertCode.CERT_ISSUER_COUNTRYNAME: // 2国家
			tmpStr = Issue_C;
			break;
		case DaCertCode.CERT_ISSUER_STATEORPROVINCENAME:// 3 省市
			tmpStr = Issue_S;
			break;
		case DaCertCode.CERT_ISSUER_LOCALITYNAME:// 4 城市
			tmpStr = Issue_L;
			break;
		case DaCertCode.CERT_ISSUER_ORGANIZATIONNAME:// 5机构
			tmpStr = Issue_O;
			break;
		case DaCertCode.CERT_ISSUER_ORGANIZATIONALUNITNAME:// 6部门
			tmpStr = Issue_OU;
			break;
		case DaCertCode.CERT_ISSUER_COMMONNAME:// 7 姓名。for用户证书是真实姓名，根证书，中级证书、不是真实姓名
			tmpStr = Issue_CN;
			break;
		case DaCertCode.CERT_ISSUER_EMAIL:// 8 邮箱
			tmpStr = Issue_E;
			break;
		case DaCertCode.CERT_ISSUER_POSTALADDRESS:// 9 证件地址
			tmpStr = Issue_PA;
			break;
		case DaCertCode.CERT_ISSUER_POSTALCODE:// 10 证件
			tmpStr = Issue_PC;
			break;
		case DaCertCode.CERT_ISSUER_TELEPHONE:// 11 电话
			tmpStr = Issue_Tel;
			break;
		// 12X是 该证书绑定的真实信息
		case DaCertCode.CERT_SUBJECT_COUNTRYNAME:// 12国家
			tmpStr = Subject_C;
			break;
		case DaCertCode.CERT_SUBJECT_STATEORPROVINCENAME:// 13 省市
			tmpStr = Subject_S;
			break;
		case DaCertCode.CERT_SUBJECT_LOCALITYNAME:// 14 城市
			tmpStr = Subject_L;
			break;
		case DaCertCode.CERT_SUBJECT_ORGANIZATIONNAME:// 15机构
			tmpStr = Subject_O;
			break;
		case DaCertCode.CERT_SUBJECT_ORGANIZATIONALUNITNAME:// 16部门
			tmpStr = Subject_OU;
			break;
		case DaCertCode.CERT_SUBJECT_COMMONNAME:// 17 姓名。用户证书是真实姓名，根证书，中级证书、不是真实姓名
			tmpStr = Subject_CN;
			break;
		case DaCertCode.CERT_SUBJECT_EMAIL:// 18 邮箱
			tmpStr = Subject_E;
			break;
		case DaCertCode.CERT_SUBJECT_POSTALADDRESS:// 19 证件地址
			tmpStr = Subject_PA;
			break;
		case DaCertCode.CERT_SUBJECT_POSTALCODE:// 20 证件
			tmpStr = Subject_PC;
			break;
		case DaCertCode.CERT_SUBJECT_TELEPHONE:// 21 电话
			tmpStr = Subject_Tel;
			break;
		// 证书时间
		case DaCertCode.CERT_VALIDFROM:
			// 证书开始时间
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			tmpStr = sdf.format(this.CertBegin);
			break;
		case DaCertCode.CERT_VALIDTO:
			// 证书结束时间
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			tmpStr = sdf2.format(this.CertEnd);
			break;
		// 证书SN
		case DaCertCode.CERT_SERIALNUMBER:
			tmpStr = CertSN.toString(16);
			break;
		default:
			prop = new StringBuilder().append("iCertAttriType--->")
					.append(iCertAttriType).append(" iCertAttriType is nonsurport")
					.toString();
			throw new Exception(prop);
		}// end switch
		return tmpStr;
	}

	/**
	 * 设置证书中包含的对象
	 * 
	 * @param iCertAttriType
	 * @param cCertAttri
	 */
	public void setCertAttiObject(int iCertAttriType, Object cCertAttri)
			throws Exception {
		// Stores a non-text attribute after checking its runtime type. The accepted values are a
		// PublicKey for the subject key, DER bytes for the issuer certificate, one of three exact
		// algorithm names, a DaComCertSignEngineIF engine, or any object as the engine parameter.
		// A null value or unknown code raises a checked Exception and nothing is stored.
		String msg = "";
		if (cCertAttri == null) {
			msg = new StringBuilder().append("iCertAttriType--->")
					.append(iCertAttriType).append(" cCertAttri is null")
					.toString();
			throw new Exception(msg);
		}

		switch (iCertAttriType) {
		// 待申请数字证书的公钥
		case DaCertCode.CERT_SUBJECT_PUBLICKEYINFO:
			if (cCertAttri instanceof PublicKey) {
				CertPubKey = (PublicKey) cCertAttri;
			} else {
				msg = new StringBuilder().append("iCertAttriType--->")
						.append(iCertAttriType)
						.append("cCertAttri not java.security.PublicKey")
						.toString();

				throw new Exception(msg);
			}
			break;

		case DaCertCode.CERT_ISSUER_CERTBUF:// 颁发者证书（DER），用于取颁发者DN
			if (cCertAttri instanceof byte[]) {
				byte[] bTmpArray = (byte[]) cCertAttri;
				// 48 is 0x30, the DER tag of a SEQUENCE, which is how an X.509 certificate begins;
				// only this first byte is checked here, and full parsing happens later in
				// certEncode.
				if (bTmpArray[0] != 48) {
					msg = new StringBuilder().append("iCertAttriType--->")
							.append(iCertAttriType)
							.append(" Cert is not der").toString();
					throw new Exception(msg);
				}
				// The bytes are copied, so later changes to the caller's array do not alter the
				// issuer name used by certEncode.
				bIssueCertBuf = new byte[bTmpArray.length];
				System.arraycopy(bTmpArray, 0, bIssueCertBuf, 0, bTmpArray.length);
			} else {
				msg = new StringBuilder().append("iCertAttriType--->")
						.append(iCertAttriType)
						.append(" cCertAttri is not instanceof byte[]")
						.toString();
				throw new Exception(msg);
			}
			break;

		case DaCertCode.CERT_SIGN_ALG:
			if (cCertAttri instanceof String) {
				// The match is exact and case-sensitive, so "sha256withrsa" is refused; the
				// accepted name is passed unchanged to setSignatureAlgorithm in certEncode.
				if (cCertAttri.equals("SHA1WITHRSA")
						|| cCertAttri.equals("SHA256WITHRSA")
						|| cCertAttri.equals("SM3WithSM2")) {
					CertSignAlg = (String) cCertAttri;
				} else {
					msg = new StringBuilder().append("iCertAttriType--->")
							.append(iCertAttriType)
							.append(" cCertAttri nonsurport: ")
							.append(cCertAttri).toString();
					throw new Exception(msg);
				}
			} else {
				msg = new StringBuilder().append("iCertAttriType--->")
						.append(iCertAttriType)
						.append(" cCertAttri is not instanceof String")
						.toString();
				throw new Exception(msg);
			}
			break;
		case DaCertCode.CERT_SIGN_ENGINE:
			if (cCertAttri instanceof DaComCertSignEngineIF) {
				mySignEng = (DaComCertSignEngineIF) cCertAttri;
			} else {
				msg = new StringBuilder().append("iCertAttriType--->")
						.append(iCertAttriType)
						.append(" cCertAttri is not instanceof DaComCertSignEngineIF")
						.toString();
				throw new Exception(msg);
			}
			break;
		case DaCertCode.CERT_SIGN_ENGINE_PARA:
			if (cCertAttri instanceof Object) {
				mySignEngPara = cCertAttri;
			} else {
				msg = new StringBuilder().append("iCertAttriType--->")
						.append(iCertAttriType)
						.append(" cCertAttri is not instanceof Object")
						.toString();
				throw new Exception(msg);
			}
			break;

		default:
			msg = new StringBuilder().append("iCertAttriType--->")
					.append(iCertAttriType).append(" nonsupport")
					.append(" cCertAttri--->").append(cCertAttri.toString())
					.toString();
			throw new Exception(msg);
		}
	}

	/**
	 * 获取证书中包含的对象
	 * 
	 * @param iCertAttriType
	 * @return
	 */
	public Object getCertAttiObject(int iCertAttriType) throws Exception {
		// Only the subject public key can be read back; it is null until set through
		// setCertAttiObject or certDecode, and any other code raises RuntimeException.
		String msg = "";
		Object tmpO = null;

		switch (iCertAttriType) {
		// 待申请数字证书的公钥
		case DaCertCode.CERT_SUBJECT_PUBLICKEYINFO:
			tmpO = CertPubKey;
			break;
		default:
			msg = new StringBuilder().append("iCertAttriType--->")
					.append(iCertAttriType).append(" iCertAttriType is nonsurport")
					.toString();
			throw new RuntimeException(msg);
		}

		return tmpO;
	}

	/**
	 * Checks that the name parts suffice, builds the issuer and subject names, then hands every
	 * collected value to the certificate generator and stores the signed result in cert. Serial
	 * number, dates, public key, algorithm and signing engine are not checked here, so they must
	 * all have been set before the call.
	 */
	public void certEncode() throws Exception {
		// 颁发者DN至少需要一项，或已设置颁发者证书
		String prop = "";

		int issue_ExitTag = 0;
		// issue_ord and issue_values are parallel vectors: the i-th object identifier names the
		// i-th value. Parts are added in the fixed order C, ST, L, O, OU, E, CN, and empty ones
		// are skipped, so an issuer with only C and CN set gives two entries in that order.
		// issue_ExitTag becomes 1 once any part is added.
		Vector issue_ord = new Vector();
		Vector issue_values = new Vector();

		if (this.Issue_C != null && !this.Issue_C.equals("")) {
			issue_ord.addElement(X509Principal.C);
			issue_values.addElement(Issue_C);
			issue_ExitTag = 1;
		}
		if (this.Issue_S != null && !this.Issue_S.equals("")) {
			issue_ord.addElement(X509Principal.ST);
			issue_values.addElement(Issue_S);
			issue_ExitTag = 1;
		}
		if (this.Issue_L != null && !this.Issue_L.equals("")) {
			issue_ord.addElement(X509Principal.L);
			issue_values.addElement(Issue_L);
			issue_ExitTag = 1;
		}

		if (this.Issue_O != null && !this.Issue_O.equals("")) {
			issue_ord.addElement(X509Principal.O);
			issue_values.addElement(Issue_O);
			issue_ExitTag = 1;
		}
		if (this.Issue_OU != null && !this.Issue_OU.equals("")) {
			issue_ord.addElement(X509Principal.OU);
			issue_values.addElement(Issue_OU);
			issue_ExitTag = 1;
		}

		if (this.Issue_E != null && !this.Issue_E.equals("")) {
			issue_ord.addElement(X509Principal.E);
			issue_values.addElement(Issue_E);
			issue_ExitTag = 1;
		}

		if (this.Issue_CN != null && !this.Issue_CN.equals("")) {
			issue_ord.addElement(X509Principal.CN);
			issue_values.addElement(Issue_CN);
			issue_ExitTag = 1;
		}
		// 对姓名没有特殊要求
		if (issue_ExitTag == 0 && bIssueCertBuf == null) {
			// An issuer certificate alone is enough, since its subject name replaces these parts;
			// the call is refused only when both are missing.
			prop = "Issue DN 信息全部为空";
			throw new Exception(prop);
		}

		// 主体DN至少需要一项
		int subject_ExitTag = 0;
		// Built the same way and in the same order as the issuer vectors, from the subject parts.
		Vector subject_ord = new Vector();
		Vector subject_values = new Vector();

		if (this.Subject_C != null && !this.Subject_C.equals("")) {
			subject_ord.addElement(X509Principal.C);
			subject_values.addElement(this.Subject_C);
			subject_ExitTag = 1;
		}
		if (this.Subject_S != null && !this.Subject_S.equals("")) {
			subject_ord.addElement(X509Principal.ST);
			subject_values.addElement(this.Subject_S);
			subject_ExitTag = 1;
		}
		if (this.Subject_L != null && !this.Subject_L.equals("")) {
			subject_ord.addElement(X509Principal.L);
			subject_values.addElement(this.Subject_L);
			subject_ExitTag = 1;
		}

		if (this.Subject_O != null && !this.Subject_O.equals("")) {
			subject_ord.addElement(X509Principal.O);
			subject_values.addElement(this.Subject_O);
			subject_ExitTag = 1;
		}

		if (this.Subject_OU != null && !this.Subject_OU.equals("")) {
			subject_ord.addElement(X509Principal.OU);
			subject_values.addElement(this.Subject_OU);
			subject_ExitTag = 1;
		}

		if (this.Subject_E != null && !this.Subject_E.equals("")) {
			subject_ord.addElement(X509Principal.E);
			subject_values.addElement(this.Subject_E);
			subject_ExitTag = 1;
		}
		if (this.Subject_CN != null && !this.Subject_CN.equals("")) {
			subject_ord.addElement(X509Principal.CN);
			subject_values.addElement(this.Subject_CN);
			subject_ExitTag = 1;
		}

		// 对姓名没有特殊要求
		if (subject_ExitTag == 0) {
			// The subject has no certificate fallback, so at least one subject part must be
			// non-empty.
			prop = "Subject DN 信息全部为空";
			throw new RuntimeException(prop);
		}

		// V3证书生成器
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();

		// 证书SN
		certGen.setSerialNumber(CertSN);
		// 签发者证书
		if (bIssueCertBuf != null && bIssueCertBuf.length > 50) {
			// An issuer certificate longer than 50 bytes takes priority. It is parsed, and its
			// subject name becomes the new certificate's issuer name, so issuer parts set through
			// setCertAttribute are ignored. A shorter or absent buffer falls back to the issuer
			// vectors.
			ByteArrayInputStream bIn = new ByteArrayInputStream(bIssueCertBuf);
			ASN1InputStream dIn = new ASN1InputStream(bIn);
			// The cast expects the top-level DER object to be a SEQUENCE, matching the first-byte
			// check done when the buffer was stored.
			ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
			X509CertificateStructure issueCert = new X509CertificateStructure(seq);
			TBSCertificateStructure tbsCert = issueCert.getTBSCertificate();
			X509Principal x509Principal = new X509Principal(
					X509Name.getInstance(tbsCert.getSubject()));
			certGen.setIssuerDN(x509Principal);
		} else {

			certGen.setIssuerDN(new X509Principal(issue_ord, issue_values));
		}
		// 证书开始时间
		certGen.setNotBefore(CertBegin);

		// 证书结束时间
		certGen.setNotAfter(CertEnd);

		// 证书主体
		certGen.setSubjectDN(new X509Principal(subject_ord, subject_values));
		// 证书主体公钥
		certGen.setPublicKey(CertPubKey);
		// 证书签名算法

		certGen.setSignatureAlgorithm(CertSignAlg);
		// Signing is delegated to the stored engine with its parameter; if generation throws, cert
		// keeps whatever it held before.
		cert = certGen.generate_datech(this.mySignEng, mySignEngPara);
	}

	/**
	 * Returns the DER encoding of the certificate from the last successful certEncode, and fails
	 * with RuntimeException if none has been produced yet.
	 */
	public byte[] certGetEncoded() throws Exception {
		if (this.cert == null) {
			throw new RuntimeException("证书没有编码错误：Certificate Request must be signed");
		}
		return cert.getEncoded();
	}

	/**
	 * Splits a distinguished name string on commas and returns the first piece containing
	 * str_split, with every occurrence of str_split removed. For "C=US,O=Org" and "O=", the pieces
	 * are "C=US" and "O=Org", and the result is "Org". An empty name or no matching piece gives an
	 * empty string.
	 */
	private static String parseDN(String subjectName, String str_split) {
		String[] subject = subjectName.split(",");
		int size = subject.length;

		if (!"".equals(subjectName)) {
			for (int i = 0; i < size; i++) {
				if (subject[i].indexOf(str_split) >= 0) {
					return subject[i].replaceAll(str_split, "");
				}
			}
			return "";
		} else {
			return "";
		}
	}

	/**
	 * 公钥 DER 编码， 转化为 SunJce Class适用的公钥对象
	 * 
	 * @param bDerPubKey
	 * @return
	 */
	public static PublicKey DerPubKeyByte2SunJcePubKey(byte[] bDerPubKey)
			throws Exception {
		// Validates the buffer before parsing: it must have more than one byte and start with
		// 0x30, the DER SEQUENCE tag. The bytes are then parsed as a SubjectPublicKeyInfo and
		// converted by BcAsn1PubKey2SunJcePubKey. Any failure is printed and rethrown as
		// RuntimeException carrying the original message.
		String prop = "";
		if (bDerPubKey == null || bDerPubKey.length <= 1) {
			prop = "bDerPubKey is null";
			throw new RuntimeException(prop);
		}

		if (bDerPubKey[0] != 48) {
			prop = "bDerPubKey 不是DER数据";
			throw new RuntimeException(prop);
		}

		PublicKey tmpSunPub = null;

		try {
			SubjectPublicKeyInfo info = SubjectPublicKeyInfo
					.getInstance(ASN1Primitive.fromByteArray(bDerPubKey));
			tmpSunPub = BcAsn1PubKey2SunJcePubKey(info);

		} catch (Exception e) {
			prop = e.getMessage();
			e.printStackTrace();
			throw new RuntimeException(prop);
		}

		// May be null when the key algorithm is neither RSA nor EC, since the converter returns
		// null for those.
		return tmpSunPub;
	}

	/**
	 * Chooses the conversion by the algorithm identifier. Both RSA identifiers go through the
	 * Bouncy Castle RSA KeyFactorySpi, the EC public key identifier becomes an SM2 key, and any
	 * other algorithm yields null.
	 */
	public static PublicKey BcAsn1PubKey2SunJcePubKey(
			SubjectPublicKeyInfo subjectPub) throws Exception {

		PublicKey tmpSunPub = null;
		AlgorithmIdentifier algId = subjectPub.getAlgorithm();
		if (algId.getAlgorithm().equals(PKCSObjectIdentifiers.rsaEncryption)
				|| algId.getAlgorithm().equals(
						X509ObjectIdentifiers.id_ea_rsa)) {

			KeyFactorySpi myKeyFac = new KeyFactorySpi();
			tmpSunPub = myKeyFac.generatePublic(subjectPub);

		} else {
			// EC公钥（id-ecPublicKey），按未压缩点 04||X||Y 解析为SM2公钥
			if (algId.getAlgorithm().getId().equals("1.2.840.10045.2.1")) {
				byte[] myPub = subjectPub.getPublicKeyData().getBytes();
				if (myPub == null) {
					throw new RuntimeException("ECC公钥无数据");
				}

				// 65 bytes are one leading format byte plus a 32-byte X and a 32-byte Y
				// coordinate; other lengths, such as compressed points, are refused.
				if (myPub.length != 65) {
					throw new RuntimeException("ECC公钥数据长度不是65，解析ECC公钥不支持");
				}

				byte[] qx = new byte[32];
				byte[] qy = new byte[32];
				// Offset 1 skips the format byte, so X is bytes 1 to 32 and Y is bytes 33 to 64 of
				// the point.
				System.arraycopy(myPub, 1, qx, 0, 32);
				System.arraycopy(myPub, 33, qy, 0, 32);
				tmpSunPub = DaKeyConverter.getSM2PublicKey(qx, qy);
			}
		}

		return tmpSunPub;
	}

	/**
	 * Parses a DER certificate and overwrites the issuer and subject name parts, serial number,
	 * dates and public key with its contents; the postal address, postal code and telephone fields
	 * are not touched.
	 */
	public void certDecode(byte[] bDerCertBuf) throws Exception {

		// Every exception is printed and rethrown as a RuntimeException. If decoding stops
		// partway, fields assigned before the failing step hold the new values and the rest keep
		// their earlier ones.
		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(bDerCertBuf);
			ASN1InputStream dIn = new ASN1InputStream(bIn);
			ASN1Sequence seq = (ASN1Sequence) dIn.readObject();
			// This local shadows the cert field, so decoding never changes what certGetEncoded
			// returns.
			X509CertificateStructure cert = new X509CertificateStructure(seq);

			// ------1.颁发者名-------------------------------
			this.Issue_DN = cert.getIssuer().toString();

			// Each part is extracted from the issuer name's string form by parseDN; a part absent
			// from the name becomes an empty string, replacing any earlier value.
			this.Issue_C = DaCertificate.parseDN(this.Issue_DN, "C=");
			this.Issue_S = DaCertificate.parseDN(this.Issue_DN, "ST=");
			this.Issue_L = DaCertificate.parseDN(this.Issue_DN, "L=");
			this.Issue_O = DaCertificate.parseDN(this.Issue_DN, "O=");
			this.Issue_OU = DaCertificate.parseDN(this.Issue_DN, "OU=");
			this.Issue_CN = DaCertificate.parseDN(this.Issue_DN, "CN=");
			this.Issue_E = DaCertificate.parseDN(this.Issue_DN, "E=");

			// ------2.证书主体名-------------------------------
			this.Subject_DN = cert.getSubject().toString();

			// Subject parts are extracted the same way from the subject name's string form.
			this.Subject_C = DaCertificate.parseDN(this.Subject_DN, "C=");
			this.Subject_S = DaCertificate.parseDN(this.Subject_DN, "ST=");
			this.Subject_L = DaCertificate.parseDN(this.Subject_DN, "L=");
			this.Subject_O = DaCertificate.parseDN(this.Subject_DN, "O=");
			this.Subject_OU = DaCertificate.parseDN(this.Subject_DN, "OU=");
			this.Subject_CN = DaCertificate.parseDN(this.Subject_DN, "CN=");
			this.Subject_E = DaCertificate.parseDN(this.Subject_DN, "E=");
			// ---------3.证书序列号 、起止时间-----------
			this.CertSN = cert.getSerialNumber().getValue();
			this.CertBegin = cert.getStartDate().getDate();
			this.CertEnd = cert.getEndDate().getDate();

			// -------4. 主体公钥-------------------------------
			SubjectPublicKeyInfo cerPubKeyInfo = cert.getSubjectPublicKeyInfo();
			// For an algorithm that is neither RSA nor EC this stores null.
			this.CertPubKey = DaCertificate.BcAsn1PubKey2SunJcePubKey(cerPubKeyInfo);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("certDecode 失败" + e.getMessage());
		}

	}

}
