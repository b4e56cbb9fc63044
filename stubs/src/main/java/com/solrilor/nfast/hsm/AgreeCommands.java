/* Plain in-process stand-in for the HSM: DH and ECDH key agreement, computed with BigInteger and BouncyCastle's named curves. */
package com.solrilor.nfast.hsm;

import java.math.BigInteger;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Cmd_Args_KeyAgreement;
import com.solrilor.nfast.marshall.M_Cmd_Reply_KeyAgreement;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_DHPublic;
import com.solrilor.nfast.marshall.M_KeyType_Data_ECPrivate;
import com.solrilor.nfast.marshall.M_KeyType_Data_ECPublic;
import com.solrilor.nfast.marshall.M_Reply;

class AgreeCommands {
	/**
	 * KeyAgreement: the secret of the private key and the other party's public key data. DH (key
	 * type 6) gives gx^x mod p as long as p, ECDH (48) the x coordinate of d * Q as long as the field.
	 */
	static void agree(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_KeyAgreement a = (M_Cmd_Args_KeyAgreement) c.args;
		HsmObject o = hsm.get(a.key);
		Object peer = a.peer == null ? null : a.peer.data;
		byte[] secret;
		if (o.type == 6L && peer instanceof M_KeyType_Data_DHPublic) {
			M_KeyType_Data_DHPrivate k = (M_KeyType_Data_DHPrivate) o.data.data;
			M_KeyType_Data_DHPublic pub = (M_KeyType_Data_DHPublic) peer;
			BigInteger p = k.dlg.p.value;
			if (!p.equals(pub.dlg.p.value) || !k.dlg.g.value.equals(pub.dlg.g.value))
				throw new HsmError(2L, "the keys are in different groups"); // InvalidParameter
			secret = BigIntegers.asUnsignedByteArray((p.bitLength() + 7) / 8, pub.gx.value.modPow(k.x.value, p));
		} else if (o.type == 48L && peer instanceof M_KeyType_Data_ECPublic) {
			M_KeyType_Data_ECPrivate k = (M_KeyType_Data_ECPrivate) o.data.data;
			M_KeyType_Data_ECPublic pub = (M_KeyType_Data_ECPublic) peer;
			if (!k.curve.name.equals(pub.curve.name))
				throw new HsmError(2L, "the keys are on different curves"); // InvalidParameter
			ECPoint q = ECNamedCurveTable.getByName(k.curve.name).getCurve().createPoint(pub.Q.x, pub.Q.y);
			if (!q.isValid())
				throw new HsmError(2L, "the point is not on the curve"); // InvalidParameter
			secret = q.multiply(k.d.value).normalize().getAffineXCoord().getEncoded();
		} else
			throw new HsmError(2L, "no key agreement for key type " + o.type); // InvalidParameter
		M_Cmd_Reply_KeyAgreement rep = new M_Cmd_Reply_KeyAgreement();
		rep.secret = new M_ByteBlock(secret);
		r.reply = rep;
	}
}
