package com.zenvora.aadtcert.certengineif;

/**
 * 签名引擎（密码设备或软件），由调用者实现并传入。
 */
public interface DaComCertSignEngineIF {

	/**
	 * @param signAlg        签名算法，如 SHA1WITHRSA、SHA256WITHRSA、SM3WithSM2
	 * @param tbsData        待签名结构的DER编码
	 * @param signEnginePara 签名引擎参数
	 * @return 签名值
	 */
	byte[] sign(String signAlg, byte[] tbsData, Object signEnginePara) throws Exception;
}
