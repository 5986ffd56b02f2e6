/*
 * Holds an elliptic-curve private key as the scalar D together with its public point (qx, qy) and
 * curve parameters. getEncoded reads the curve number from the Field in the parameter spec to
 * choose 24- or 32-byte coordinates, builds an uncompressed point, and DER-writes the scalar and
 * point as a SubjectEcPrivateKeyInfo tagged with ecCurveID.
 */
package com.zenvora.aadtcert.certutil;

import org.bouncycastle.asn1.DEROutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECField;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;

public final class EcPrivateKey implements ECPrivateKey {

    private ECParameterSpec ecSpec;
    private String algorithm = "ECC";
    private EllipticCurve curve;
    private final BigInteger qx, qy,D;

    public EcPrivateKey(ECParameterSpec ecSpec, BigInteger qx,BigInteger qy,BigInteger D) {
        this.ecSpec = ecSpec; 
        this.qx = qx; 
        this.qy = qy; 
        this.D = D; 
    }

    public BigInteger getS() {	
    	return D;
    }  
    
	public BigInteger getQx() {
		return qx;
	}
	
	public BigInteger getQy() {
		return qy;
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
        return "Raw";
    }

    @Override
    public byte[] getEncoded() {
        int len = 0;         
        ECField ecField = ecSpec.getCurve().getField();
        // The cast requires the spec's field to be this package's Field; any other ECField throws
        // ClassCastException.
        int curveNum = ((Field)ecField).getCurveNum();
        
        // Curve number 5 gives 24-byte coordinates and 7 gives 32, and any other value throws; for
        // example, len 24 gives a point of 1 + 24 + 24 = 49 bytes.
        if(curveNum == 5 ){
        	 len = 24;
        }else if(curveNum == 7 ){
        	 len = 32;
        }else{
        	 throw new RuntimeException("Error Curve !");
        }
        
	    // Coordinates are padded to 32 bytes first, so for len 24 the copies below take the last
	    // 24 bytes, starting at offset 8.
	    byte[] bX = Util.toFixedLenByteArrayEcc(qx, 32);
	    
	    byte[] bY = Util.toFixedLenByteArrayEcc(qy, 32);
	    
	    // The scalar is written as 32 bytes for both curves, whatever len is.
	    byte[] bD = Util.toFixedLenByteArrayEcc(D, 32);
	    
	    // 未压缩点格式：0x04 || X || Y
	    byte[] pointData = new byte[ 2*len + 1];
	    pointData[0] = 0x04;
	    System.arraycopy(bX,32-len,pointData,1,len);
	    System.arraycopy(bY,32-len,pointData,1+len,len);
        
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        DEROutputStream dOut = new DEROutputStream(bOut);
        SubjectEcPrivateKeyInfo info = new SubjectEcPrivateKeyInfo(com.zenvora.oldjce.provider.asn1.pkcs.PKCSObjectIdentifiers.ecCurveID,bD,pointData);      
        try {
            dOut.writeObject(info);
            dOut.close();
        } catch (IOException e) {
            throw new RuntimeException("Error encoding E privte key");
        }
        
        return bOut.toByteArray();
    }
}
