/*
 * Holds an elliptic-curve public point (x, y) and DER-encodes it as an X.509 SubjectPublicKeyInfo
 * with ecEncryption as the algorithm and ecCurveID as its parameter. One constructor stores an
 * EllipticCurve and the other an ECParameterSpec, each leaving the other field null. getEncoded
 * needs the spec, because it reads the curve number from the spec's Field to choose 24- or 32-byte
 * coordinates for the uncompressed point.
 */
package com.zenvora.aadtcert.certutil;

import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECField;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public final class EcPublicKey
    implements ECPublicKey
{
    private ECParameterSpec ecSpec;
    private String algorithm = "ECC";
    private final BigInteger x, y;
    private EllipticCurve curve;

    /**
     * Leaves ecSpec null, so getParams returns null and getEncoded throws NullPointerException for
     * keys built this way.
     */
    public EcPublicKey(EllipticCurve curve, BigInteger x,BigInteger y) {
    	
        this.x = x; 
        this.y = y; 
        this.curve = curve;
    }
    /**
     * Leaves curve null, so getCurve returns null for keys built this way.
     */
    public EcPublicKey(ECParameterSpec ecSpec, BigInteger x,BigInteger y) {
        this.x = x; 
        this.y = y; 
        this.ecSpec = ecSpec;
    }
    public ECPoint getW() {
        // Builds a new ECPoint on each call.
        return new ECPoint(x, y);
    }
    
    public EllipticCurve getCurve() {
    	return curve;
    }
    
    @Override
    public ECParameterSpec getParams() {
        return ecSpec;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public String getFormat() {
        return "X.509";
    }
    
    public byte[] getEncoded() {
        int len = 0;         
        ECField ecField = ecSpec.getCurve().getField();
        int curveNum = ((Field)ecField).getCurveNum();
       
        // Curve number 5 gives 24-byte coordinates and 7 gives 32; any other value, or a field
        // that is not this package's Field, throws.
        if(curveNum == 5 ){
        	 len = 24;
        }else if(curveNum == 7 ){
        	 len = 32;
        }else{
        	 throw new RuntimeException("Error Curve !");
        }
        
	    // Coordinates are padded to 32 bytes and the copies take the low len bytes; for len 32 the
	    // point is 1 + 32 + 32 = 65 bytes.
	    byte[] bX = Util.toFixedLenByteArrayEcc(x, 32);
	    
	    byte[] bY = Util.toFixedLenByteArrayEcc(y, 32);
	    
	    // 未压缩点格式：0x04 || X || Y
	    byte[] pointData = new byte[ 2*len + 1];
	    pointData[0] = 0x04;
	    System.arraycopy(bX,32-len,pointData,1,len);
	    System.arraycopy(bY,32-len,pointData,1+len,len);
        
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DEROutputStream dOut = new DEROutputStream(bOut);
        // The point bytes become the key bit string, and both identifiers are fixed, whichever of
        // the two curves was used.
        SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(com.zenvora.oldjce.provider.asn1.pkcs.PKCSObjectIdentifiers.ecEncryption,com.zenvora.oldjce.provider.asn1.pkcs.PKCSObjectIdentifiers.ecCurveID),pointData);      
        try {
            dOut.writeObject(info);
            dOut.close();
        } catch (IOException e) {
            throw new RuntimeException("Error encoding E public key");
        }
        
        return bOut.toByteArray();
    }    
}
