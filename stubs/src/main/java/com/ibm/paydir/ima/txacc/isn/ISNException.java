// Stand-in for FTM's com.ibm.paydir.ima.txacc.isn.ISNException.
package com.ibm.paydir.ima.txacc.isn;

public class ISNException extends Exception {
}
