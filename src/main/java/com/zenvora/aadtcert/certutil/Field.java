package com.zenvora.aadtcert.certutil;

import java.math.BigInteger;
import java.security.spec.ECField;

/**
 * getFieldSize returns the bit length of p. The key classes pick the coordinate length from
 * curveNum, not from the field size.
 */
public final class Field implements ECField {

    private final BigInteger p;

    private final BigInteger curveType;
    private int curveNum;

    public Field(BigInteger p, BigInteger curveType,int curveNum)
    {
        this.p = p;
        this.curveType = curveType;
        this.curveNum = curveNum;
    }

    @Override
    public int getFieldSize() {
        return p.bitLength();
    }
    public BigInteger getP() {
        return p;
    }

    public BigInteger getCurveType() {
        return curveType;
    }
    public int getCurveNum() {
        return curveNum;
    }
    
}
