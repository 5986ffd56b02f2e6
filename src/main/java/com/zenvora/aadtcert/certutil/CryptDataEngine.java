package com.zenvora.aadtcert.certutil;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * PFX的PBE数据加解密引擎，由调用者实现并传入。
 */
public interface CryptDataEngine {

	/**
	 * @param forEncryption true 加密，false 解密
	 * @param algId         PKCS#12 PBE算法及其 PKCS12PBEParams
	 * @param password      口令
	 * @param data          输入数据
	 * @return 输出数据
	 */
	byte[] cryptData(boolean forEncryption, AlgorithmIdentifier algId, char[] password, byte[] data) throws Exception;
}
