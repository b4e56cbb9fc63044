/* Plain in-process stand-in for the HSM: module enquiry and object destruction. */
package com.solrilor.nfast.hsm;

import com.solrilor.nfast.connect.NFConnection;
import com.solrilor.nfast.marshall.M_Cmd_Args_Destroy;
import com.solrilor.nfast.marshall.M_Cmd_Args_NewEnquiry;
import com.solrilor.nfast.marshall.M_Cmd_Reply_NewEnquiry;
import com.solrilor.nfast.marshall.M_Command;
import com.solrilor.nfast.marshall.M_EnqVer_Data_One;
import com.solrilor.nfast.marshall.M_EnqVer_Data_Six;
import com.solrilor.nfast.marshall.M_EnquiryDataOne;
import com.solrilor.nfast.marshall.M_EnquiryDataSix;
import com.solrilor.nfast.marshall.M_ModuleFeatures;
import com.solrilor.nfast.marshall.M_ModuleID;
import com.solrilor.nfast.marshall.M_Reply;
import com.solrilor.nfast.marshall.M_Word;

class ModuleCommands {
	/** Module state of a module ready for work. */
	static final long STATE_USABLE = 2L;

	/**
	 * Module 0 is the hardserver: it answers with the number of modules as module and the data of
	 * module 1. A module number past the last gives InvalidParameter. Level 6 adds the feature word.
	 */
	static void newEnquiry(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_NewEnquiry a = (M_Cmd_Args_NewEnquiry) c.args;
		long n = a.module == null ? 0 : a.module.value;
		int count = hsm.moduleCount();
		if (n < 0 || n > count)
			throw new HsmError(2L, "no module " + n); // InvalidParameter
		M_Cmd_Reply_NewEnquiry rep = new M_Cmd_Reply_NewEnquiry();
		rep.module = new M_ModuleID(n == 0 ? count : n);
		long m = n == 0 ? 1 : n;
		if (m <= count) {
			if ("false".equalsIgnoreCase(hsm.moduleSetting(m, "released"))) // unset: released
				rep.flags = 0x20000L;
			String[] v = hsm.moduleSetting(m, "firmware").split("\\.");
			M_EnquiryDataOne one = new M_EnquiryDataOne();
			one.releasemajor = new M_Word(Long.parseLong(v[0]));
			one.releaseminor = new M_Word(v.length > 1 ? Long.parseLong(v[1]) : 0);
			one.releasepatch = new M_Word(v.length > 2 ? Long.parseLong(v[2]) : 0);
			one.esn = hsm.moduleSetting(m, "esn");
			one.state = STATE_USABLE;
			if (a.level == 6L) {
				M_EnqVer_Data_Six d = new M_EnqVer_Data_Six();
				d.one = one;
				d.six = new M_EnquiryDataSix();
				d.six.features = new M_ModuleFeatures();
				d.six.features.features = Long.decode(hsm.moduleSetting(m, "features")).longValue();
				rep.data = d;
			} else {
				M_EnqVer_Data_One d = new M_EnqVer_Data_One();
				d.one = one;
				rep.data = d;
			}
		}
		r.reply = rep;
	}

	static void destroy(Hsm hsm, NFConnection conn, M_Command c, M_Reply r) {
		M_Cmd_Args_Destroy a = (M_Cmd_Args_Destroy) c.args;
		hsm.get(a.key);
		hsm.remove(a.key.value);
	}
}
