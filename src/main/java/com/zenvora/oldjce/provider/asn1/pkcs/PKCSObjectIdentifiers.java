/*
 * Holds the id-ecPublicKey and SM2 curve object identifiers as shared constants.
 */
package com.zenvora.oldjce.provider.asn1.pkcs;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface PKCSObjectIdentifiers {
	// id-ecPublicKey
	static final ASN1ObjectIdentifier ecEncryption = new ASN1ObjectIdentifier("1.2.840.10045.2.1");
	// SM2曲线
	static final ASN1ObjectIdentifier ecCurveID = new ASN1ObjectIdentifier("1.2.156.10197.1.301");
}
