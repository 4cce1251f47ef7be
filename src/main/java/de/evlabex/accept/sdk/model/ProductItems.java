/*
 * Holds the merchant's product rows, storing the given list itself without copying it. ProductItem
 * maps one row's three columns by name and ignores any column it does not know.
 */
package de.evlabex.accept.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

/**
 * The merchant's product list, read from a ';'-separated CSV file with a header line.
 */
public class ProductItems {

    private final List<ProductItem> products;

    public ProductItems(List<ProductItem> products) {
        this.products = products;
    }

    @Override
    public String toString() {
        return "ProductItems{" + products + '}';
    }

    /**
     * One CSV row.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPropertyOrder({"name", "price", "tax_rate"})
    public static class ProductItem {
        // Columns follow the JsonPropertyOrder above: name, then price, then tax_rate. Price and
        // tax rate are kept as unparsed text.
        @JsonProperty("name")
        public String name;

        @JsonProperty("price")
        public String price;

        @JsonProperty("tax_rate")
        public String taxRate;

        @Override
        public String toString() {
            // Rebuilds the row in that same column order, e.g. name "Tea", price "2.50" and tax
            // rate "7" give "Tea;2.50;7".
            return name + ";" + price + ";" + taxRate;
        }
    }
}
