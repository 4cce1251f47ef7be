/*
 * Plain city record. The two static comparators order cities by city name or by state using
 * case-sensitive String.compareTo, and a null field on the first argument throws
 * NullPointerException.
 */
package in.co.dradatro.app.models;

import java.util.Comparator;

public class BajajCityDetails implements Comparable<BajajCityDetails> {
	
	public int cityID;
	
	public String city;
	
	public String state;
	
	public String zone;
	
	public static Comparator<BajajCityDetails> BajajCityDetailsComparator = new Comparator<BajajCityDetails>() {
	@Override
	public int compare(BajajCityDetails c1, BajajCityDetails c2) {
		return c1.city.compareTo(c2.city);
	}
	};
	public static Comparator<BajajCityDetails> BajajCityStateComparator = new Comparator<BajajCityDetails>() {
		@Override
		public int compare(BajajCityDetails c1, BajajCityDetails c2) {
			return c1.state.compareTo(c2.state);
		}
		};	
	

	
	@Override
	public int compareTo(BajajCityDetails another) {
		return 0;
	};

}
