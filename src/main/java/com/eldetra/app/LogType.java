/*
 * Three constants; no fields or methods are attached to them.
 */
package com.eldetra.app;

public enum LogType {
	LOG_SIGN_FAILED_REGENERATE,
	LOG_SIGN_FAILED_PUBLIC,
	LOG_SIGN_FAILED_SIGN
}
