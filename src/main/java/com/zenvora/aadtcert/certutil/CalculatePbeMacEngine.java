package com.zenvora.aadtcert.certutil;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * PFX的MAC计算引擎，由调用者实现并传入。
 */
public interface CalculatePbeMacEngine {

	/**
	 * @param oid      MAC的摘要算法（SHA-1）
	 * @param salt     盐
	 * @param itCount  迭代次数
	 * @param password 口令
	 * @param data     被保护的数据
	 * @return MAC值
	 */
	byte[] calculatePbeMac(ASN1ObjectIdentifier oid, byte[] salt, int itCount, char[] password, byte[] data) throws Exception;
}
