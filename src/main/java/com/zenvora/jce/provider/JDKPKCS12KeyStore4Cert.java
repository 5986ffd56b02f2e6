/*
 * Keeps private keys and their certificate chains in memory and reads or writes them as a PKCS#12
 * file. engineLoadForByte checks the MAC over the authenticated-safe bytes and decrypts bags
 * through the crypt engine. It fills keys by alias, then rebuilds chains by matching issuer names
 * to subject names. engineStore writes one plain content of shrouded key bags, one encrypted
 * content of cert bags, and a fresh SHA-1 MAC. Both callback fields start null, so they must be
 * set before storing, and before loading files with a MAC or encrypted parts. keys and chains
 * share aliases as their keys.
 */
package com.zenvora.jce.provider;

import com.zenvora.aadtcert.certutil.CalculatePbeMacEngine;
import com.zenvora.aadtcert.certutil.CryptDataEngine;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * PKCS#12（PFX，RFC 7292 版本3）存储：私钥为 pkcs8ShroudedKeyBag，证书为 encryptedData 中的 certBag，
 * SHA-1 MAC。PBE加解密全部经 CryptDataEngine，MAC 经 CalculatePbeMacEngine。
 */
public class JDKPKCS12KeyStore4Cert {

	/**
	 * Salt length in bytes, used for every PBE parameter set and for the MAC.
	 */
	private static final int SALT_SIZE = 20;
	/**
	 * Iteration count written into every PBE parameter set and into the MAC data.
	 */
	private static final int ITERATIONS = 2048;

	/**
	 * keyAlgorithm shrouds each private key separately; certAlgorithm encrypts the single content
	 * that holds all cert bags.
	 */
	private ASN1ObjectIdentifier keyAlgorithm;
	private ASN1ObjectIdentifier certAlgorithm;
	private CalculatePbeMacEngine macEngine = null;
	private CryptDataEngine cryptEngine = null;
	/**
	 * One generator feeds every salt, so each key bag, the cert content and the MAC get their own
	 * random salt.
	 */
	private SecureRandom random = new SecureRandom();

	/**
	 * LinkedHashMap keeps insertion order, so aliases enumerate and are stored in the order keys
	 * were added or read; chains is only looked up by alias.
	 */
	private Map<String, PrivateKey> keys = new LinkedHashMap<String, PrivateKey>();
	private Map<String, Certificate[]> chains = new HashMap<String, Certificate[]>();

	/**
	 * 算法为 null 时使用 pbeWithSHAAnd3-KeyTripleDES-CBC
	 */
	public JDKPKCS12KeyStore4Cert(Provider provider, ASN1ObjectIdentifier keyAlgorithm, ASN1ObjectIdentifier certAlgorithm) {
		this.keyAlgorithm = keyAlgorithm != null ? keyAlgorithm : PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;
		this.certAlgorithm = certAlgorithm != null ? certAlgorithm : PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC;
	}

	public void setPbeMacEngineCallBack(CalculatePbeMacEngine macEngine) {
		this.macEngine = macEngine;
	}

	public void setCryptDataEngineCallBack(CryptDataEngine cryptEngine) {
		this.cryptEngine = cryptEngine;
	}

	/**
	 * 开始一个空存储
	 */
	public void engineLoad(InputStream stream, char[] password) {
		// Both maps are emptied, so the store starts with no entries.
		keys.clear();
		chains.clear();
	}

