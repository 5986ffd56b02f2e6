/*
 * Builds and reads X.509 version 2 certificate revocation lists through Bouncy Castle. To build
 * one, callers set the validity dates, the CRL number and one semicolon-separated record per
 * revoked certificate through SetCRLAttribute. They then supply the issuing CA certificate, the
 * signing key and the provider settings through SetCRLAttiObject, call CrlEncode, and fetch the
 * DER bytes with CrlGetCoded. To read one, CrlDecode parses DER bytes and places an iterator over
 * the revoked entries; GetCRLAttribute then returns the list dates and, after each "YES" from the
 * HaveNEXT query, the serial, date and reason of that entry. Failures reach callers as
 * RuntimeException messages carrying the attribute code.
 */
package com.zenvora.aadtcert.certutil;

import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DaCRL 
{
	   //证书的私钥
	   private PrivateKey CertPrivKey=null;
	   /**
	    * Provider settings map as passed in; SetCRLAttiObject copies the six String fields below
	    * out of it, and CrlEncode prints it in its error message.
	    */
	   private HashMap<String,String> CertAtri_Provider=null;
	   private String ProviderName="";
	   private String SignHardType="";
	   private String SignKeyType="";
	   private String SignKeyLen="";
	   private String CertSignAlg="";
	   private String SignKeyNum="";
		//CRL属性
	   private Date crlThisTime=null;
	   /**
	    * Both dates are parsed from "yyyy-MM-dd kk:mm:ss" text and passed unchanged to the
	    * generator as thisUpdate and nextUpdate.
	    */
	   private Date crlNextTime=null;
	    /**
	     * 证书吊销列表列表流水号
	     */
	   private BigInteger crlCertSN=null;
	   /**
	    * Private copy of the DER issuer certificate; CrlEncode takes the CRL issuer name from its
	    * subject.
	    */
	   private byte[] bCaCertArray=null;
	   /**
	    * Set by either CrlEncode or CrlDecode; GetCRLAttribute and CrlGetCoded read from it.
	    */
	   private X509CRL myX509Crl=null;

	   /**
	    * Only CrlDecode creates this, so entry queries made before decoding hit a
	    * NullPointerException, which is rethrown as a RuntimeException.
	    */
	   private Iterator myIterator=null;
	   /**
	    * The current entry changes only when the HaveNEXT query advances the iterator, so SN, DATE
	    * and REASON queries describe the entry that query last returned.
	    */
	   private X509CRLEntry myEntry=null;
	   /**
	    * Raw revocation records kept in the order added; nothing in this class removes them, so
	    * each CrlEncode on the same instance includes every record added so far.
	    */
	   List<String> RevkCrlArray=null;
	   public DaCRL()
	   {
	   		CertPrivKey=null;
		    CertAtri_Provider=null;
		    ProviderName="";
		    SignHardType="";
		    SignKeyType="";
		    SignKeyLen="";
		    CertSignAlg="";
		    SignKeyNum="";
		    RevkCrlArray=new ArrayList<String>();
	   }
	/**
	 * Null or empty text is rejected before the try block. Inside it, every failure, including
	 * this method's own RuntimeExceptions and any date or hex parse error, is caught and rethrown
	 * as a new RuntimeException carrying the code, the input and the cause's message.
	 */
	public void SetCRLAttribute(int iAttriType, String cAttri)throws Exception 
	{
		String prop="";
		if(cAttri==null || cAttri.equals(""))
		{
			prop="iAttriType--->"+cAttri+"is null";
			throw 	new RuntimeException(prop);
		}
		try
		{
		    switch (iAttriType) 
		    {
				case DaCertCode.CRL_THISUPDATE:				//	开始有效期
					{
						SimpleDateFormat sbf=new SimpleDateFormat ("yyyy-MM-dd kk:mm:ss");
						this.crlThisTime= sbf.parse(cAttri);
					}
				break;
				case DaCertCode.CRL_NEXTUPDATE:				//	结束有效期
					{
						SimpleDateFormat sbf=new SimpleDateFormat ("yyyy-MM-dd kk:mm:ss");
						this.crlNextTime=  sbf.parse(cAttri);
					}
				break;
				case DaCertCode.CRL_SERIALNUMBER:			//	序列号
					// Text is read as hex, e.g. "1a" gives 26; CrlEncode writes it as the CRL
					// number extension.
					this.crlCertSN=new BigInteger(cAttri,16);
				break;
				case DaCertCode.CRL_CERT_REVOCATION_ALLINFO://对证书吊销信息对象的设置 传进来的是拼接在一起的吊销证书信息 需要解析		
				// These fixed values only build a sample record, which is shown in the error
				// message as the expected format.
				String crlSN="486f5d5640754a75ecb190cc426ae984";
				String crlTime="2012-11-25 01:02:03";
				String crlReason="1";
				String cRecordInfo="crlRevokeSN="+crlSN+";"+
								   "crlRevokeSNTime="+crlTime+";"+
								   "crlRevokeReson="+crlReason+";";
				

				// A record passes if it splits into exactly three parts (a trailing ';' adds no
				// empty part) and its second part is 35 characters long: 16 for "crlRevokeSNTime="
				// plus 19 for a time such as "2012-11-25 01:02:03". Serial and reason are not
				// checked here; CrlEncode parses them.
				String[] tmpArray=cAttri.split(";");
				if(tmpArray.length==3 &&(tmpArray[1].length()==crlTime.length()+"crlRevokeSNTime=".length()))//数据校验
					this.RevkCrlArray.add(cAttri);//如果信息不完整 不添加进去
				else
				{
					prop="iCertAttriType--->"+iAttriType+"1.\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u503c\u951f\u89d2\u51e4\u62f7\u951f\u65a4\u62f7\n"+
					"2\u951f\u65a4\u62f7\u786e\u951f\u65a4\u62f7\u951f\u65a4\u62f7:\n"+cRecordInfo+"\n"
					+"cCertAttri--->"+cAttri;
					throw 	new RuntimeException(prop);				
				}
				break;
				default:
					prop="iCertAttriType--->"+iAttriType+" \u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u6b20\u951f\u7d53n"
					+"cCertAttri--->"+cAttri;
					throw 	new RuntimeException(prop);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			prop="iCertAttriType--->"+iAttriType+" \u951f\u65a4\u62f7\u951f\u7686\u8fbe\u62f7\u951f\u65a4\u62f7\u951f\u5c4a\u5e38\n"
			+"cCertAttri--->"+cAttri+e.getMessage();
			throw 	new RuntimeException(prop);		
		}
	}
	 /**
	  * Codes outside 1–10000 are rejected directly; every other failure, e.g. no CRL decoded yet,
	  * is rethrown as a RuntimeException. Dates are returned as "yyyy-MM-dd HH:mm:ss".
	  */
	 public String GetCRLAttribute(int iAttriType)throws Exception
	    {
		    	String prop="";
		    	String tmpStr="";
		    	if(iAttriType<=0 || iAttriType> 10000)
		    	{
		    		prop="iAttriType--->"+iAttriType+"<=0, >10000";
					throw 	new RuntimeException(prop);
		    	}
				try
				{
				    switch (iAttriType) 
				    {
				
						case DaCertCode.CRL_THISUPDATE:					
							tmpStr=new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss").format(this.myX509Crl.getThisUpdate());
						break;
						case  DaCertCode.CRL_NEXTUPDATE :				
							tmpStr= new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss").format(this.myX509Crl.getNextUpdate());
						break;
					//		从myIterator中获取序列号等信息
						case DaCertCode.CRL_CERT_REVOCATION_SN:// 返回证书的序列号的16进制的字符串
							// Lowercase hex without leading zeros, e.g. serial 26 gives "1a".
							tmpStr= this.myEntry.getSerialNumber().toString(16);
						break;	
						case DaCertCode.CRL_CERT_REVOCATION_DATE :		
						//返回吊销证书吊销日期
							tmpStr=new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss").format(this.myEntry.getRevocationDate());
						break;
						case  DaCertCode.CRL_CERT_REVOCATION_REASON:
						// The extension value is an OCTET STRING that wraps the ENUMERATED reason;
						// fromExtensionValue unwraps it, so reason 1 comes back as "1". An entry
						// without the extension gives an empty string.
						byte[] bReason=this.myEntry.getExtensionValue(X509Extensions.ReasonCode.getId());
						tmpStr=bReason==null ? "" : CRLReason.getInstance(X509ExtensionUtil.fromExtensionValue(bReason)).getValue().toString();
						break;
						// Advances to the next entry and answers YES, or answers NO at the end;
						// callers loop on this before each entry's SN, DATE and REASON queries.
						case DaCertCode.CRL_CERT_REVOCATION_HaveNEXT:
						if(this.myIterator.hasNext()) //是否还有下一个
						{
							tmpStr="YES";
							this.myEntry=(X509CRLEntry) this.myIterator.next();
						}
						else
							tmpStr="NO";
						break;
						default:
							prop="iAttriType--->"+iAttriType+"not support";
							throw 	new RuntimeException(prop);
					}//end switch
				}
				catch(Exception e)
				{
					e.printStackTrace();
					prop="iAttriType--->"+iAttriType+" 异常\n"+e.getMessage();
					throw 	new RuntimeException(prop);				
				}
				return tmpStr;
				
	    }
	    /**
		 * 设置时间选项或配置信息
		 * @param iAttriType 属性编号，DaCertCode.CRL_PROVIDER_INFO 和DaCertCode.CRL_CACERT_BUFFER 两个属性值必须同时设置
		 * @param oAttri 对于Provider 属性必须放入以下数据：
		 * ProviderName{DatechCrypto,BC}：值为BC 就表示采用BC作为CRL生成工具类
		 * 而值为DatechCrypto 则采用密码设备的方式生成CRL
		 * SignHardType{JMJ,CARD,KEY}：对于DatechCrypto来说有JMJ,CARD,KEY3种类型
		 * SignKeyType 签名的密钥类型
		 * SignKeyLen 签名的密钥长度
		 * SignKeyNum 签名的密钥编号
		 * CertSignAlg 签名证书的算法，只支持SHA1WithRSA
		 */
		public void SetCRLAttiObject(int iAttriType, Object oAttri)throws Exception 
	    {
			// As in SetCRLAttribute, any failure inside the try block, including the checks below
			// and a missing map key, is rethrown as a new RuntimeException with the code and the
			// input.
			String prop="";
			if (oAttri==null)
			{
				prop="iAttriType--->"+iAttriType+" is null";
				throw 	new RuntimeException(prop);
			}
			try
			{
		    switch (iAttriType) 
		    {
				case DaCertCode.CRL_CA_PRIVKEY_INFO:
					//判断传来的对象是否是私钥对象
					if(oAttri instanceof PrivateKey)
						this.CertPrivKey=(PrivateKey)oAttri;
					else
					{
						prop="iCertAttriType--->"+iAttriType+
						"cCertAttri not java.security.PrivateKey";
						throw 	new RuntimeException(prop);
					}
			    break;
				case DaCertCode.CRL_PROVIDER_INFO:
				{
					if(oAttri instanceof HashMap)
					{
						// Unchecked cast: the values are read as Strings, and a missing
						// ProviderName or CertSignAlg key makes the equals calls below throw,
						// which is then rethrown.
						this.CertAtri_Provider=(HashMap<String,String>)oAttri;
						this.ProviderName=this.CertAtri_Provider.get("ProviderName");
						this.SignHardType=this.CertAtri_Provider.get("SignHardType");
						this.SignKeyType=this.CertAtri_Provider.get("SignKeyType");
						this.SignKeyLen=this.CertAtri_Provider.get("SignKeyLen");
						this.CertSignAlg=this.CertAtri_Provider.get("CertSignAlg");
						this.SignKeyNum=this.CertAtri_Provider.get("SignKeyNum");
						if ((!this.ProviderName.equals("DatechCrypto"))&& (!this.ProviderName.equals("BC")))
						{
							prop="ProviderName--->"+this.ProviderName;
							throw 	new RuntimeException(prop);
						}
						// SignHardType is checked only for the device provider; with BC its value
						// is not tested.
						if(this.ProviderName.equals("DatechCrypto") && (!this.SignHardType.equals("JMJ") &&
								(!this.SignHardType.equals("CARD") && (!this.SignHardType.equals("KEY"))
										)))
						{
							prop="ProviderName--->"+this.ProviderName +"SignHardType--->"+this.SignHardType;
							throw 	new RuntimeException(prop);
						}
						if(!(this.CertSignAlg.equals("SHA1WithRSA") && !this.CertSignAlg.equals("SM3WithSM2")))
						{
								prop="ProviderName--->"+this.ProviderName +"CertSignAlg--->"+this.CertSignAlg;
								throw 	new RuntimeException(prop);
						}
					}
					else
					{
						prop="iCertAttriType--->"+iAttriType+"\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u79c1\u94a5\u951f\u65a4\u62f7\u951f\u9175\u975e\u51e4\u62f7 "+
						" cCertAttri not java.security.PrivateKey";
						throw 	new RuntimeException(prop);
					}
					break;
				}
					
				case DaCertCode.CRL_CACERT_BUFFER:
				{
					// 如果数组中的第一个单元的内容是16进制的30 则认为颁发机构公钥证书是符合标准的
					if(oAttri instanceof byte[])
					{
						byte[] bTmpArray=(byte[])oAttri;
						// 0x30 is the DER SEQUENCE tag that begins an encoded certificate; an
						// empty array fails at index 0 and is rethrown too.
						if(bTmpArray[0]!=0x30)
						{
							prop="iCertAttriType--->"+iAttriType;
							throw new RuntimeException(prop);
						}
						// Copied so that later changes to the caller's array do not alter the
						// stored certificate.
						this.bCaCertArray=new byte[bTmpArray.length];
						System.arraycopy(bTmpArray, 0, this.bCaCertArray, 0, bTmpArray.length);
					}
					else
					{
						prop="iCertAttriType--->"+iAttriType+"cCertAttri not byte[]";
						throw new RuntimeException(prop);
					}
				}
					break;
					
				default:
					prop="iCertAttriType--->"+iAttriType+"not support \n"
					+"cCertAttri--->"+oAttri.toString();
					throw new RuntimeException(prop);
		    	}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				prop="iCertAttriType--->"+iAttriType+" 异常\ncCertAttri--->"+oAttri.toString()+e.getMessage();
				throw new RuntimeException(prop);
			}
	    }
		  /**
		   * 获取选项属性信息，当前不支持任何属性编号
		   * @param iAttriType 属性编号
		   *
		   */
		  public Object GetCRLAttiObject(int iAttriType)throws Exception
		  {
			  // No code is supported: out-of-range codes are rejected here and every code from 1
			  // to 10000 reaches default, so this method always throws a RuntimeException.
			  String prop="";
			  if(iAttriType<=0 || iAttriType>10000)
			  {
				  prop="iAttriType--->"+iAttriType+"iAttriType <=0 || iAttriType > 10000 ";
				  throw new RuntimeException(prop);
			  }
				try
				{
					switch(iAttriType)
					{
				    default:
				    	prop="iAttriType--->"+iAttriType;
						throw new RuntimeException(prop);
						
					}//end  switch
				}//end  try
				catch(Exception e)
				{
					e.printStackTrace();
					prop="iAttriType--->"+iAttriType+" 异常 \n"+e.getMessage();
					throw new RuntimeException(prop);
				}

		  }

	/**
	 * Returns the first ';'-separated part that contains the key, with the key removed, e.g.
	 * "crlRevokeSN=1a;crlRevokeSNTime=..." with key "crlRevokeSN=" gives "1a"; the '=' keeps that
	 * key from matching the time part. Empty input or no matching part gives "". The key goes to
	 * replaceAll as a regular expression, which matches literally for the three keys used here.
	 */
	private static String parseRevokeInfo(String subjectName,String str_split)
	{
		String[] subject=subjectName.split(";");
		int size=subject.length;
		if(!"".equals(subjectName))
		{
			for(int i=0;i<size;i++)
			{
				if(subject[i].indexOf(str_split)>=0)
				{
					return subject[i].replaceAll(str_split, "");
				}
			}
		}
		else
			return "";
		return "";
	}
	    /**
	     * 生成具体的CRL对象、将CRL对象复制给对应的CRL信息的成员变量
	     * 需要事先设置CA证书、Provider信息和吊销信息
	     */
		public void CrlEncode()throws Exception 
	    {
			int i=0;
			String prop="";
			X509Certificate caCert=null;
			// The signature algorithm is fixed here for both provider branches.
			String sigName="SHA1WithRSAEncryption";
			try
			{
				// The CA certificate must be set through CRL_CACERT_BUFFER first, because a null
				// array makes this constructor throw.
				ByteArrayInputStream bIn = new ByteArrayInputStream(this.bCaCertArray);
				CertificateFactory fact = CertificateFactory.getInstance("X.509", "BC");
			    caCert= (X509Certificate)fact.generateCertificate(bIn);
			    //构建CRL对象 
				X509V2CRLGenerator crlGen = new X509V2CRLGenerator();
				crlGen.setIssuerDN(PrincipalUtil.getSubjectX509Principal(caCert)); //设置CRL颁发者的签名主题信息
				crlGen.setThisUpdate(this.crlThisTime);//发布日期
				crlGen.setNextUpdate(this.crlNextTime);//设置CRl的有效期
				crlGen.setSignatureAlgorithm(sigName);
				//循环将对应的证书序列号加入生成的CRL中去
				for(i=0;i<this.RevkCrlArray.size();i++)
				{
					//完成CRL的Entry的添加操作
					String cTmpStr="";
					String crlRevokeSN="";//吊销证书的序列号
					String crlRevokeSNTime="";//	吊销时间
					String crlRevokeReson="";//	吊销原因
					BigInteger revkTmpSN=null;
					Date revkTime=null;
					int revkReson=0;
					// Each record is parsed again here into a hex serial, a "yyyy-MM-dd kk:mm:ss"
					// time and a decimal reason code; one malformed record stops the whole encode
					// before a new CRL is stored.
					cTmpStr=this.RevkCrlArray.get(i);//获取当前处理
					crlRevokeSN=parseRevokeInfo(cTmpStr,"crlRevokeSN=");
					crlRevokeSNTime=parseRevokeInfo(cTmpStr,"crlRevokeSNTime=");
					crlRevokeReson=parseRevokeInfo(cTmpStr,"crlRevokeReson=");
					revkTmpSN=new BigInteger(crlRevokeSN,16);
					SimpleDateFormat sbf=new SimpleDateFormat ("yyyy-MM-dd kk:mm:ss");
					revkTime= sbf.parse(crlRevokeSNTime);
					revkReson=Integer.valueOf(crlRevokeReson);
					//将构造的数据 添加到生成的证书吊销列表中去
					crlGen.addCRLEntry(revkTmpSN,revkTime,revkReson );
				}
				// The serial set through CRL_SERIALNUMBER is added as the non-critical CRL number
				// extension.
				crlGen.addExtension(X509Extensions.CRLNumber,false, new CRLNumber(crlCertSN));
				//选定Provider 完成CRL的签名算法
				if(this.ProviderName.equals("DatechCrypto"))
				{
					//通过"RsaKey"+密钥编号从密码设备中取出签名密钥对
					SecureRandom secureRandom = SecureRandom.getInstance("RsaKey"+this.SignKeyNum, ProviderName);
					// The provider supplies the key pair for SignKeyType and SignKeyLen, using the
					// SecureRandom named from SignKeyNum; SignKeyLen must be a decimal integer or
					// parseInt throws.
					KeyPairGenerator keypg = KeyPairGenerator.getInstance(this.SignKeyType, ProviderName );
					int iSignKeyLen=Integer.parseInt(this.SignKeyLen);
					keypg.initialize(iSignKeyLen, secureRandom);
					KeyPair myKeyPair = keypg.genKeyPair();
					this.CertPrivKey=myKeyPair.getPrivate();
					
					if(this.CertPrivKey==null)
						System.out.println("this.CertPrivKey is null");
					//调用CRL编码函数对生成的CrlGen完成编码和签名
					this.myX509Crl = crlGen.generate(this.CertPrivKey, ProviderName,secureRandom);
				}
				else
				{
					// The BC branch signs with the key set through CRL_CA_PRIVKEY_INFO.
					this.myX509Crl=crlGen.generate(this.CertPrivKey, "BC");
				}				
			}
			catch(Exception e)
			{
				e.printStackTrace();
				prop="\n 1.编码CRL失败，请检查星河JCE配置是否正确，用星河JCE工具测试能否连接密码设备\n"+
				" 2.请检查你输入的Provider--->\n "
				+ String.valueOf(this.CertAtri_Provider)+"\n 3.请查看异常信息:"+
				e.getMessage()+"\n ";
				throw new RuntimeException(prop);
			}    	
	    }
	   
		   /**
		    * 获取DER编码标准的证书列表
		    * 这个编码可以使用CrlDecode 对其进行重新的解码
		    * @return CRL的DER编码
		    */
		   public byte[] CrlGetCoded()throws Exception 
		   {
			   // myX509Crl is set only once CrlEncode or CrlDecode has run successfully.
			   if(this.myX509Crl==null)
				   throw 	new RuntimeException("CRL\u6ca1\u6709\u7f16\u7801\u9519\u8bef CRL must be signed");
			   return this.myX509Crl.getEncoded();
		   }
	   /**
	    * 初始化证书列表信息
	    * 此时证书列表是一个x509Crl
	    * 此处使用BC提供来的编码解码技术
	    * @param bDerCertBuf DER编码的CRL
	    */
	    public void CrlDecode(byte[] bDerCertBuf)throws Exception 
	    {
	    	String prop="";
	    	try
	    	{
	    		// The BC provider must be registered with Security, or getInstance throws; a
	    		// successful decode replaces myX509Crl and restarts entry iteration.
	    		CertificateFactory cf = CertificateFactory.getInstance("X.509","BC");
	    		ByteArrayInputStream in = new ByteArrayInputStream(bDerCertBuf);
	    		this.myX509Crl = (X509CRL)cf.generateCRL(in);
				Set set=this.myX509Crl.getRevokedCertificates();
				//没有吊销条目时返回null
				this.myIterator=set==null ? Collections.emptyIterator() : set.iterator();
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    		prop="CrlDecode 失败"+e.getMessage();
	    		throw new RuntimeException(prop);
	    	}
	    }
	
	
}
