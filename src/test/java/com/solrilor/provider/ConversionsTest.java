package com.solrilor.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solrilor.nfast.marshall.M_Bignum;

import java.math.BigInteger;

import org.junit.Test;

public class ConversionsTest {
    @Test
    public void bignumByteLengths() {
        assertEquals(256, Conversions.getByteLength(2047));
        assertEquals(256, Conversions.getByteLength(2048));
        assertEquals(257, Conversions.getByteLength(2049));
        // toByteArray gives 257 bytes here (a sign byte); the RSA form is 256
        byte[] b = Conversions.fromRSABignum(new M_Bignum(BigInteger.ONE.shiftLeft(2047)), 256);
        assertEquals(256, b.length);
        assertEquals((byte) 0x80, b[0]);
        assertArrayEquals(new byte[] { 0, 0, 5 }, Conversions.fromRSABignum(new M_Bignum(BigInteger.valueOf(5)), 3));
        assertEquals(BigInteger.valueOf(255), Conversions.toRSABignum(new byte[] { (byte) 0xFF }).value);
    }
}
