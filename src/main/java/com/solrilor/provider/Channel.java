/*
 * Wraps one module-side data channel: open() starts it once with a mechanism, mode, optional key
 * and optional IV, update() streams data blocks through it, and close() destroys it. All three act
 * on the shared channelID handle, and open, the update overloads and close are synchronized on the
 * instance. The order is open, then any number of updates, then a final update with last set or an
 * explicit close. Once the channel is closed, open() can start it again because channelID is back
 * to null.
 */
package com.solrilor.provider;

import com.solrilor.nfast.marshall.M_Block128;
import com.solrilor.nfast.marshall.M_Block64;
import com.solrilor.nfast.marshall.M_ByteBlock;
import com.solrilor.nfast.marshall.M_Cmd_Args_ChannelOpen;
import com.solrilor.nfast.marshall.M_Cmd_Args_ChannelUpdate;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ChannelOpen;
import com.solrilor.nfast.marshall.M_Cmd_Reply_ChannelUpdate;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_IV;
import com.solrilor.nfast.marshall.M_KeyID;
import com.solrilor.nfast.marshall.M_Mech_IV_Generic128;
import com.solrilor.nfast.marshall.M_Mech_IV_Generic64;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_Reply;

import java.io.ByteArrayOutputStream;

class Channel {
  /**
   * Handle of the live channel, or null when none is open; open() sets it from the reply, close()
   * clears it, and update() throws while it is null.
   */
  M_KeyID channelID = null;
  /**
   * Largest input the three-argument update() accepts in one command; the chunking update overload
   * and CipherType's submit methods split data into pieces of at most this size.
   */
  static final int CHANNEL_CMD_SIZE = 2048;

  /**
   * Sends an open command only when no channel is open; otherwise it sends nothing and returns
   * null. The return value is the IV reported back in the reply, or null if the reply carries
   * none.
   */
  synchronized byte[] open(long mech, long mode, M_KeyID id, byte[] iv) {
    int df = Utils.getDebug ().debugFunc (this, "open", new Long(mech), new Long(mode), id, iv);
    try {
      byte[] ret = null;

      if (channelID == null) {
        M_Command command = new M_Command();
        M_Cmd_Args_ChannelOpen args1 = new M_Cmd_Args_ChannelOpen();
        // ChannelOpen command
        command.cmd = 71L;
        command.args = args1;
        args1.mech = mech;
        args1.mode = mode;
        args1.module = new M_ModuleID (0L);
        args1.type = 0L;
        args1.flags = 0L;

        if (id != null) {
          args1.key = id;
          // use the given key
          args1.flags |= 1L;
        }

        if (iv != null) {
          // an IV is supplied
          args1.flags |= 2L;
          M_IV giv = new M_IV();
          args1.given_iv = giv;
          giv.mech = mech;
          // The IV length picks the 64- or 128-bit block wrapper; any other length throws before
          // the command is sent.
          if (iv.length == 8)
          {
            M_Mech_IV_Generic64 giv64 = new M_Mech_IV_Generic64();
            giv.iv = giv64;
            giv64.iv = new M_Block64();
            giv64.iv.value = iv;
          }
          else if (iv.length == 16)
          {
            M_Mech_IV_Generic128 giv128 = new M_Mech_IV_Generic128();
            giv.iv = giv128;
            giv128.iv = new M_Block128();
            giv128.iv.value = iv;
          }
          else
          {
              throw new RuntimeException("ASSERT: Bad iv length " + iv.length + " in Channel.open()");
          }
        }

        M_Reply reply = Utils.transact(command);
        M_Cmd_Reply_ChannelOpen res = (M_Cmd_Reply_ChannelOpen)reply.reply;

        // The IV bytes from the reply become the return value; an IV of any other wrapper type
        // throws after the channel may already exist.
        if (res.new_iv != null && res.new_iv.iv != null) {
          if (res.new_iv.iv instanceof M_Mech_IV_Generic64)
          {
            M_Mech_IV_Generic64 iv64 = (M_Mech_IV_Generic64)(res.new_iv.iv);
            ret = iv64.iv.value;
          }
          else if (res.new_iv.iv instanceof M_Mech_IV_Generic128)
          {
            M_Mech_IV_Generic128 iv128 = (M_Mech_IV_Generic128)(res.new_iv.iv);
            ret = iv128.iv.value;
          }
          else
          {
             throw new RuntimeException("ASSERT: Bad iv returned from Channel.open() - " + res.new_iv.iv.getClass().getName());
          }
        }

        channelID = res.idch;
        if (channelID != null)
          Utils.getDebug ().reportDebugMessage (4, "created channelID " + channelID.value);
      }
      Utils.getDebug ().debugFuncEnd (df, ret);
      return ret;
    }
    catch (RuntimeException ex) {
      Utils.getDebug ().debugFuncException (df, ex);
      throw ex;
    }
  }

