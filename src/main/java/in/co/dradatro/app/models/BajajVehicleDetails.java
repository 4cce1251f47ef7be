/*
 * Plain vehicle record covering registration, make, model and subtype codes, engine and chassis
 * numbers, and location. Three static comparators sort lists by make, model or subtype name.
 * toString summarises five identifying fields for logging.
 */
package in.co.dradatro.app.models;

import java.util.Comparator;

public class BajajVehicleDetails implements Comparable<BajajVehicleDetails> {

	public String registrationNumber;
	
	public String vehicleMake;
	
	public String vehicleMakeCode;
	
	public String vehicleModel;
	
	public String vehicleModelCode;
	
	public String vehicleSubType;
	
	public String vehicleSubTypeCode;
	
	public String engineNumber;
	
	public String chasisNumber;
	
	public String registrationDate;
	
	public String carryingCapacity;
	
	public String cubicCapacity;
	
	public String color;
	
	public String fuel;
	
	public String manufaturingYear;
	
	public String financerName;
	
	public int vehicleLoan;
	
	/**
	 * String.compareTo is case-sensitive and compares UTF-16 code units, so a make starting "Z"
	 * sorts before one starting "a"; a null make on the first argument throws
	 * NullPointerException.
	 */
	public static Comparator<BajajVehicleDetails> BajajVehicleDetailsMakeComparator = new Comparator<BajajVehicleDetails>() {
	@Override
	public int compare(BajajVehicleDetails veh1, BajajVehicleDetails veh2) {
		String veh1String = veh1.vehicleMake;
		String veh2String = veh2.vehicleMake;
		return veh1String.compareTo(veh2String);
	}
	};
	/**
	 * Orders by vehicleModel with the same case-sensitive rule as the make comparator.
	 */
	public static Comparator<BajajVehicleDetails> BajajVehicleDetailsModelComparator = new Comparator<BajajVehicleDetails>() {
		@Override
		public int compare(BajajVehicleDetails veh1, BajajVehicleDetails veh2) {
			String veh1String = veh1.vehicleModel;
			String veh2String = veh2.vehicleModel;
			return veh1String.compareTo(veh2String);
		}
		};
		/**
		 * Orders by vehicleSubType with the same case-sensitive rule as the make comparator.
		 */
		public static Comparator<BajajVehicleDetails> BajajVehicleDetailsSubTypeComparator = new Comparator<BajajVehicleDetails>() {
			@Override
			public int compare(BajajVehicleDetails veh1, BajajVehicleDetails veh2) {
				String veh1String = veh1.vehicleSubType;
				String veh2String = veh2.vehicleSubType;
				return veh1String.compareTo(veh2String);
			}
			};

	public String state;
	
	public String city;
	
	public String zone;
	
	public String vehicleType;
	
	public String vehicleCode;

	@Override
	public String toString() {
		
		String sVehicleDetails;
		// Each label is wrapped in escaped quotes and a trailing "}" closes the text, e.g.
		// registration "R1" yields "Vehicle Details are:  \" registrationNumber: \"R1 ...}".
		sVehicleDetails = "Vehicle Details are: "
				+ " \" registrationNumber: \"" 	+   registrationNumber
				+ " \" vehicleMake: \""			+   vehicleMake
				+ " \" vehicleModel: \""		+   vehicleModel
				+ " \" vehicleSubType: \""		+   vehicleSubType
				+ " \" engineNumber: \""		+   engineNumber + "}";
		
		
		return sVehicleDetails;
	}

	@Override
	public int compareTo(BajajVehicleDetails another) {
		return 0;
	};
}
