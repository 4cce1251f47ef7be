/*
 * Gson model for a field rule pairing a field name with a regex and an error message.
 */
package in.co.dradatro.app.models;

import com.google.gson.annotations.SerializedName;

public class BajajFieldValidator {

   
	public int id;
	
	@SerializedName("fieldName")
	public String name;
	
	@SerializedName("errorMessage")
	public String message;
	
	public String regex;
	
	
	public String remark;

}