  boolean isOpen () {
    return channelID != null;
  }

  /**
   * Sends one block, at most CHANNEL_CMD_SIZE bytes, and returns the raw reply; canfail is passed
   * through to Utils.transact.
   */
  synchronized M_Reply update(byte[] b, boolean last, boolean canfail) {
    int df = Utils.getDebug ().debugFunc (this, "update", b, new Boolean (last), new Boolean (canfail));
    try {
      if (channelID == null)
        throw new RuntimeException ("ASSERT: In channelUpdate with null channelID");

      // A null input becomes an empty block, so a final call with no data still sends the closing
      // command.
      if (b == null)
        b = new byte [0];
      if (b.length > CHANNEL_CMD_SIZE)
        throw new RuntimeException ("Byte array too large, length " + b.length);

      M_Command command = new M_Command();
      M_Cmd_Args_ChannelUpdate args1 = new M_Cmd_Args_ChannelUpdate();
      // ChannelUpdate command
      command.cmd = 72L;
      command.args = args1;
      args1.flags = last ? 1 : 0;
      args1.idch = channelID;
      args1.input = new M_ByteBlock(b);

      M_Reply reply = Utils.transact(command, canfail);

      // Closing happens only after transact returns; if transact throws, channelID stays set.
      if (last)
        close ();

      Utils.getDebug ().debugFuncEnd (df, null, reply);
      return reply;
    }
    catch (RuntimeException ex) {
      Utils.getDebug ().debugFuncException (df, ex);
      throw ex;
    }
  }

  // pushes the data through the channel in chunks of at most CHANNEL_CMD_SIZE bytes
  synchronized void update (byte[] b, int offset, int len) {
    byte[] data = null;
    while (len > 0) {
      int copysize = len > CHANNEL_CMD_SIZE ? CHANNEL_CMD_SIZE : len;
      // The same buffer serves every full chunk; a new one is allocated only when the size
      // changes, which happens for the shorter trailing chunk.
      if (data == null || copysize != data.length)
        data = new byte[copysize];
      System.arraycopy (b, offset, data, 0, copysize);
      offset += copysize;
      len -= copysize;
      update (data, false, false);
    }
  }

  /**
   * Returns only the output bytes of the reply, so a reply with no output field would fail here.
   */
  synchronized byte[] update (byte[] b, boolean last) {
    M_Reply reply = update (b, last, false);
    M_Cmd_Reply_ChannelUpdate res = (M_Cmd_Reply_ChannelUpdate)reply.reply;
    return res.output.value;
  }

  // writes the output to the given stream; used by CipherType
  synchronized M_Reply update(byte[] b, boolean last, ByteArrayOutputStream out) {
    M_Reply reply = update (b, last, false);
    M_Cmd_Reply_ChannelUpdate res = (M_Cmd_Reply_ChannelUpdate)reply.reply;
    out.write (res.output.value, 0, res.output.value.length);
    return reply;
  }

  /**
   * Destroys the channel only if one is open, so repeated calls are harmless.
   */
  synchronized void close() {
    int df = Utils.getDebug ().debugFunc (this, "close");
    try {
      if (channelID != null) {
        Utils.destroy (channelID);
        channelID = null;
      }
    }
    catch (RuntimeException ex) {
      Utils.getDebug ().debugFuncException (df, ex);
      throw ex;
    }
    Utils.getDebug ().debugFuncEnd (df, null);
  }

  /**
   * Destroys a channel still open when the object is collected.
   */
  protected void finalize () throws Throwable {
    int df = Utils.getDebug ().debugFunc (this, "finalize");
    try {
      super.finalize();
      close();
      Utils.getDebug ().debugFuncEnd (df, null);
    }
    catch (RuntimeException ex) {
      Utils.getDebug ().debugFuncException (df, ex);
      throw ex;
    }
  }
}
