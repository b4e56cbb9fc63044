package com.solrilor.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solrilor.nfast.marshall.M_Bignum;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import javax.crypto.spec.DHPublicKeySpec;

import org.junit.Test;

public class ConversionsTest {
    @Test
    public void oidAndLengths() throws Exception {
        byte[] der = new nCObjectIdentifier("1.2.840.113549.1.1.1").getEncoded();
        assertEquals("06092a864886f70d010101", HexFormat.of().formatHex(der));
        assertEquals("1.2.840.113549.1.1.1", Asn1.oid(der));
        assertEquals("1.3.132.0.35", Asn1.oid(new nCObjectIdentifier("1.3.132.0.35").getEncoded()));
        byte[] el = Asn1.der(0x04, new byte[300]);
        assertEquals("0482012c00", HexFormat.of().formatHex(el, 0, 5));
        assertEquals(300, Asn1.content(el, 0x04).length);
    }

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

    @Test
    public void decodingRefusals() throws Exception {
        X509EncodedKeySpec dh = X509Conv.fromDHPublic(new DHPublicKeySpec(BigInteger.TEN, BigInteger.valueOf(23), BigInteger.TWO));
        assertEquals(BigInteger.TEN, X509Conv.toDHPublic(dh).getY());
        try {
            X509Conv.toRSAPublic(dh);
            fail();
        } catch (InvalidKeySpecException e) {
            assertEquals("Expected a key of algorithm 1.2.840.113549.1.1.1, not 1.2.840.113549.1.3.1", e.getMessage());
        }
        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(new ECGenParameterSpec("brainpoolP256r1"));
        try {
            Conversions.getCurve(ap.getParameterSpec(ECParameterSpec.class));
            fail();
        } catch (InvalidKeySpecException e) {
            assertEquals("Unsupported curve 1.3.36.3.3.2.8.1.1.7", e.getMessage());
        }
    }
}
