/*
 * Checks the EcPublicKey and EcPrivateKey classes against Bouncy Castle keys on the SM2 curve. The
 * first test rebuilds a public key from its 32-byte affine coordinates through DaKeyConverter and
 * compares its DER with Bouncy Castle's. The second builds a private key from the curve
 * parameters, the public point and the scalar, then parses its encoding as a SEC 1 ECPrivateKey.
 */
package com.zenvora.aadtcert.certutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.KeyPair;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

public class EcKeyTest {

	@Test
	public void encodesSm2PublicKey() throws Exception {
		KeyPair kp = TestEngines.sm2();
		ECPublicKey bcPub = (ECPublicKey) kp.getPublic();
		// asUnsignedByteArray(32, ...) left-pads each coordinate to 32 bytes, the 256-bit field
		// size, so a coordinate with leading zero bytes keeps its fixed length.
		EcPublicKey pub = DaKeyConverter.getSM2PublicKey(BigIntegers.asUnsignedByteArray(32, bcPub.getQ().getAffineXCoord().toBigInteger()),
				BigIntegers.asUnsignedByteArray(32, bcPub.getQ().getAffineYCoord().toBigInteger()));
		assertArrayEquals(kp.getPublic().getEncoded(), pub.getEncoded());
		assertEquals(bcPub.getQ().getAffineXCoord().toBigInteger(), pub.getW().getAffineX());
		assertEquals(256, pub.getParams().getCurve().getField().getFieldSize());
	}

	@Test
	public void encodesSm2PrivateKeyWithItsPoint() throws Exception {
		KeyPair kp = TestEngines.sm2();
		EcPublicKey pub = (EcPublicKey) DaCertificate.DerPubKeyByte2SunJcePubKey(kp.getPublic().getEncoded());
		java.security.interfaces.ECPrivateKey bcPriv = (java.security.interfaces.ECPrivateKey) kp.getPrivate();
		EcPrivateKey priv = new EcPrivateKey(pub.getParams(), pub.getW().getAffineX(), pub.getW().getAffineY(), bcPriv.getS());

		ECPrivateKey sec1 = ECPrivateKey.getInstance(priv.getEncoded());
		assertEquals(bcPriv.getS(), sec1.getKey());
		// The encoding has to name the curve by the sm2p256v1 OID rather than by explicit
		// parameters. It also has to carry the public point uncompressed, which is what
		// getEncoded(false) yields.
		assertEquals(GMObjectIdentifiers.sm2p256v1, sec1.getParameters());
		assertArrayEquals(((ECPublicKey) kp.getPublic()).getQ().getEncoded(false), sec1.getPublicKey().getBytes());
	}
}
