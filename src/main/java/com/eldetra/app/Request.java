package com.eldetra.app;

/**
 * A relying party's request waiting for the user's approval.
 */
public final class Request {

    /*package*/ final String rpName;
    /*package*/ final String title;
    /** Seconds the user has to answer */
    /*package*/ final int timeout;
    /*package*/ final String descriptionCaption;
    /*package*/ final String descr;
    /** Relying party logo (image bytes), may be empty */
    /*package*/ final byte[] logo;

    public Request(
            String rpName,
            String title,
            int timeout,
            String descriptionCaption,
            String descr,
            byte[] logo) {
        this.rpName = rpName;
        this.title = title;
        this.timeout = timeout;
        this.descriptionCaption = descriptionCaption;
        this.descr = descr;
        this.logo = logo;
    }

}
