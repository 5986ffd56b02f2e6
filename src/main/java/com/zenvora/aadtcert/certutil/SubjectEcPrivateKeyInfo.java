package com.zenvora.aadtcert.certutil;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.sec.ECPrivateKey;

import java.math.BigInteger;

/**
 * SEC 1 / RFC 5915 ECPrivateKey: SEQUENCE { INTEGER 1, OCTET STRING d, [0] curve, [1] BIT STRING point }
 */
public class SubjectEcPrivateKeyInfo extends ECPrivateKey {

	public SubjectEcPrivateKeyInfo(ASN1ObjectIdentifier curveId, byte[] d, byte[] point) {
		super(d.length * 8, new BigInteger(1, d), new DERBitString(point), curveId);
	}
}
