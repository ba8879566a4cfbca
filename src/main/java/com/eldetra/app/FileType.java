/*
 * Seven constants; no fields or methods are attached to them.
 */
package com.eldetra.app;

public enum FileType {
	PASSPORTPHOTO,
	SELFIEPHOTO,
	RESIDENCYPHOTO,
	RESIDENCYPDF,
	PERSONPHOTO,
	COUNTRIESJSON,
	RPLOGO
}
