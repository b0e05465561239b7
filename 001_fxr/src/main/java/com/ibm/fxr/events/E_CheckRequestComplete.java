/*
 * Defines an event named after its own class, built with default or caller-supplied severity and
 * priority. Its raise method checks four of its seven transaction and acknowledgement fields with
 * ContextData.assertNotNull, stores all seven under fixed keys, then calls the base raise.
 */
package com.ibm.fxr.events;

import com.ibm.broker.plugin.MbException;
import com.ibm.fxh.event.ContextData;
import com.ibm.fxh.event.RaisedEvent;

public class E_CheckRequestComplete extends RaisedEvent {

	// Global variable for copyright ----------------------------
	private static final String COPYRIGHT = 
			"Licensed Materials - Property of Northwind "
					+ "Copyright Northwind 2018. All Rights Reserved. "
					+ "US Government Users Restricted Rights- "
					+ "Use, duplication or disclosure restricted by GSA ADP Schedule "
					+ "Contract with Northwind.";

	public E_CheckRequestComplete() {
		// Defaults are severity "10" and priority "50".
		this("10", "50");
	}

	public E_CheckRequestComplete(String severity, String priority) {
		super(E_CheckRequestComplete.class.getSimpleName());
		setSeverity(severity);
		setPriority(priority);
	}

	
	public void raise(String ack_txn_id, String ack_txn_type, String interim_ack, String out_txn_class, String out_txn_type, String transaction, String txn_type) throws MbException {
		// The three acknowledgement fields are not checked here.
		ContextData.assertNotNull(out_txn_class);
		ContextData.assertNotNull(out_txn_type);
		ContextData.assertNotNull(transaction);
		ContextData.assertNotNull(txn_type);

		addContext("ACK_TXN_ID", ack_txn_id);
		addContext("ACK_TXN_TYPE", ack_txn_type);
		addContext("INTERIM_ACK", interim_ack);
		addContext("OUT_TXN_CLASS", out_txn_class);
		addContext("OUT_TXN_TYPE", out_txn_type);
		addContext("TRANSACTION", transaction);
		addContext("TXN_TYPE", txn_type);
		
		// Called last, so all seven context entries are added before the base raise runs.
		super.raise();
	}

}
