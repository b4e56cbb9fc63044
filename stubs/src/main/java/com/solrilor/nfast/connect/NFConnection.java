/* Stand-in for the HSM maker's client library: connection, written from its callers; in-process, it hands every command to the HSM stand-in. */
package com.solrilor.nfast.connect;

import com.solrilor.nfast.hsm.Hsm;
import com.solrilor.nfast.marshall.Debug;
import com.solrilor.nfast.marshall.M_ClientID;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.MarshallTypeError;

public class NFConnection {
	private static final Debug debug = new Debug();
	private M_ClientID client;

	/** Opens a connection with a new client. */
	public NFConnection() {
		newClient();
	}

	/** Opens a connection without a client; existingClient or newClient gives it one. */
	public NFConnection(int flags) {
	}

	public static Debug getDebug() {
		return debug;
	}

	public M_Reply transact(M_Command c)
		throws MarshallTypeError, ConnectionClosed, CommandTooBig, ClientException
	{
		return Hsm.get().transact(this, c);
	}

	public M_ClientID getClient() {
		return client;
	}

	public void newClient() {
		client = Hsm.get().newClient();
	}

	/** Attaches to a client opened before, so its objects can be used. */
	public void existingClient(M_ClientID cid) {
		client = cid;
	}
}
