/*
 * One premium summary row, with every value kept as a String under its field-name key.
 */
package in.co.dradatro.app.models;

public class ObjWeoMotPremiumSummaryUser {
    public String paramRef;
    public String paramType;
    public String paramDesc;
    public String od;
    public String net;
    public String act;
}