	/**
	 * The maps are not cleared first, so loaded entries join existing ones, and an alias already
	 * present is overwritten.
	 */
	public void engineLoadForByte(byte[] pfxBuf, char[] password) throws Exception {
		Pfx pfx = Pfx.getInstance(pfxBuf);
		// The authenticated safe arrives as an OCTET STRING inside the outer data ContentInfo. Its
		// raw bytes are both the MAC input and the content parsed below.
		byte[] authSafeData = ASN1OctetString.getInstance(pfx.getAuthSafe().getContent()).getOctets();
		MacData macData = pfx.getMacData();
		// A file without MacData skips the integrity check and never touches macEngine.
		if (macData != null) {
			// The MAC is recomputed with the file's own digest OID, salt and iteration count and
			// the caller's password.
			byte[] mac = macEngine.calculatePbeMac(macData.getMac().getAlgorithmId().getAlgorithm(), macData.getSalt(),
					macData.getIterationCount().intValue(), password, authSafeData);
			// A mismatch means a wrong password or altered bytes; the exception stops the load
			// before any bag is read.
			if (!Arrays.constantTimeAreEqual(mac, macData.getMac().getDigest())) {
				throw new RuntimeException("PKCS12 mac invalid - wrong password or corrupted file");
			}
		}

		// keyIds maps alias to localKeyId hex, idCerts maps localKeyId hex to certificate, and
		// certs keeps every certificate in file order for the issuer search.
		Map<String, String> keyIds = new HashMap<String, String>();
		Map<String, X509Certificate> idCerts = new HashMap<String, X509Certificate>();
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		for (ContentInfo info : AuthenticatedSafe.getInstance(authSafeData).getContentInfo()) {
			ASN1Sequence bags;
			// An encryptedData content decrypts as a whole into the SafeContents sequence; any
			// other content is taken as plain data octets.
			if (info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)) {
				EncryptedData data = EncryptedData.getInstance(info.getContent());
				bags = ASN1Sequence.getInstance(cryptEngine.cryptData(false, data.getEncryptionAlgorithm(), password,
						data.getContent().getOctets()));
			} else {
				bags = ASN1Sequence.getInstance(ASN1OctetString.getInstance(info.getContent()).getOctets());
			}
			for (int i = 0; i < bags.size(); i++) {
				SafeBag bag = SafeBag.getInstance(bags.getObjectAt(i));
				ASN1Encodable idAttr = getBagAttribute(bag, PKCSObjectIdentifiers.pkcs_9_at_localKeyId);
				// Hex strings stand in for the id bytes because arrays used as map keys would
				// compare by identity, not by content.
				String id = idAttr == null ? null : Hex.toHexString(ASN1OctetString.getInstance(idAttr).getOctets());
				if (bag.getBagId().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
					EncryptedPrivateKeyInfo eInfo = EncryptedPrivateKeyInfo.getInstance(bag.getBagValue());
					// Each shrouded key is decrypted on its own, with the algorithm and salt
					// stored in its own EncryptedPrivateKeyInfo.
					PrivateKeyInfo kInfo = PrivateKeyInfo.getInstance(cryptEngine.cryptData(false,
							eInfo.getEncryptionAlgorithm(), password, eInfo.getEncryptedData()));
					ASN1Encodable name = getBagAttribute(bag, PKCSObjectIdentifiers.pkcs_9_at_friendlyName);
					// The alias is the friendlyName if present, else the localKeyId hex, and null
					// when both are missing. A later key with the same alias replaces the earlier
					// one.
					String alias = name != null ? DERBMPString.getInstance(name).getString() : id;
					keys.put(alias, BouncyCastleProvider.getPrivateKey(kInfo));
					keyIds.put(alias, id);
				} else if (bag.getBagId().equals(PKCSObjectIdentifiers.certBag)) {
					byte[] certBuf = ASN1OctetString.getInstance(CertBag.getInstance(bag.getBagValue()).getCertValue()).getOctets();
					X509Certificate cert = (X509Certificate) new CertificateFactory()
							.engineGenerateCertificate(new ByteArrayInputStream(certBuf));
					certs.add(cert);
					// A certificate without localKeyId can still appear as an issuer in a chain,
					// but it cannot start one.
					if (id != null) {
						idCerts.put(id, cert);
					}
				}
			}
		}

