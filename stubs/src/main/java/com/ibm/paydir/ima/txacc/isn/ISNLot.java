// Stand-in for FTM's com.ibm.paydir.ima.txacc.isn.ISNLot: a lot of item sequence numbers.
package com.ibm.paydir.ima.txacc.isn;

public interface ISNLot {

	long getISN();
}
