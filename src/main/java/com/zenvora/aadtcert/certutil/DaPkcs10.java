/*
 * Builds and parses PKCS#10 certificate requests. Callers set subject strings with
 * setCSRAttribute, and the signing algorithm, signing engine, engine parameter and public key with
 * setCSRAttiObject. They then call csrEncode, which builds an X509Name from the non-empty subject
 * fields and passes it with the key material to PKCS10CertificationRequest. csrDecode works the
 * other way: it replaces the held request and refills the subject fields and public key from the
 * given DER bytes. Both paths write the shared req1 field, so csrGetEncoded returns the encoding
 * of whichever request was assigned last.
 */
package com.zenvora.aadtcert.certutil;

import com.zenvora.aadtcert.certengineif.DaComCertSignEngineIF;
import org.bouncycastle.asn1.x509.X509Name;
import com.zenvora.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.X509Principal;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class DaPkcs10 {
    
    
    private byte[] Subject_DerDN = null;
    
    // CSR请求中主体项信息
    private String Subject_DN = "";
    private String Subject_C = "";			//B-9-1 国家
    private String Subject_S = "";			//B-9-2 省份
    private String Subject_L = "";			//B-9-3 地区 
    private String Subject_O = "";			//B-9-4 单位
    private String Subject_OU = "";			//B-9-5 单位部门
    private String Subject_CN = "";			//B-9-6 主体唯一标识
    private String Subject_E = "";			//B-9-7 电子邮件
    private String Subject_PA = "";			//B-9-8 公司名称  
    private String Subject_PC = "";			//B-9-9 验证码  
    private String Subject_Tel = "";		//B-9-10 联系电话
    
    private Date CertBegin  = null;    //证书有效期起始日期
    private Date CertEnd    = null;    //证书有效期终止日期
    private BigInteger CertSN       = null;    //证书序列号或印章唯一号
    /**
     * No method of this class assigns this field, so csrEncode always passes null for the private
     * key.
     */
    private PrivateKey CertPrivKey = null;
    private PublicKey  CertPubKey  = null;    //MUST
    private String CertSignAlg = "";			//MUST
    private DaComCertSignEngineIF mySignEng = null;			//MUST

    /**
     * Set through CSR_SIGN_ENGINE_PARA and passed unchanged to the request constructor next to the
     * engine; any non-null object is accepted.
     */
    private Object mySignEngPara = null;

     
    private HashMap<String,String> CertAtri_Provider = null;  //证书中provider归属属性值,可为null
    private String ProviderName   = "";    //optional 证书的PKcert_provider_name 
    private String SignHardType   = "";    //optional 签名硬件类型 
    private String SignKeyType    = "";    //optional 签名密钥类型
    private String SignKeyLen     = "";    //optional 签名密钥长度
    private String SignKeyNum     = "";    //optional 模块唯一号
    
	/**
	 * Assigned by csrEncode or csrDecode; csrGetEncoded throws while it is still null.
	 */
	private PKCS10CertificationRequest req1 = null;

    /**
     * 构造函数。
     */
    public DaPkcs10( ) {	 
        Subject_DerDN = null;
        
        // CSR请求中主体项信息
        Subject_DN = "";
        Subject_C = "";			//B-9-1 国家
        Subject_S = "";			//B-9-2 省份
        Subject_L = "";			//B-9-3 地区 
        Subject_O = "";			//B-9-4 单位
        Subject_OU = "";		//B-9-5 单位部门
        Subject_CN = "";		//B-9-6 主体唯一标识
        Subject_E = "";		    //B-9-7 电子邮件
        Subject_PA = "";		//B-9-8 公司名称  
        Subject_PC = "";		//B-9-9 验证码  
        Subject_Tel = "";		//B-9-10 联系电话
        
        CertBegin  = null;    //证书有效期起始日期
        CertEnd    = null;    //证书有效期终止日期
        CertSN       = null;    //证书序列号或印章唯一号
        CertPrivKey = null;
        CertPubKey  = null;    //MUST
        CertSignAlg = "";			//MUST
         
        CertAtri_Provider = null;  //证书中provider归属属性值,可为null
        ProviderName  = "";    //optional 证书的PKcert_provider_name 
        SignHardType  = "";    //optional 签名硬件类型 
        SignKeyType   = "";    //optional 签名密钥类型
        SignKeyLen    = "";    //optional 签名密钥长度
        SignKeyNum    = "";    //optional 模块唯一号
        
        req1 = null;
    }
    

    /**
     * @describe 设置CSR属性接口，设置CSR属性值。
     * @param iAttriType：CSR属性常量,取值为PKCS10.AttriType_开头的常量。
     * @param cAttri：   CSR属性值, 主体项属性都传入字符串。
     * @throws Exception
     */
    public void setCSRAttribute(int iAttriType,String cAttri) throws Exception {
            String msg = ""; 
            // Null or empty values are rejected, so a field that has been set cannot be cleared
            // back to empty through this method; csrEncode treats empty fields as absent.
            if (cAttri == null || cAttri.equals("")) {

                msg = "iAttriType--->" + cAttri + " cAttri is null or novalue";
                throw new RuntimeException(msg);
            }

            // Each supported constant maps to one subject field, and setting the same constant
            // again overwrites the earlier value.
            switch (iAttriType) {
                case DaCertCode.CSR_SUBJECT_COUNTRYNAME:	//B-9-1 国家
                    Subject_C = cAttri;
                    break;
                case DaCertCode.CSR_SUBJECT_STATEORPROVINCENAME:	//B-9-2 省份
                    Subject_S = cAttri;
                    break;
                case DaCertCode.CSR_SUBJECT_LOCALITYNAME:	//B-9-3 地区 
                    Subject_L = cAttri;
                    break;
                case DaCertCode.CSR_SUBJECT_ORGANIZATIONNAME:	//B-9-4 单位
                    Subject_O = cAttri;
                    break;
                case DaCertCode.CSR_SUBJECT_ORGANIZATIONALUNITNAME:	//B-9-5 单位部门
                    Subject_OU = cAttri;
                    break;
                case DaCertCode.CSR_SUBJECT_COMMONNAME:	//B-9-6 主体唯一标识
                    Subject_CN = cAttri;
                    break;
                case DaCertCode.CSR_SUBJECT_EMAIL:	//B-9-7 电子邮件
                    Subject_E = cAttri;
                    break;
                case DaCertCode.CSR_SUBJECT_POSTALADDRESS: 	//B-9-8 公司名称           
                    Subject_PA = cAttri;
                    break;
                case DaCertCode.CSR_SUBJECT_POSTALCODE: 		//B-9-9 验证码        
                    Subject_PC = cAttri;
                    break;
                case DaCertCode.CSR_SUBJECT_TELEPHONE: 		//B-9-10 联系电话       	
                    Subject_Tel = cAttri;
                    break;
                // An unknown constant throws an unchecked RuntimeException, although the method
                // declares Exception.
                default:
                    msg = "iCertAttriType--->" + iAttriType + " is nonsurport"
					+ "cCertAttri--->" + cAttri;
                    throw new RuntimeException(msg);
            }
        }
    

    /**
     * @describe 获取CSR属性接口 根据Pkcs10表述的属性常量值返回相应属性值。
     * @param iAttriType：    CSR属性常量, 请使用PKCS10.AttriType_开头的常量。
     * @return iAttriType常量对应的字符串。
     * @throws Exception
     */
    public String getCSRAttribute(int iAttriType) throws Exception {
		String prop = "";
		String tmpStr = "";
		// Returns "" for a field never set. After csrDecode the seven DN fields hold parsed
		// values, while postal address, postal code and telephone keep whatever was set before.
		switch (iAttriType) {
                    case  DaCertCode.CSR_SUBJECT_COUNTRYNAME:	//B-9-1 国家
                        tmpStr = Subject_C ;
                    	break;
                    case  DaCertCode.CSR_SUBJECT_STATEORPROVINCENAME:	//B-9-2 省份
            	        tmpStr = Subject_S;
            		break;
            	case  DaCertCode.CSR_SUBJECT_LOCALITYNAME:	//B-9-3 地区 
                        tmpStr = Subject_L;
                    	break;
                    case  DaCertCode.CSR_SUBJECT_ORGANIZATIONNAME:	//B-9-4 单位
            	        tmpStr = Subject_O ;
            		break;
            	case  DaCertCode.CSR_SUBJECT_ORGANIZATIONALUNITNAME:	//B-9-5 单位部门
                        tmpStr = Subject_OU;
                    	break;
                    case  DaCertCode.CSR_SUBJECT_COMMONNAME:	//B-9-6 主体唯一标识
                        tmpStr = Subject_CN;
                    	break;
                    case  DaCertCode.CSR_SUBJECT_EMAIL:	//B-9-7 电子邮件
            	        tmpStr = Subject_E;
            		break;
                    case  DaCertCode.CSR_SUBJECT_POSTALADDRESS:		//B-9-8 公司名称
                        tmpStr = Subject_PA ;
                        break;
                    case  DaCertCode.CSR_SUBJECT_POSTALCODE:		//B-9-9 验证码
                        tmpStr = Subject_PC ;
                        break;
                    case  DaCertCode.CSR_SUBJECT_TELEPHONE:	//B-9-10 联系电话
                        tmpStr = Subject_Tel ;
                        break;
                    default:
                        prop =  "iAttriType--->" + iAttriType + " is nonsupport";
                        throw new RuntimeException(prop);
                }
                
                return tmpStr;         
        }
    
    /**
     * @describe CSR属性大对象设置接口，设置CSR属性大对象。
     * @param iAttriType：    CSR属性常量, 请使用Pkcs10.AttriType_开头的常量。
     * @param oAttri：        CSR大对象属性。
     * @throws Exception
     */
    public void setCSRAttiObject(int iAttriType,Object oAttri) throws Exception {
        String msg = "";
        
        if (oAttri == null) {
            msg = "iAttriType--->" + iAttriType + " 属性值为null";
            throw new RuntimeException(msg);
        }
        
        switch (iAttriType) {    
		case DaCertCode.CSR_SIGN_ALG:				//	B-12-3		签名算法
                    if (oAttri instanceof String) {
                        // The comparison is exact and case-sensitive, so only "SHA1WITHRSA",
                        // "SHA256WITHRSA" and "SM3WithSM2" pass; "sha256WithRSA" is rejected with
                        // a checked Exception.
                        if (!(oAttri.equals("SHA1WITHRSA")) && !(oAttri.equals("SHA256WITHRSA"))
                            && !(oAttri.equals("SM3WithSM2"))) {
                                msg = "iCertAttriType--->" + iAttriType + " cCertAttri is not err. not sha1withrsa sha256withrsa sm3withsm2";
                                throw new Exception(msg);
                        }                                                                                
                        CertSignAlg = (String) oAttri;
                    } else {
                        msg = "iCertAttriType--->" + iAttriType
                                + " cCertAttri is not instanceof String";
                        throw new Exception(msg);
                    }
                    break;
		case DaCertCode.CSR_SIGN_ENGINE:				//	B-12-4		签名引擎
                    if (oAttri instanceof DaComCertSignEngineIF) {
                        mySignEng = (DaComCertSignEngineIF) oAttri;
                    } else {
                        msg = "iCertAttriType--->" + iAttriType
                                + " cCertAttri is not instanceof DaComCertSignEngineIF";
                        throw new Exception(msg);
                    }
                    break;
		case DaCertCode.CSR_SIGN_ENGINE_PARA:			//	B-12-5		签名引擎参数
                    if (oAttri instanceof Object) {
                        mySignEngPara = oAttri;
                    } else {
                        msg = "iCertAttriType--->" + iAttriType
                                + " cCertAttri is not instanceof Object";
                        throw new Exception(msg);
                    }
                    break;
		
                // A wrong type here throws RuntimeException, whereas the algorithm and engine
                // cases throw a checked Exception.
                case DaCertCode.CSR_SUBJECT_PUBLICKEYINFO:
                    if (oAttri instanceof PublicKey) {
                        CertPubKey = (PublicKey) oAttri;                        
                    } else {
                        msg = "iCertAttriType--->" + iAttriType
                                + " oAttri is not java.security.PublicKey";
                        throw new RuntimeException(msg);
                    }
                break;
	default:
                msg = "iCertAttriType--->" + iAttriType + " 属性输入非法\n"
				+ "cCertAttri--->" + oAttri.toString();
                throw new RuntimeException(msg);
        }
    }
    

    /**
     * @describe 获取CSR属性大对象,根据Pkcs10内属性常量返回相应的大对象属性值。
     * @param iAttriType：	CSR属性常量,请使用Pkcs10_AttriType_开头的常量。
     * @return 属性常量对应的大对象属性值。
     * @throws Exception
     */
    public Object getCSRAttiObject(int iAttriType) throws Exception{
                String prop = "";
		Object tmpO = null;
		switch (iAttriType) {

			// Only the public key can be read back as an object, and it is null until it is set or
			// decoded; the algorithm, engine and parameter constants fall to the default and
			// throw.
			case DaCertCode.CSR_SUBJECT_PUBLICKEYINFO:				//	B-12-1		用户证书公钥, 传入大对象PublicKey。
				tmpO = CertPubKey;				
				return tmpO;
			
			default:
				prop = "iAttriType--->" + iAttriType + " iAttriType is nonsupport";
				throw new RuntimeException(prop);
		}
    }
    
    
    /**
     * @describe PKCS10 编码FUNC
     * @dostring	程序逻辑：1.将csr请求描述的信息转换为标准PKCS10的DER编码；
     * 			注意：经过该FUNC，就可以调用csrGetEncoded()获得PKCS编码结果.
     * @throws Exception
     */
    public void csrEncode() throws Exception {
    	String msg = "";
    	
    	// Set to 1 once any subject component is added, so an empty DN is refused before a request
    	// is built.
    	int subject_ExitTag = 0;
    	
    	// attrs maps each OID to its value and order records the sequence of addition; X509Name
    	// takes the RDN order from the Vector because a Hashtable keeps none.
    	Hashtable attrs = new Hashtable();
    	Vector order = new Vector();
    	
    	X509Name subject = null;
    	
    	// Components are added in the fixed order C, ST, L, O, OU, E, CN, and empty ones are
    	// skipped; for example, with only O=dept and CN=user1 set, order becomes [O, CN].
    	if (Subject_C != null && !Subject_C.equals("")) {
            attrs.put(X509Principal.C, Subject_C);
            order.addElement(X509Principal.C);
            subject_ExitTag = 1;
    	}
    	if (Subject_S != null && !Subject_S.equals("")) {
            attrs.put(X509Principal.ST, Subject_S);
            order.addElement(X509Principal.ST);
            subject_ExitTag = 1;
    	}
    	if (Subject_L != null && !Subject_L.equals("")) {
            attrs.put(X509Principal.L, Subject_L);
            order.addElement(X509Principal.L);
            subject_ExitTag = 1;
    	}
    	if (Subject_O != null && !Subject_O.equals("")) {
            attrs.put(X509Principal.O, Subject_O);
            order.addElement(X509Principal.O);
            subject_ExitTag = 1;
    	}
    	if (Subject_OU != null && !Subject_OU.equals("")) {
            attrs.put(X509Principal.OU, Subject_OU);
            order.addElement(X509Principal.OU);
            subject_ExitTag = 1;
    	}
    	if (Subject_E != null && !Subject_E.equals("")) {
            attrs.put(X509Principal.E, Subject_E);
            order.addElement(X509Principal.E);
            subject_ExitTag = 1;
    	}
    	// Postal address, postal code and telephone are never placed in the subject, even when
    	// set.
    	if (Subject_CN != null && !Subject_CN.equals("")) {
            attrs.put(X509Principal.CN, Subject_CN);
            order.addElement(X509Principal.CN);
            subject_ExitTag = 1;
    	}
    	
    	// When all seven fields are empty, no request is built and req1 keeps its previous value.
    	if (subject_ExitTag == 0) {
            msg="Subject DN info is null";
            throw new RuntimeException(msg);
    	} else {
            subject = new X509Name(order, attrs);
    	}
	
        // The algorithm, public key, engine and engine parameter are passed exactly as set through
        // setCSRAttiObject, so an unset algorithm arrives as "" and an unset key or engine as
        // null.
        req1 = new PKCS10CertificationRequest(CertSignAlg, subject, CertPubKey, null, CertPrivKey, "", mySignEng, mySignEngPara);                
    }

    /**
     * @describe PKCS10 返回编码结果接口。
     * @return 返回编码后的PKCS编码结果。
     * @throws Exception
     */
    public byte[] csrGetEncoded() throws Exception {
        // Throws until csrEncode or csrDecode has assigned req1; after csrDecode, the bytes
        // returned are those of the decoded request.
        if (req1 == null) {
            throw new RuntimeException("CSR Request must be encoded");
        }
        return req1.getEncoded();
    }

   /**
	 * @describe 从证书中解析DN项信息，每个DN项的关键字都是唯一的，因此对证书中的静态字段进行赋值
	 * @param: subjectName DN项的描述语句；
	 *         str_split 要解析的 DN项关键字
	 * @return: 如果输入的DN项描述语句有错误，函数处理失败，返回""; 否则，函数返回该DN项对应的值。
	 */
    private static String parseDN(String subjectName, String str_split) {
        // Splits on commas with no trimming. A null subjectName throws NullPointerException here,
        // before the empty check is reached.
        String[] Subject = subjectName.split(",");
        int size = Subject.length;
        if (!"".equals(subjectName)) {
            for (int i = 0; i < size; i++) {
                // Takes the first component that contains str_split anywhere and removes every
                // occurrence of it; for "C=CN,O=dept" and "O=", the component "O=dept" becomes
                // "dept". replaceAll treats str_split as a regular expression, and the keys passed
                // in contain no special characters.
                if (Subject[i].indexOf(str_split) >= 0) {
                    return (Subject[i].replaceAll(str_split, ""));
                }
            }
            // A key that matches no component yields "", the same result as an empty subject.
            return "";
        } else {
            return "";
        }
    }
 /**
     * @describe PKCS10解码函数。
     * @param bDerCertBuf： PKCS10类型的DER编码。
     * @throws Exception
     */
     public void csrDecode(byte[] bDerCertBuf) throws Exception{
        String prop = "";

        try {
            // req1 is replaced before parsing, so if a later step throws, the held request is
            // already the new one.
            req1 = new PKCS10CertificationRequest(bDerCertBuf);
            // The subject is read back in its string form and split by parseDN, so any field
            // missing from the DN becomes "". Postal address, postal code and telephone are not
            // refreshed.
            Subject_DN = req1.getCertificationRequestInfo().getSubject().toString();
            
            // 证书请求中的DN项信息
            Subject_C = parseDN(Subject_DN, "C=");
            Subject_S = parseDN(Subject_DN, "ST=");
            Subject_L = parseDN(Subject_DN, "L=");
            Subject_O = parseDN(Subject_DN, "O=");
            Subject_OU = parseDN(Subject_DN, "OU=");
            Subject_CN = parseDN(Subject_DN, "CN=");
            Subject_E = parseDN(Subject_DN, "E=");
           
            // 证书请求中的公钥信息
            CertPubKey = req1.getPublicKey_ForDatech();
            
        } catch (Exception e) {
            // Any failure is printed and rethrown as a RuntimeException whose message carries only
            // the original message text, not the original exception.
            e.printStackTrace();
            prop = "\n1.解码PKCS10失败\n2.请检查你输入的Provider--->\n\n3.请查看异常信息:" + e.getMessage()+ "\n"; 
            throw new RuntimeException(prop);
        }
    }     
}
