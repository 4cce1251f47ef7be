/*
 * Holds a list of premium summary rows under the JSON key named after the field.
 */
package in.co.dradatro.app.models;

import java.util.List;

public class ObjPremiumSummeryList {
    public List<ObjWeoMotPremiumSummaryUser> objWeoMotPremiumSummaryUser;
}
