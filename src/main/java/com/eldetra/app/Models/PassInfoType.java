package com.eldetra.app.Models;

/**
 * Passport fields read from the MRZ; the OCR engine fills them in place (by field name).
 */
public class PassInfoType {
    public String DocumentNum;
    public String DateofBirth;
    public String DateofExpiry;
    /** The whole MRZ text as recognised */
    public String OriginalCharactor;
}
