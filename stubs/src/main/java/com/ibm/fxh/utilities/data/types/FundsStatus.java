// Stand-in for FTM's com.ibm.fxh.utilities.data.types.FundsStatus: whether funds moved, by FTM's code.
package com.ibm.fxh.utilities.data.types;

public enum FundsStatus {
	SUCCESSFUL('Y'), FAILED('N');

	private final char code;

	FundsStatus(char code) {
		this.code = code;
	}

	public static FundsStatus asFundsStatus(char code) {
		for (FundsStatus status : values()) {
			if (status.code == code) {
				return status;
			}
		}
		throw new IllegalArgumentException("no funds status " + code);
	}
}
