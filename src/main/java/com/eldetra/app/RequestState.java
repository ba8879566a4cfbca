package com.eldetra.app;

/**
 * What the user must give to approve a request.
 */
public enum RequestState {
	APPROVE,
	BIOMETRIC,
	PIN,
	PIN_AND_BIOMETRIC
}
