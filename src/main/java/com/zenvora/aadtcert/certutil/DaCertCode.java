/*
 * Holds integer codes that choose which certificate, signing request, CRL or PKCS12 attribute a
 * getter or setter reads or writes, plus signature algorithm name strings. Each family has its own
 * numeric block with FIRST or LAST markers: certificate fields run from 100 to 190, requests and
 * PKCS12 from 200 to 250, and CRLs from 300 to 350. DaCRL switches on the CRL_ codes, and Java
 * rejects duplicate case labels, so codes handled in one switch must keep distinct values.
 */
package com.zenvora.aadtcert.certutil;

public class DaCertCode 
{
	/**
	 * The two RSA names are all upper case while the SM2 name is mixed case, and comparisons with
	 * equals are case-sensitive.
	 */
	public static final String CERT_SHA1withRSA="SHA1WITHRSA";
	public static final String CERT_SHA256WithRSA="SHA256WITHRSA";
	public static final String CERT_SM3WithSM2="SM3WithSM2";
	//证书属性
	public DaCertCode()
	{
		
	}
	/**
	 * Issuer name fields 100–111 match the subject fields 120–131 one for one, offset by 20, e.g.
	 * issuer CN 107 and subject CN 127.
	 */
	public static final int CERT_ISSUER_DERDN=100;			///	证书2进制DN
	public static final int CERT_ISSUER_DN=101;			///	发行DN
	public static final int CERT_ISSUER_COUNTRYNAME=102;				//	CountryName=C
	public static final int CERT_ISSUER_STATEORPROVINCENAME=103;		//	stateOrProvinceName=S
	public static final int CERT_ISSUER_LOCALITYNAME=104;			//	localityName=L
	public static final int CERT_ISSUER_ORGANIZATIONNAME=105;		//	OrganizationName=O
	public static final int CERT_ISSUER_ORGANIZATIONALUNITNAME=106;	//OrganizationalUnitName=OU
	public static final int CERT_ISSUER_COMMONNAME=107;				//CN
	public static final int CERT_ISSUER_EMAIL=108;					//EMAIL
	public static final int CERT_ISSUER_POSTALADDRESS=109;			//PostalAddress
	public static final int CERT_ISSUER_POSTALCODE	=110;			//Postal Code
	public static final int CERT_ISSUER_TELEPHONE=111;
	public static final int CERT_SUBJECT_DERDN=120;			//主题2进制DN
	public static final int CERT_SUBJECT_DN=121;			//主题DN
	public static final int CERT_SUBJECT_COUNTRYNAME=122;				//	CountryName=C
	public static final int CERT_SUBJECT_STATEORPROVINCENAME=123;		//	stateOrProvinceName=S
	public static final int CERT_SUBJECT_LOCALITYNAME=124;			//	localityName=L
	public static final int CERT_SUBJECT_ORGANIZATIONNAME=125;		//	OrganizationName=O
	public static final int CERT_SUBJECT_ORGANIZATIONALUNITNAME=126;	//OrganizationalUnitName=OU
	public static final int CERT_SUBJECT_COMMONNAME=127;				//CN
	public static final int CERT_SUBJECT_EMAIL=128;					//EMAIL
	public static final int CERT_SUBJECT_POSTALADDRESS=129;			//PostalAddress
	public static final int CERT_SUBJECT_POSTALCODE	=130;			//Postal Code
	public static final int CERT_SUBJECT_TELEPHONE=131;
	/**
	 * The validity dates and the serial number sit just after the subject block, at 135–137.
	 */
	public static final int CERT_VALIDFROM=135;				//	开始有效期
	public static final int CERT_VALIDTO=136;				//	结束有效期
	public static final int CERT_SERIALNUMBER=137;			//	序列号
	public static final int CERT_SUBJECT_PUBLICKEYINFO=140;				//	公钥信息
	public static final int CERT_ISSUER_CERTBUF=143;			//	发行证书的证书链编码的内容
	public static final int CERT_SIGN_ALG	=151;			//	签名算法
	public static final int CERT_SIGN_ENGINE=152;			//	签名引擎(密码设备或是BC)
	public static final int CERT_SIGN_ENGINE_PARA=153;			//	签名引擎参数
	public static final int CERT_LAST=190;
		//证书签名请求
	public static final int CSR_FIRST=200;			//	首序号
	public static final int CSR_TBS_CSR=201;			// 1	TBS CertificationRequestInfo
	public static final int CSR_OUTER_SIGNATUREALGORITHM=202;    //	2	证书请求签名算法 OID
	public static final int CSR_SELF_SIGNATURE=203;    			//	3		对CertificationRequestInfo的签名 BIT STRING
	public static final int CSR_SUBJECT_DN=204;			//		证书请求中的Subject
	public static final int CSR_SUBJECT_COUNTRYNAME=205;				//	CountryName=C
	public static final int CSR_SUBJECT_STATEORPROVINCENAME=206;		//	stateOrProvinceName=S
	public static final int CSR_SUBJECT_LOCALITYNAME=207;			//	localityName=L
	public static final int CSR_SUBJECT_ORGANIZATIONNAME=208;		//	OrganizationName=O
	public static final int CSR_SUBJECT_ORGANIZATIONALUNITNAME=209;	//OrganizationalUnitName=OU
	public static final int CSR_SUBJECT_COMMONNAME=210;				//CN
	public static final int CSR_SUBJECT_EMAIL=211;					//EMAIL
	public static final int CSR_SUBJECT_POSTALADDRESS=212;			//PostalAddress
	public static final int CSR_SUBJECT_POSTALCODE	=213;			//Postal Code
	public static final int CSR_SUBJECT_TELEPHONE=214;
	public static final int CSR_SUBJECT_PUBLICKEYINFO=230;			//	证书请求中的公钥
	/**
	 * These three reuse values 151–153 of the CERT_SIGN_ constants, so a single switch cannot list
	 * both families as separate cases.
	 */
	public static final int CSR_SIGN_ALG	=151;			//	签名算法
	public static final int CSR_SIGN_ENGINE=152;			//	签名引擎
	public static final int CSR_SIGN_ENGINE_PARA=153;			//	签名引擎参数
	public static final int CSR_LAST=250;			//		尾序号
	//CRL属性
	public static final int CRL_FIRST=300;	//	首序号
	public static final int CRL_TBS_CERTLIST=301;		//1	TBS CertificateList
	public static final int CRL_OUTER_SIGNATUREALGORITHM=302;		//2	证书签名算法 OID
	public static final int CRL_CA_SIGNATURE=303;				//3	CA证书对证书的签名
	/**
	 * In DaCRL, SetCRLAttiObject takes 304–306 as object attributes, SetCRLAttribute takes 311–313
	 * and 321 as text, and GetCRLAttribute reads 311, 312 and 322–325.
	 */
	public static final int CRL_PROVIDER_INFO=305;	//4	在生成CRL时需要的Provider 选择（BC或加密机）-使用HashMap对象存储
	public static final int CRL_CACERT_BUFFER =306;			//5	颁发CRL 机构的证书内容的字节数组 
	public static final int CRL_CA_PRIVKEY_INFO =304;	//6 证书的私钥
	public static final int CRL_THISUPDATE=311;				//7	开始有效期
	public static final int CRL_NEXTUPDATE=312;				//	结束有效期
	public static final int CRL_SERIALNUMBER=313;			//	序列号 ....
	/**
	 * The value set under this code is one semicolon-separated record per revoked certificate,
	 * holding its hex serial, revocation time and reason.
	 */
	public static final int CRL_CERT_REVOCATION_ALLINFO=321;//8  设置此证书的是否吊销的信息
	public static final int CRL_CERT_REVOCATION_SN =322;	//9	返回 证书的序列号的16进制的字符串
	public static final int CRL_CERT_REVOCATION_DATE =323;	//10 返回证书的吊销时间
	public static final int CRL_CERT_REVOCATION_REASON =324;//11 返回证书吊销的原因
	public static final int CRL_CERT_REVOCATION_HaveNEXT =325;//12 是否还有下一个吊销条目
	//CRL拓展属性
	public static final int CRLEX_AUTHORITYKEYID_CRITICAL=310;
	public static final int CRLEX_AUTHORITY_KEYIDENTIFIER=311;	//	CRL颁发机构的密钥标识
	public static final int CRLEX_AUTHORITY_CERTSERIALNUMBER=312;	//	用于颁发CRL的颁发者证书的序列号
	
	public static final int CRL_LAST=350;			//	尾序号
	
	//PKCS12
	public static final int PKCS12_FIRST=200;	//	首序号
	public static final int PKCS12_PRIKEY = 201;	//1	私钥
	public static final int PKCS12_PASSWORD = 202;	//2	密码短语
	public static final int PKCS12_CERTLIST = 203;	//3	证书链	
	public static final int PKCS12_PASSWD_PBEMAC_ENGINE 	=204;		//保护包数据密钥的和Mac的生成算法对象	
	public static final int PKCS12_DATA_CRYPT_ENGINE =205;		//	数据加密的算法
	
	
	
	public static final int PKCS12_LAST=250;
	 
}
