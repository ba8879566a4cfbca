package com.eldetra.app;

/**
 * Animation to use when switching pages
 */
public enum AnimType
{
    /**
     * No animation, so the new page replaces the old one at once.
     */
    NONE,
    NEXT,
    PREV
}
