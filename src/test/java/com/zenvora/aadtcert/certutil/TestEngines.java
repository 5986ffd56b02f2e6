/*
 * Supplies the engines that the tested classes call back into, along with the key pairs the tests
 * use. Loading this class registers Bouncy Castle, so once any member is touched the provider name
 * BC resolves. SIGN signs with a named algorithm and a private key. MAC computes a PKCS#12
 * password-based SHA-1 HMAC, and CRYPT runs PKCS#12 PBE encryption or decryption as an
 * AlgorithmIdentifier describes. rsa and sm2 each make a fresh key pair on every call.
 */
package com.zenvora.aadtcert.certutil;

import com.zenvora.aadtcert.certengineif.DaComCertSignEngineIF;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.jcajce.PKCS12Key;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/** The engines a caller hands in, over java.security and javax.crypto with Bouncy Castle registered. */
class TestEngines {

	static {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * para has to be a PrivateKey or the cast throws ClassCastException, and signAlg has to be a
	 * signature name that BC knows.
	 */
	static final DaComCertSignEngineIF SIGN = (signAlg, tbsData, para) -> {
		Signature sig = Signature.getInstance(signAlg, "BC");
		sig.initSign((PrivateKey) para);
		sig.update(tbsData);
		return sig.sign();
	};

	static final CalculatePbeMacEngine MAC = (oid, salt, itCount, password, data) -> {
		// The MAC is HmacPBESHA1, keyed from the password under the given salt and iteration
		// count.
		Mac mac = Mac.getInstance("HmacPBESHA1");
		mac.init(SecretKeyFactory.getInstance("PBE").generateSecret(new PBEKeySpec(password)),
				new PBEParameterSpec(salt, itCount));
		return mac.doFinal(data);
	};

	static final CryptDataEngine CRYPT = (forEncryption, algId, password, data) -> {
		// The identifier's parameters hold the PKCS12PBEParams salt (read through getIV) and the
		// iteration count, and its OID string serves as the BC cipher name. PKCS12Key makes BC
		// derive the key from the password by the PKCS#12 scheme.
		PKCS12PBEParams params = PKCS12PBEParams.getInstance(algId.getParameters());
		Cipher cipher = Cipher.getInstance(algId.getAlgorithm().getId(), "BC");
		cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new PKCS12Key(password),
				new PBEParameterSpec(params.getIV(), params.getIterations().intValue()));
		return cipher.doFinal(data);
	};

	static KeyPair rsa() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	static KeyPair sm2() throws Exception {
		// The pair is generated through BC because the JDK's own EC generator does not offer the
		// sm2p256v1 curve.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "BC");
		kpg.initialize(new ECGenParameterSpec("sm2p256v1"));
		return kpg.generateKeyPair();
	}
}
