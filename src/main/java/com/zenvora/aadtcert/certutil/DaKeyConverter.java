/*
 * Turns raw SM2 public-key coordinates into an EcPublicKey. The curve coefficients, generator,
 * order and cofactor are taken from Bouncy Castle's sm2p256v1 parameters and converted to JCA spec
 * types. qx and qy are read as unsigned big-endian integers, so a leading byte of 0x80 or more
 * still gives a positive coordinate.
 */
package com.zenvora.aadtcert.certutil;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class DaKeyConverter {

	/**
	 * SM2公钥（sm2p256v1曲线），qx、qy 为32字节无符号大端坐标
	 */
	public static EcPublicKey getSM2PublicKey(byte[] qx, byte[] qy) {
		X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
		Field field = new Field(sm2.getCurve().getField().getCharacteristic(), null, 7);
		EllipticCurve curve = new EllipticCurve(field, sm2.getCurve().getA().toBigInteger(),
				sm2.getCurve().getB().toBigInteger());
		ECPoint g = new ECPoint(sm2.getG().getAffineXCoord().toBigInteger(), sm2.getG().getAffineYCoord().toBigInteger());
		ECParameterSpec spec = new ECParameterSpec(curve, g, sm2.getN(), sm2.getH().intValue());
		return new EcPublicKey(spec, new BigInteger(1, qx), new BigInteger(1, qy));
	}
}
