/*
 * Pairs the position and name of a basket with those of a product; none of the fields carry
 * annotations.
 */
package in.co.dradatro.app.models;

public class ProductDetails {

    public int basketPosition;

    public int productPosition;

    public String basketName;

    public String productName;

}