		// Chains are built only after all bags are read, because the certificates may sit in a
		// content that comes after the key bags, as in engineStore's own output.
		for (String alias : keys.keySet()) {
			// A key with no id or no matching certificate starts from null, so its chain stays
			// empty and null is stored.
			X509Certificate cert = idCerts.get(keyIds.get(alias));
			List<Certificate> chain = new ArrayList<Certificate>();
			// 按颁发者DN向上查找，直到自签名证书
			while (cert != null && chain.size() <= certs.size()) {
				chain.add(cert);
				X509Certificate issuer = null;
				// A certificate whose issuer equals its subject ends the chain.
				if (!cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
					// The scan does not break, so when several certificates share the issuer's
					// name, the last one in file order is taken; no match ends the chain.
					for (X509Certificate c : certs) {
						if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
							issuer = c;
						}
					}
				}
				cert = issuer;
			}
			chains.put(alias, chain.isEmpty() ? null : chain.toArray(new Certificate[chain.size()]));
		}
	}

	/**
	 * Returns the first value of the first attribute of the given type, or null when the bag has
	 * no attributes or none of that type.
	 */
	private static ASN1Encodable getBagAttribute(SafeBag bag, ASN1ObjectIdentifier type) {
		if (bag.getBagAttributes() != null) {
			for (int i = 0; i < bag.getBagAttributes().size(); i++) {
				Attribute attr = Attribute.getInstance(bag.getBagAttributes().getObjectAt(i));
				if (attr.getAttrType().equals(type)) {
					return attr.getAttrValues().getObjectAt(0);
				}
			}
		}
		return null;
	}

	/**
	 * The key must be a PrivateKey, or the cast throws; the chain is kept as given, including
	 * null.
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
		keys.put(alias, (PrivateKey) key);
		chains.put(alias, chain);
	}

	public void engineStore(OutputStream out, char[] password) throws Exception {
		ASN1EncodableVector keyBags = new ASN1EncodableVector();
		ASN1EncodableVector certBags = new ASN1EncodableVector();
		for (String alias : keys.keySet()) {
			Certificate[] chain = chains.get(alias);
			ASN1EncodableVector attrs = new ASN1EncodableVector();
			// The alias is written as a BMPString friendlyName, which engineLoadForByte reads back
			// as the alias.
			attrs.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERSet(new DERBMPString(alias))));
			if (chain != null) {
				// The localKeyId is the 20-byte SHA-1 of the first certificate's public-key
				// encoding. The same attribute set goes on the key bag and on the first cert bag,
				// so a load can pair them. A key without a chain gets only the friendlyName.
				byte[] id = MessageDigest.getInstance("SHA-1").digest(chain[0].getPublicKey().getEncoded());
				attrs.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DERSet(new DEROctetString(id))));
				for (int i = 0; i < chain.length; i++) {
					CertBag certBag = new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(chain[i].getEncoded()));
					// Only chain[0] carries attributes. The other certificates are bare and are
					// found again by the issuer-name search on load; a certificate shared by two
					// chains is written twice.
					certBags.add(new SafeBag(PKCSObjectIdentifiers.certBag, certBag, i == 0 ? new DERSet(attrs) : null));
				}
			}
			// Each key gets a fresh salt, so no two key bags share PBE parameters.
			AlgorithmIdentifier keyAlgId = newPbeAlgId(keyAlgorithm);
			// The key's getEncoded must be a PKCS#8 PrivateKeyInfo; other encodings fail in
			// getInstance.
			byte[] encKey = cryptEngine.cryptData(true, keyAlgId, password,
					PrivateKeyInfo.getInstance(keys.get(alias).getEncoded()).getEncoded(ASN1Encoding.DER));
			keyBags.add(new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, new EncryptedPrivateKeyInfo(keyAlgId, encKey),
					new DERSet(attrs)));
		}

		// All cert bags, from every alias, share one encrypted content and one salt; with no
		// chains, an empty sequence is still encrypted.
		AlgorithmIdentifier certAlgId = newPbeAlgId(certAlgorithm);
		byte[] encCerts = cryptEngine.cryptData(true, certAlgId, password, new DERSequence(certBags).getEncoded(ASN1Encoding.DER));
		// The unencrypted key content comes first and the encrypted certificate content second;
		// load handles either order.
		ContentInfo[] infos = new ContentInfo[] {
				new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(new DERSequence(keyBags).getEncoded(ASN1Encoding.DER))),
				new ContentInfo(PKCSObjectIdentifiers.encryptedData,
						new EncryptedData(PKCSObjectIdentifiers.data, certAlgId, new DEROctetString(encCerts))) };
		byte[] authSafeData = new AuthenticatedSafe(infos).getEncoded(ASN1Encoding.DER);

		// The MAC gets its own salt, separate from every PBE salt.
		byte[] salt = new byte[SALT_SIZE];
		random.nextBytes(salt);
		byte[] mac = macEngine.calculatePbeMac(OIWObjectIdentifiers.idSHA1, salt, ITERATIONS, password, authSafeData);
		// The digest is tagged SHA-1 with NULL parameters, the OID a loader passes back to its MAC
		// engine.
		MacData macData = new MacData(new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE), mac),
				salt, ITERATIONS);
		Pfx pfx = new Pfx(new ContentInfo(PKCSObjectIdentifiers.data, new DEROctetString(authSafeData)), macData);
		// The whole DER is written in one call; the stream is left open.
		out.write(pfx.getEncoded(ASN1Encoding.DER));
	}

	private AlgorithmIdentifier newPbeAlgId(ASN1ObjectIdentifier algorithm) {
		byte[] salt = new byte[SALT_SIZE];
		random.nextBytes(salt);
		return new AlgorithmIdentifier(algorithm, new PKCS12PBEParams(salt, ITERATIONS));
	}

	public Enumeration engineAliases() {
		// Only key aliases are listed; this store keeps no certificate-only entries.
		return Collections.enumeration(keys.keySet());
	}

	public boolean engineIsKeyEntry(String alias) {
		return keys.containsKey(alias);
	}

	public Key engineGetKey(String alias, char[] password) {
		return keys.get(alias);
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		// Returns null for an unknown alias or for a key stored without a chain.
		return chains.get(alias);
	}
}
