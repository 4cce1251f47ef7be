/*
 * Holds four optional payment strings: a function id, a job id, a descriptor and an order number.
 * validate checks the set fields against length and character rules and returns the problems it
 * finds as one string.
 */
package de.evlabex.accept.sdk.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper class for Wisecore Payment Aditional Fields which can be send with each payment
 */

public class PaymentAdditionalFields {
    private String peFunctionId;
    private String peJobId;
    private String eeDescriptor;
    private String eeOrderNumber;

    public String getPeFunctionId() {
        return peFunctionId;
    }

    public void setPeFunctionId(String peFunctionId) {
        this.peFunctionId = peFunctionId;
    }

    public String getPeJobId() {
        return peJobId;
    }

    public void setPeJobId(String peJobId) {
        this.peJobId = peJobId;
    }

    public String getEeDescriptor() {
        return eeDescriptor;
    }

    public void setEeDescriptor(String eeDescriptor) {
        this.eeDescriptor = eeDescriptor;
    }

    public String getEeOrderNumber() {
        return eeOrderNumber;
    }

    public void setEeOrderNumber(String eeOrderNumber) {
        this.eeOrderNumber = eeOrderNumber;
    }

    @Override
    public String toString() {
        return "PaymentAdditionalFields{" +
                "peFunctionId='" + peFunctionId + '\'' +
                ", peJobId='" + peJobId + '\'' +
                ", eeDescriptor='" + eeDescriptor + '\'' +
                ", eeOrderNumber='" + eeOrderNumber + '\'' +
                '}';
    }

    /**
     * Simple and not exhaustive validation of the fields.
     * @return validation messages, empty if all fields are valid
     */
    public String validate(){
        // The pattern matches any character outside a–z and 0–9, ignoring case. A space, a hyphen
        // or an accented letter makes find() succeed.
        Pattern p = Pattern.compile("[^a-z0-9]", Pattern.CASE_INSENSITIVE);
        // Messages are appended one after another, and each fragment ends with a space so they
        // read as sentences.
        String message = "";
        // Null or empty fields are skipped, so an unset field never produces a message.
        if (peFunctionId != null && !peFunctionId.isEmpty()) {
            // The ids allow up to 32 characters, so 33 fails. Length and character problems are
            // reported separately, so one id can add two messages.
            if (peFunctionId.length() > 32) {
                message += "Function id can't be longer than 32 characters. ";
            }
            Matcher m = p.matcher(peFunctionId);
            if (m.find()) {
                message += "Function id contains non aplhanumeric characters. ";
            }
        }

        if (peJobId != null && !peJobId.isEmpty()) {
            if (peJobId.length() > 32) {
                message += "Job id can't be longer than 32 characters. ";
            }

            // For example, the job id "job-1" fails only here, on the hyphen, and adds "Job id
            // contains non aplhanumeric characters. ".
            Matcher m = p.matcher(peJobId);
            if (m.find()) {
                message += "Job id contains non aplhanumeric characters. ";
            }
        }

        // The descriptor and the order number are checked for length only, with a limit of 64. Any
        // characters are accepted.
        if (eeDescriptor != null && !eeDescriptor.isEmpty()) {

            if (eeDescriptor.length() > 64) {
                message += "Descriptor can't be longer than 64 characters. ";
            }
        }

        if (eeOrderNumber != null && !eeOrderNumber.isEmpty()) {

            if (eeOrderNumber.length() > 64) {
                message += "Order number can't be longer than 64 characters.";
            }
        }


        // An empty string means no rule was broken.
        return message;
    }
}
