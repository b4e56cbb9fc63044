package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Cmd_Args_Hash;
import com.solrilor.nfast.marshall.M_Cmd_Reply_Hash;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Mech;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigestSpi;

/**
 * Base for the message digest SPIs. Input is collected here and hashed on the device, in one Hash
 * command, when the digest is asked for. Cloning copies the input collected so far.
 */
abstract public class nCHash extends MessageDigestSpi implements Cloneable
{
    private final String fMech;
    private final int fLength;
    private ByteArrayOutputStream fData = new ByteArrayOutputStream();

    protected nCHash(String mech, int length)
    {
        fMech = mech;
        fLength = length;
    }

    protected int engineGetDigestLength()
    {
        return fLength;
    }

    protected void engineUpdate(byte input)
    {
        fData.write(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len)
    {
        fData.write(input, offset, len);
    }

    protected byte[] engineDigest()
    {
        int df = Utils.getDebug().debugFunc(this, "engineDigest");
        byte[] ret = hash(fMech, fData.toByteArray());
        fData.reset();
        Utils.getDebug().debugFuncEnd(df, this, ret);
        return ret;
    }

    protected void engineReset()
    {
        fData.reset();
    }

    public Object clone() throws CloneNotSupportedException
    {
        nCHash copy = (nCHash) super.clone();
        copy.fData = new ByteArrayOutputStream();
        copy.fData.write(fData.toByteArray(), 0, fData.size());
        return copy;
    }

    /**
     * Sends one Hash command: the hash of data under mech (e.g. "SHA1Hash").
     */
    static byte[] hash(String mech, byte[] data)
    {
        M_Command c = new M_Command();
        M_Cmd_Args_Hash args = new M_Cmd_Args_Hash();
        c.cmd = 122L; // Hash
        c.args = args;
        args.mech = M_Mech.toInt(mech);
        args.plain = new M_ByteBlock(data);
        return ((M_Cmd_Reply_Hash) Utils.transact(c).reply).sig.value;
    }
}
