/*
 * Joins the messages along a throwable's cause chain with " > ", stopping at the first null
 * message or null cause, so two causes give "outer > inner > ".
 */
package de.evlabex.accept.sdk.util;

public class ExceptionsChainExpander {
    public final static String expandMessages(Throwable e) {
        if (e == null) {
            return "";
        }
        if (e.getMessage() == null){
            return "";
        }
        else {
            return e.getMessage() + " > " + expandMessages(e.getCause());
        }
    }
}
