/*
 * Gson model for an insurer that maps companyId and companyName. The static comparator orders
 * insurers by name with case-sensitive String.compareTo.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;

public class BajajInsurerDetails implements Comparable<BajajInsurerDetails> {
	
	@SerializedName("companyId")
	public int id;
	
	@SerializedName("companyName")
	public String name;
	
	public static Comparator<BajajInsurerDetails> BajajInsurerDetailsComparator = new Comparator<BajajInsurerDetails>() {
	@Override
	public int compare(BajajInsurerDetails c1, BajajInsurerDetails c2) {
		return c1.name.compareTo(c2.name);
	}
	};

	@Override
	public int compareTo(BajajInsurerDetails another) {
		return 0;
	};

}
