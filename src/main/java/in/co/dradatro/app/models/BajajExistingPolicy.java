/*
 * Plain holder for details of an earlier insurance policy. toString prints only five of its
 * fields, each label joined directly onto the previous value, e.g. "{ existingPolicy:
 * AexistingInsurerName: B...".
 */
package in.co.dradatro.app.models;

public class BajajExistingPolicy {

	public String existingPolicy;

	public String currentNCB;

	public String existingPolicyExpiryDate;

	public boolean ncbCalculated;

	public int transferOfOwneship;

	public int claimsExistingPolicy;

	public String ncbExistingPolicy;

	public String existingInsurerName;

	public int existingInsurerId;

	public String existingPolicyNumber;

	public String existingPolicyTenure;

	public String polType;

	public String numberOfClaims;

	public String claimBonus;
	
	@Override
	  public String toString()
	  {
	    return "{ existingPolicy: " + existingPolicy 
	      + "existingInsurerName: " + existingInsurerName 
		  + "existingPolicyNumber: " + existingPolicyNumber 
		  + "numberOfClaims: " + numberOfClaims
		  + "claimBonus: " + claimBonus + "}";
	  }

}
