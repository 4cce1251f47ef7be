package in.co.dradatro.app.models;

/**
 * Most amounts are ints, but ncbAmt and imtOut are strings and must be parsed before any
 * arithmetic.
 */
public class BajajPremiumDetails {
	
	public String bajajPremiumTransactionId;
	
	public int totalPremium;
	 
	public int finalPremium;
	
	public String ncbAmt;
	
	public int totalIev; // Total IEV
	
	public int totalOdPremium; // Total OD Premium
	
	public int totalActPremium; // Total Act Premium
	
	public int totalNetPremium; // Total Net Premium
	
	public int stampDuty; // Stamp Duty
	
	public int serviceTax; // Service Tax
	
	public String imtOut; // IMT Out
	
	public int collPremium;
	
	public int spDisc; // SP Disc
	
	public int addLoadPrem; // Add Load Prem 
	
	public int netPremium; // Net Premium
	
	

}
