/*
 * Builds and reads PKCS#12 containers that hold one private key with its certificate chain. To
 * encode, callers set the key, password, DER certificate list and the PBE/MAC and data-encryption
 * engines through setPfxObject, then call pfxEncode. pfxEncode parses the list into Certificate
 * objects, stores them under the alias "key" in a JDKPKCS12KeyStore4Cert and keeps the resulting
 * bytes for getPfxEncoded. pfxDecode takes the bytes, password and both engines as arguments,
 * loads them into a fresh store, and overwrites privateKey and certList from its key entry for
 * getPfxObject to return.
 */
package com.zenvora.aadtcert.certutil;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import com.zenvora.jce.provider.JDKPKCS12KeyStore4Cert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class DaPkcs12 {    
    private PrivateKey privateKey;
    private String  passWd;
    /**
     * Each element is one DER-encoded certificate; pfxEncode keeps the list order in the chain,
     * and pfxDecode rebuilds the list from the stored chain.
     */
    private List<byte[]> certList = null; 
    private Certificate[] chain = null;
    /**
     * Holds the output of the last successful pfxEncode. pfxDecode never writes it, because its
     * parameter of the same name shadows the field.
     */
    private byte[] pfxBuf = null;
    private  CalculatePbeMacEngine myCalculatePbeMacEngine = null;
    private  CryptDataEngine myCryptDataEngine = null;
    /**
     * Assigned by pfxEncode; pfxDecode uses a local store of the same name and leaves this field
     * untouched.
     */
    private  JDKPKCS12KeyStore4Cert store = null;
    
    /**
     * @describe PFX设置接口。
     * @param iAttriType：	PFX项属性常量,取值为PFX_AttriType开头的常量。
     * @param oAttri：	PFX项属性大对象。
     * @throws Exception
     */
    public   void setPfxObject(int iAttriType, Object oAttri) throws Exception  {
        	String msg = "";
        	// Null is rejected for every attribute type before the switch runs.
        	if(oAttri == null){
        	    msg = "iAttriType--->"+iAttriType+" 属性值为null";
                    throw new RuntimeException(msg);
        	}
		switch (iAttriType){
        		case DaCertCode.PKCS12_PRIKEY:
        			if(oAttri instanceof PrivateKey){
        				privateKey = (PrivateKey)oAttri;
        			}else{		
        				msg = "iCertAttriType--->"+iAttriType+" oAttri is not java.security.PrivateKey";
        				throw new RuntimeException(msg);
        			}
        		break;
        		
        		case DaCertCode.PKCS12_PASSWORD:
        			if(oAttri instanceof String){
                                    passWd = (String)oAttri;
        			}else{
        				msg = "iCertAttriType--->"+iAttriType+" cCertAttri is not instanceof String";
        				throw new Exception(msg);
        			}
        		break;
                    case DaCertCode.PKCS12_CERTLIST:
                        // Only the List type is checked, not its elements, so a non-byte[] element
                        // fails with ClassCastException when pfxEncode reads it.
                        if(oAttri instanceof List){
                            certList = (List<byte[]>)oAttri;
                        } else{
                            msg = "iCertAttriType--->"+iAttriType+" cCertAttri is not instanceof List<byte[]>";
                            throw new Exception(msg);
                        }
        		break;    
                    case DaCertCode.PKCS12_PASSWD_PBEMAC_ENGINE:
                        if (oAttri instanceof CalculatePbeMacEngine) {
				myCalculatePbeMacEngine = (CalculatePbeMacEngine)oAttri;
			} else {
				msg = "iCertAttriType--->"+iAttriType+" cCertAttri is not instanceof CalculatePbeMacEngine";
				throw new Exception(msg);
			}
    		break; 
                    case DaCertCode.PKCS12_DATA_CRYPT_ENGINE:
                        if (oAttri instanceof CryptDataEngine) {
				myCryptDataEngine = (CryptDataEngine)oAttri;
			} else {
				msg = "iCertAttriType--->"+iAttriType+" cCertAttri is not instanceof CryptDataEngine";
				throw new Exception(msg);
			}
    		break;     
        		default:
        			msg = "iCertAttriType--->"+iAttriType+" 属性输入非法\n"
        			+"cCertAttri--->"+oAttri.toString();
        			throw new RuntimeException(msg);
                    }                            
        }
    
    
    /**
     * @describe  PFX大对象获取接口。
     * @param iAttriType：	PFX项属性常量，取值为PFX_AttriType_开头的常量。
     * @return  PFX项属性对应大对象。
     * @throws Exception
     */
    public Object getPfxObject(int iAttriType) throws Exception{
    	String msg = "";
    	Object tmpO = null;
    	// Only the key and the certificate list can be read back; the password and engine
    	// constants fall to the default and throw.
    	switch (iAttriType){
			case DaCertCode.PKCS12_PRIKEY:
				tmpO = privateKey;
				break;
			case DaCertCode.PKCS12_CERTLIST:
				tmpO = certList;
				break;
			default:
                            msg = "iAttriType--->"+iAttriType+" iAttriType is nonsupport";
                            throw new RuntimeException(msg);
		}
    	return tmpO;
    }
	
    
    
    /**
     * @describe	PFX编码FUNC.
     * @dostring	程序逻辑：1.将pfx请求描述的信息转换为标准pfx的DER编码；
     * @throws Exception
     */
    public   void pfxEncode() throws Exception {     
          Provider provider = null;
          ASN1ObjectIdentifier keyAlgorithm = null;
          ASN1ObjectIdentifier certAlgorithm = null;
          
          byte tmpCertBuf[] = null;
          
          int certArraySize = 0;
          Certificate[] certArray = null; 
          char[] charPassWd = null;
        
          // 参数检查 
          if (passWd == null) {
              throw new Exception("passwd is null.");
          }   
          charPassWd = passWd.toCharArray();
                  
          // List-->Certificate[]
          certArraySize = certList.size();
          // With an empty list, certArray stays null, and that null chain is what
          // engineSetKeyEntry receives.
          if (certArraySize > 0) {
              certArray = new Certificate[certArraySize]; 
          }  
          
          for (int i = 0; i < certArraySize; i++) {
              tmpCertBuf = certList.get(i);
              ByteArrayInputStream cIn = new ByteArrayInputStream(tmpCertBuf);
              // A new CertificateFactory is created for each entry, so a malformed entry throws
              // before any store exists and pfxBuf keeps its old value.
              CertificateFactory certFact = new CertificateFactory();
              certArray[i] = certFact.engineGenerateCertificate(cIn);
          }
          
          // PFX编码过程 
          try {
              // The provider and both algorithm OIDs are null here.
              store = new JDKPKCS12KeyStore4Cert(provider, keyAlgorithm, certAlgorithm);
              store.setPbeMacEngineCallBack(myCalculatePbeMacEngine);
              store.setCryptDataEngineCallBack(myCryptDataEngine);
              // The store starts empty via engineLoad(null, null) before the single key entry is
              // added.
              store.engineLoad(null, null);
              // The key goes under the fixed alias "key" with a null entry password; charPassWd is
              // used only when writing in engineStore.
              store.engineSetKeyEntry("key", privateKey, null, certArray);
              ByteArrayOutputStream bOut = new ByteArrayOutputStream();
              store.engineStore(bOut, charPassWd);
              // pfxBuf changes only on success, so a failed encode keeps the previous result.
              this.pfxBuf = bOut.toByteArray();
          }catch(Exception e1){
              // 编码异常
              throw e1;
          } 
    }
    
    
    /**
     * @describe	PFX返回编码结果接口。
     * @return  返回编码后的PFX编码结果。
     * @throws Exception
     */
    public   byte[] getPfxEncoded() throws Exception {
       // Throws until a pfxEncode call has completed; pfxDecode does not change this result.
       if (pfxBuf == null) {
               throw new Exception("pfx is not pfxEncode(). please call pfxEncode() first.");
       }
       return pfxBuf;

    }
    
    
        /** 
	 * @describe PFX解码函数。
	 * @param pfxBuf                PFX的DER编码。
         * @param password              pfx保护口令。 
         * @param calculatePbeMacEngine    pbe密钥构建及mac签名计算引擎。 
         * @param cryptDataEngine       pbe数据加解密算法引擎。 
	 * @throws Exception 处理失败后函数会抛出异常。
	 */
	public   void pfxDecode(byte[] pfxBuf,String password , CalculatePbeMacEngine calculatePbeMacEngine,CryptDataEngine cryptDataEngine) throws Exception {
        JDKPKCS12KeyStore4Cert store = null;
        Provider provider = null;
        ASN1ObjectIdentifier keyAlgorithm = null;
        ASN1ObjectIdentifier certAlgorithm = null;
        // All four arguments are required, and any null throws a checked Exception before a store
        // is built.
        if (pfxBuf == null) {
                throw new Exception("pfxBuf is null");
        }
        if (password == null) {
                throw new Exception("pw is null");
        }
        if (calculatePbeMacEngine == null) {
                throw new Exception("culatePbeMacEngine is null");
         }
        if(cryptDataEngine == null){
            throw new Exception("cryptDataEngine is null");
        }
        
        try {    
                store = new JDKPKCS12KeyStore4Cert(provider, keyAlgorithm,
                                        certAlgorithm);
                store.setPbeMacEngineCallBack(calculatePbeMacEngine);
                store.setCryptDataEngineCallBack(cryptDataEngine);
                // Uses the password and the two engines passed in; the engines held in this
                // object's fields are not used here.
                store.engineLoadForByte(pfxBuf, password.toCharArray());

        } catch (Exception e1) {
            	//	解码异常
                throw e1;
        }
		
        Enumeration en = store.engineAliases();
        String pName=null;
        // Every alias is visited and the last key entry wins; if there is no key entry, pName
        // stays null for the key and chain lookups below.
        while (en.hasMoreElements()) {
            String n = (String) en.nextElement();
            if (store.engineIsKeyEntry(n)) {
                pName = n;
            }
        }
        
        //	设置PrivateKey
        privateKey = (PrivateKey)store.engineGetKey(pName,password.toCharArray());
        
        //	设置证书链，构造list
        Certificate[] ch = store.engineGetCertificateChain(pName);
        // certList is replaced only when a non-empty chain is found, otherwise it keeps its
        // earlier value, while privateKey has already been overwritten.
        if (ch != null && ch.length > 0) {
        	certList =new ArrayList<byte[]>();
            for (int i = 0; i < ch.length; i++) {
                // Each certificate is stored as its DER encoding, the same form setPfxObject
                // expects for PKCS12_CERTLIST.
                certList.add(ch[i].getEncoded());
            }
        }
	}
 
    
}
