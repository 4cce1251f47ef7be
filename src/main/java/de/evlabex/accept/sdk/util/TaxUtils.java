package de.evlabex.accept.sdk.util;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.model.Payment;
import de.evlabex.accept.sdk.model.PaymentItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TaxUtils {

    private static final String TAG = TaxUtils.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final int DISCOUNT_SCALE = 4;

    private static BigDecimal one = new BigDecimal("1");
    private static BigDecimal hundred = new BigDecimal("100");


     /*
     * Calculate tax
     *
     * @param totalItemsAmount  amount, to which tax will be calculated
     * @param taxRate           tax rate as a fraction (e.g. 0.2 for 20 %)
     * @param itemsTaxInclusive determine whether taxes are included in items price or not
     *                          (true – included, false – not included)
     *@return tax
     */
    public static BigDecimal getPaymentItemTax(final BigDecimal totalItemsAmount, float taxRate, boolean itemsTaxInclusive) {

        BigDecimal itemTax;

        if (itemsTaxInclusive) {

//result = ((( amount * 100)  * taxRate ) / (1 + taxrate  ) ) / 100
            itemTax = totalItemsAmount
                    .multiply(hundred)
                    .multiply(new BigDecimal(String.valueOf(taxRate)))
                    .divide(one.add(new BigDecimal(String.valueOf(taxRate))), 5)
                    .divide(hundred, 5, RoundingMode.DOWN)
                    .setScale(2, RoundingMode.DOWN);

        } else {
//result = ((amount * 100) * taxRate) / 100
            itemTax = totalItemsAmount
                    .multiply(hundred).setScale(2,RoundingMode.HALF_UP)
                    .multiply(new BigDecimal(String.valueOf(taxRate))).setScale(2,RoundingMode.HALF_UP)
                    .setScale(0,RoundingMode.HALF_EVEN)
                    .divide(hundred);

        }

        return itemTax;
    }


    public static BigDecimal getServiceChargeTax(final BigDecimal sc, float taxRate, boolean taxInclusive) {
        BigDecimal scTax;

        if (taxInclusive) {
            // The net is truncated to cents and the tax is the remainder, so net + tax always
            // equals sc: 10.01 at 0.2 gives net 8.34 and tax 1.67.
            BigDecimal scNet = sc.divide(one.add(new BigDecimal(Float.toString(taxRate))), 2, BigDecimal.ROUND_DOWN);
            scTax = sc.subtract(scNet);
            return scTax;

        } else {
            scTax = getPaymentItemTax(sc, taxRate, false);
            return scTax;
        }

    }


    /*
    This method calculate itemTax and it's itemNetto from itemTotalAmount due to item`s itemTaxRate and it`s itemTaxation
     * @param itemTotalAmount  amount, to which tax will be calculated
     * @param itemTaxRate           tax rate as a fraction
     * @param itemTaxation determine whether taxes are included in items price or not
     *                          (true – included, false – not included)
     */

    public static BigDecimal getPaymentItemNetto(final BigDecimal itemTotalAmount, float itemTaxRate, boolean itemTaxation) {
        BigDecimal itemNetto;
        if (itemTaxation){
            BigDecimal itemTax = getPaymentItemTax(itemTotalAmount, itemTaxRate, itemTaxation);//gets Tax
            itemNetto = itemTotalAmount.subtract(itemTax);//gets Netto

        } else {
            // With exclusive taxation the item price already is the net amount.
            itemNetto = itemTotalAmount;
        }
        return itemNetto;
    }


    /*This method calculates total amounts of all PaymentItems in paymentItems ArrayList with taking care of discount
       * @param paymentItems      list of all paymentItems
       * @param itemsTaxInclusive determine whether taxes are included in itemsAmount or not
       *                          (true – included, false – not included)
       * @param discount             discount as decimal number between 0 - 1, or null for none
       */

    public static BigDecimal getTotalItemsAmount(final List<PaymentItem> paymentItems, final boolean itemsTaxInclusive, final BigDecimal discount) {

        BigDecimal itemsNetto = BigDecimal.ZERO;
        BigDecimal itemsTax = BigDecimal.ZERO;
        BigDecimal totalItemsAmount;

        for (PaymentItem entry : paymentItems) {

            BigDecimal itemTotalPrice = entry.getTotalPrice(discount);

            final BigDecimal itemNetto = getPaymentItemNetto(itemTotalPrice,
                    entry.getTaxRate(),
                    itemsTaxInclusive);

            final BigDecimal itemTax = getPaymentItemTax(itemTotalPrice,
                    entry.getTaxRate(),
                    itemsTaxInclusive);

            itemsNetto = itemsNetto.add(itemNetto);

            itemsTax = itemsTax.add(itemTax);
        }

        // In exclusive mode the per-item taxes are thrown away and recomputed once per tax-rate
        // group, so rounding happens per rate, not per item. The list from getPrefTaxArray is
        // extended by groupPaymentItemsTax with any new rates.
        if (!itemsTaxInclusive){

            // exclusive taxes are calculated per tax rate group
            itemsTax = BigDecimal.ZERO;

            final List<PaymentItem> distinctItems = groupPaymentItemsTax(paymentItems, AcceptSDK.getPrefTaxArray());
            for (PaymentItem i : distinctItems) {
                BigDecimal itemTotalPrice = i.getTotalPrice(discount);

                final BigDecimal item = getPaymentItemTax(itemTotalPrice,
                        i.getTaxRate(),
                        false);
                itemsTax = itemsTax.add(item);
            }
        }

        // Inclusive: net + tax is the sum of item prices. Exclusive: item prices plus grouped
        // taxes.
        totalItemsAmount = itemsNetto.add(itemsTax);

        return totalItemsAmount;
    }


    /*This method calculate (sum up)   PaymentItem amount(quantity * itemPrice)implicitly calculating itemTax
       * @param paymentItem
       */
    public static BigDecimal getTotalItemAmount(final PaymentItem paymentItem) {
        BigDecimal itemAmount;
        // Adding to 0.00 keeps at least two decimals, since the exclusive tax may come back with
        // scale 0.
        final BigDecimal zero = new BigDecimal("0.00");

        final BigDecimal itemNetto = getPaymentItemNetto(paymentItem.getTotalPrice(),
                paymentItem.getTaxRate(),
                false);

        final BigDecimal itemTax = getPaymentItemTax(paymentItem.getTotalPrice(),
                paymentItem.getTaxRate(),
                false);

        itemAmount = zero.add(itemNetto).add(itemTax);
        return itemAmount;
    }


    /*This method checks if all Transaction taxes are inclusive or not (exclusive)
       * @return true - if the item prices plus tip and service charge equal the payment total, else false
       */
    public static boolean transactionTaxesInclusive(Payment payment) {
        return transactionTaxesInclusive(
                payment.getTip(),
                payment.getServiceCharge(),
                payment.isServiceChargeHidden(),
                payment.getPaymentItems(),
                payment.getTotalAmount());
    }


    public static boolean transactionTaxesInclusive(BigDecimal tip, BigDecimal paymentServiceCharge, boolean isServiceChargeHidden, List<PaymentItem> pItems, BigDecimal paymentTotalAmount) {
        BigDecimal createdPaymentAmount = new BigDecimal("0.00");
        BigDecimal serviceCharge = new BigDecimal("0.00");

        // A hidden service charge counts as zero.
        if(!isServiceChargeHidden){
            serviceCharge = paymentServiceCharge;
        }

        for (PaymentItem e :pItems) {
            createdPaymentAmount = createdPaymentAmount.add(e.getTotalPrice());
        }
        createdPaymentAmount = createdPaymentAmount.add(tip).add(serviceCharge);
        // compareTo ignores scale, so 10.0 and 10.00 match. A total of exactly the item prices,
        // tip and service charge means no tax was added on top.
        return (createdPaymentAmount.compareTo(paymentTotalAmount)==0);
    }


    /*This method generates rate(tax) as string with # digits decimal point
       * @param digits    number of digits, where is to put decimal point
       * @param taxRate   rate (tax) for converting
       * @return String of tax Rate
       */
    public static String taxRateToString(int digits, float taxRate) {
        if (Float.compare(taxRate, Float.valueOf("0")) == 0) {
            return "0";

        } else {
            // The float is widened to its exact binary value, and setScale(digits) removes that
            // noise. toPlainString avoids exponent form after stripping: 0.2 gives 20.00, then
            // 2E+1, then "20".
            BigDecimal rate = (new BigDecimal(taxRate * 100))
                    //setting scale to   digits after decimal point (round to "even" if half)
                    .setScale(digits, RoundingMode.HALF_EVEN)
                    //strip of trailing zeroes
                    .stripTrailingZeros();

            //print out as plain aka non-scientific string
            return rate.toPlainString();
        }
    }


    /*
     * Calculates the service charge from the net amount of the payment items.
     *
     * @param serviceChargePercent  service charge rate applied to the net amount of the items
     * @param sCTaxRate             tax rate of the service charge
     * @param paymentItemsTaxation  true for net taxation (item taxes not included in their prices)
     * @param paymentItems          list of PaymentItems
     * @param tempTaxArray          list of tax rates, extended with the rates of the items
     * @return service charge rounded to 2 decimal places
     */
    public static BigDecimal getServiceCharge(float serviceChargePercent, float sCTaxRate, boolean paymentItemsTaxation, List<PaymentItem> paymentItems, ArrayList<Float> tempTaxArray) {

        // The net amount is scaled to cents. The flag is inverted: paymentItemsTaxation true means
        // prices exclude tax, so their net is the price itself.
        final BigDecimal serviceChargeAmount = getPaymentItemsNetAmount(paymentItems,
                !paymentItemsTaxation,
                tempTaxArray)
                .multiply(new BigDecimal("100"));

        final BigDecimal serviceChargePercentVal = new BigDecimal(String.valueOf(serviceChargePercent));

        final BigDecimal percentAmount = serviceChargeAmount.multiply(serviceChargePercentVal);

        BigDecimal serviceCharge = percentAmount;

        if (paymentItemsTaxation) {
            // Net 50.00 at 0.1 gives 5000 * 0.1 = 500.0, then 5.00, and the exclusive tax is added
            // after grouping with the items of the same rate.
            serviceCharge = serviceCharge.divide(new BigDecimal("100"), 2, BigDecimal.ROUND_HALF_EVEN);

            BigDecimal exclusiveSCTax;

            List<PaymentItem> SCItems = groupPaymentItemsTax(paymentItems, tempTaxArray);
            //Gets exclusive tax of SC using taxRate from SCItems
            exclusiveSCTax = getSCExclusiveTax(SCItems, sCTaxRate, serviceCharge);

            serviceCharge = serviceCharge.add(exclusiveSCTax).setScale(2, RoundingMode.HALF_EVEN);

        } else {
            // Gross branch stays in whole cents. 500 at a service-charge tax rate of 0.2 gives 500
            // + 100 = 600, which is truncated to 6.00.
            serviceCharge = serviceCharge.setScale(0, BigDecimal.ROUND_HALF_EVEN);

            if (sCTaxRate != 0) {
                final BigDecimal percentTaxSC = serviceCharge.multiply(new BigDecimal(String.valueOf(sCTaxRate)));
                final BigDecimal percentTaxSC2 = percentTaxSC.setScale(0, BigDecimal.ROUND_HALF_EVEN);
                final BigDecimal sCPercentWithTax = serviceCharge.add(percentTaxSC2);

                serviceCharge = (sCPercentWithTax.divide(new BigDecimal("100"), 2, BigDecimal.ROUND_DOWN));
            } else {
                serviceCharge = (serviceCharge.divide(new BigDecimal("100"), 2, BigDecimal.ROUND_DOWN));
            }
        }

        return serviceCharge;
    }


        /*This method calculates the ServiceCharge net amount from the net amount of its PaymentItems
        *
        * @param sCPercent, service charge rate applied to the net amount of the items
        *
        * @param paymentItems, which may contain some PaymentItems
        *
        * @param isSCForPaymentItemTaxInclusive, is true if item taxes are included in their prices
        *
        * return  sCNetAmount, service charge net amount rounded to 2 decimal places
        */
    public static BigDecimal getServiceChargeNetAmount(float sCPercent, List<PaymentItem> paymentItems, boolean isSCForPaymentItemTaxInclusive, ArrayList<Float> tempTaxArray) {
        BigDecimal pItemsNetAmount = getPaymentItemsNetAmount(paymentItems, isSCForPaymentItemTaxInclusive, tempTaxArray);

        BigDecimal sCNetAmount = pItemsNetAmount.multiply(new BigDecimal(String.valueOf(sCPercent)));

        sCNetAmount = sCNetAmount.setScale(2, BigDecimal.ROUND_HALF_EVEN);

        return sCNetAmount;
    }


    /*
       * This method get netto amount of all PaymentItems in paymentItems ArrayList
       * from their total price by substracting implicitly calculated taxes from their total price
       *
       * @param paymentItems      list of all PaymentItems
       * @param itemsTaxInclusive determine whether taxes are included in itemsAmount or not
       *                          (true – included, false – not included)
       *
       * return pItemsNetto, is netto value of desired paymentItems
       */
    public static BigDecimal getPaymentItemsNetAmount(List<PaymentItem> paymentItems, boolean itemsTaxInclusive, ArrayList<Float> tempTaxArray) {
        BigDecimal pItemsNetto = new BigDecimal("0");
        // Net is taken per tax-rate group, so inclusive-tax rounding happens once per rate.
        // Unknown rates are appended to tempTaxArray.
        final List<PaymentItem> distinctItems = groupPaymentItemsTax(paymentItems, tempTaxArray);

        for (PaymentItem e : distinctItems){
            pItemsNetto = pItemsNetto.add(getPaymentItemNetto(e.getTotalPrice(), e.getTaxRate(), itemsTaxInclusive));
        }
        return pItemsNetto;
    }



    /** This method computes payment's gross amount by adding PaymentItems`
     * getTotalPrice()s
     *
     * @param payment       desired Payment to count it's gross amount
     * @return pgAmount     Payment's gross amount
     */
    public static BigDecimal getPaymentItemsGrossAmount(Payment payment) {
        BigDecimal pgAmount = BigDecimal.ZERO;

        for (PaymentItem e : payment.getPaymentItems()) {
            pgAmount = pgAmount.add(e.getTotalPrice());
        }
        return pgAmount;
    }



    /**
     * Merges items by exact Float equality of the tax rate into one PaymentItem per rate, with
     * quantity 1, null name and the summed undiscounted total price. tempTaxArray is changed in
     * place: new rates are appended, and 0 is added when it stays empty. An empty item list gives
     * an empty result.
     */
    public static List<PaymentItem> groupPaymentItemsTax(final List<PaymentItem> paymentItems, ArrayList<Float> tempTaxArray) {
            /*
       * method for grouping Payment items with the same Tax Rate into one item per rate,
       * sorted from lowest to highest rate; unknown rates are added to tempTaxArray
       *
       * @param paymentItems, list of all Payment items
       */
        HashMap<Float,BigDecimal> distinctButSameTaxPItemsPrice = new HashMap<>();

        for(int i = 0; i < paymentItems.size(); i++) {
            Float tax = paymentItems.get(i).getTaxRate();

            //ArrayList of taxRates
            if(!tempTaxArray.contains(tax)) {
                tempTaxArray.add(tax);
            }

            if(!distinctButSameTaxPItemsPrice.containsKey(tax)) {
                //if tax is not in Hashmap, put tax as key and price as value
                distinctButSameTaxPItemsPrice.put(tax, paymentItems.get(i).getTotalPrice());

            } else{
                //removes the entry of the tax and adds its price to the price of this item
                BigDecimal tp = distinctButSameTaxPItemsPrice.get(tax);
                distinctButSameTaxPItemsPrice.remove(tax);

                BigDecimal newPrice = tp.add(paymentItems.get(i).getTotalPrice());

                //puts tax at key place and price as value into Hashmap
                distinctButSameTaxPItemsPrice.put(tax, newPrice);
            }
        }

        List<PaymentItem> itemList = new ArrayList<>();

        if(tempTaxArray.size() == 0) {
            tempTaxArray.add(0F);
        }

        // Collecting in tempTaxArray order only decides which keys are kept. The sort below fixes
        // the final order as ascending by rate.
        for(int i = 0; i < tempTaxArray.size(); i++)
        {
            //going from 1st element to last element
            final Iterator<Float> keySetIterator = distinctButSameTaxPItemsPrice.keySet().iterator();
            while (keySetIterator.hasNext())
            {
                final Float key = keySetIterator.next();
                if(tempTaxArray.get(i).equals(key)) {
                    //create grouped PaymentItem
                    final PaymentItem pItem = new PaymentItem(1, null, distinctButSameTaxPItemsPrice.get(key), key);
                    itemList.add(pItem);
                }
            }
        }

        PaymentItemComparator comparator = new PaymentItemComparator();
        Collections.sort(itemList, comparator);

        return itemList;
    }



    public static String getTaxToStringWithPercent(float taxRate) {
        final Float tax = taxRate * 100;

        return format(tax) + "%";
    }

    public static String format(double value) {
        // Whole numbers print without a decimal point (19.0 prints as "19"). Others use Java's
        // double text, e.g. "7.5".
        if(value == (long) value){
            return String.format("%d",(long)value);
        } else{
            return String.format("%s",value);
        }
    }


        /*
       * Calculates the exclusive tax of the ServiceCharge. If a group of PaymentItems has the same tax rate
       * as the ServiceCharge, the tax of the group together with sCNetAmount minus the tax of the group alone
       * is returned; otherwise the tax of sCNetAmount alone.
       *
       * @param groupedPaymentItems   an ArrayList of paymentItems grouped by taxRate into 1 Item
       * @param sCTaxPercent          tax rate of the ServiceCharge
       * @param sCNetAmount           net amount of the ServiceCharge
       */


    public static BigDecimal getSCExclusiveTax(List<PaymentItem> groupedPaymentItems, float sCTaxPercent, BigDecimal sCNetAmount) {
        BigDecimal totalTax = null;
        BigDecimal individualTaxes = null;

        for(PaymentItem e: groupedPaymentItems) {

            // Exact float comparison. The matching group's price and the service charge are taxed
            // together and the group's own tax is subtracted, so the service charge carries the
            // shared rounding. Group 10.00 with service charge 1.03 at 0.2 gives 2.21 - 2.00 =
            // 0.21.
            if(e.getTaxRate() == sCTaxPercent) {
                BigDecimal totalTaxForTaxGroup = e.getTotalPrice().add(sCNetAmount);
                totalTax = getPaymentItemTax(totalTaxForTaxGroup, sCTaxPercent, false);
                individualTaxes = getPaymentItemTax(e.getTotalPrice(), e.getTaxRate(), false);
                totalTax = totalTax.subtract(individualTaxes);
            }
        }


        // No group with the same rate: the service charge is taxed alone.
        if (totalTax == null) {
            totalTax = getPaymentItemTax(sCNetAmount, sCTaxPercent, false);
        }

        return totalTax;
    }



    public static BigDecimal discountToDecimal(float discount) {
        // Percent to fraction with 4 decimals, HALF_UP: 15 gives 0.1500 and 12.5 gives 0.1250.
        return new BigDecimal(discount / 100).setScale(DISCOUNT_SCALE, RoundingMode.HALF_UP);
    }

    public static BigDecimal getDiscountAmount(float discount, boolean taxInclusive, List<PaymentItem> items) {
        BigDecimal discountBigDecimal = discountToDecimal(discount);

        BigDecimal itemstotalAmount = getTotalItemsAmount(items, taxInclusive, null);
        BigDecimal itemstotalDiscountAmount = getTotalItemsAmount(items, taxInclusive, discountBigDecimal);

        // The discount amount is the undiscounted total minus the discounted total, so it includes
        // the tax effect of the discount.
        return itemstotalAmount.subtract(itemstotalDiscountAmount);
    }


    private static class PaymentItemComparator implements Comparator<PaymentItem> {

        /**
         * PaymentItems in itemList ordered from lowest tax to highest
        */
        @Override
        public int compare(PaymentItem pi1, PaymentItem pi2) {
            // Float.compare orders by ascending tax rate.
            return Float.compare(pi1.getTaxRate(), pi2.getTaxRate());
        }
    }

}
