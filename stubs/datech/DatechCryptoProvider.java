/*
 * Stand-in for the crypto device: a plain JCE provider named DatechCrypto, not the device's driver.
 * It offers just what DaCRL.CrlEncode asks of the device: SecureRandom "RsaKey<N>" selects key
 * slot N, KeyPairGenerator "RSA" hands out the key pair of that slot (made once per run), and
 * Signature "SHA1WithRSAEncryption" signs through the JDK.
 */
package datech;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.HashMap;
import java.util.Map;

public class DatechCryptoProvider extends Provider {

	private static final Map<String, KeyPair> slots = new HashMap<String, KeyPair>();

	public DatechCryptoProvider() {
		super("DatechCrypto", 1.0, "crypto device stand-in");
		put("KeyPairGenerator.RSA", SlotKeyPairGenerator.class.getName());
		put("Signature.SHA1WithRSAEncryption", Sha1RsaSignature.class.getName());
	}

	@Override
	public synchronized Service getService(String type, String algorithm) {
		if (type.equals("SecureRandom") && algorithm.startsWith("RsaKey")) {
			return new Service(this, type, algorithm, SlotRandom.class.getName(), null, null) {
				@Override
				public Object newInstance(Object param) {
					return new SlotRandom();
				}
			};
		}
		return super.getService(type, algorithm);
	}

	public static class SlotRandom extends SecureRandomSpi {
		private final SecureRandom random = new SecureRandom();

		protected void engineSetSeed(byte[] seed) {
			random.setSeed(seed);
		}

		protected void engineNextBytes(byte[] bytes) {
			random.nextBytes(bytes);
		}

		protected byte[] engineGenerateSeed(int numBytes) {
			return random.generateSeed(numBytes);
		}
	}

	public static class SlotKeyPairGenerator extends KeyPairGeneratorSpi {
		private String slot = null;
		private int keySize = 0;

		public void initialize(int keySize, SecureRandom random) {
			if (random == null || !random.getAlgorithm().startsWith("RsaKey")) {
				throw new InvalidParameterException("a SecureRandom RsaKey<N> selects the key slot");
			}
			this.slot = random.getAlgorithm();
			this.keySize = keySize;
		}

		public KeyPair generateKeyPair() {
			synchronized (slots) {
				if (!slots.containsKey(slot)) {
					try {
						KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
						kpg.initialize(keySize);
						slots.put(slot, kpg.generateKeyPair());
					} catch (Exception e) {
						throw new RuntimeException(e.getMessage());
					}
				}
				return slots.get(slot);
			}
		}
	}

	public static class Sha1RsaSignature extends SignatureSpi {
		private final Signature sig;

		public Sha1RsaSignature() throws Exception {
			sig = Signature.getInstance("SHA1withRSA", "SunRsaSign");
		}

		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			sig.initVerify(publicKey);
		}

		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			sig.initSign(privateKey);
		}

		protected void engineUpdate(byte b) throws SignatureException {
			sig.update(b);
		}

		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			sig.update(b, off, len);
		}

		protected byte[] engineSign() throws SignatureException {
			return sig.sign();
		}

		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			return sig.verify(sigBytes);
		}

		protected void engineSetParameter(String param, Object value) {
			throw new UnsupportedOperationException();
		}

		protected Object engineGetParameter(String param) {
			throw new UnsupportedOperationException();
		}
	}
}
