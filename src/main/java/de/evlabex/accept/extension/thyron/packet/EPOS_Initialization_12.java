/*
 * Builds packet 12 of type EPOS_Initialize from a Level2Data object, copying fifteen terminal and
 * merchant settings into tagged fields in the constructor. buildData lays out the same fifteen
 * tags in a fixed order and with fixed lengths, and getTagStringCode names them. Its hasResponse
 * returns true, and it passes false as the third constructor argument.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.LongField;
import de.evlabex.accept.extension.thyron.model.Level2Data;

public class EPOS_Initialization_12  extends EPOSPacket {


    /**
     * Tags are 12 times 1000 plus an index from 0 to 14, one for each setValue call in the
     * constructor and one for each addField call in buildData.
     */
    public static final int TAG_INIT_SERIAL = 12000;
    public static final int TAG_INIT_TERMINAL_TYPE = 12001;
    public static final int TAG_INIT_TERM_COUNTRY_CODE = 12002;
    public static final int TAG_INIT_CAPABILITIES = 12003;
    public static final int TAG_INIT_ADDITIONAL = 12004;
    public static final int TAG_INIT_TERM_CURRENCY_CODE = 12005;
    public static final int TAG_INIT_TERM_CURRENCY_EXPO = 12006;
    public static final int TAG_INIT_MERCHANT_CATEGORY = 12007;
    public static final int TAG_INIT_MERCHANT_NAME = 12008;
    public static final int TAG_INIT_TRANS_CATEGORY_CODE = 12009;
    public static final int TAG_INIT_TIMEOUT1 = 12010;
    public static final int TAG_INIT_TIMEOUT2 = 12011;
    public static final int TAG_INIT_TIMEOUT3 = 12012;
    public static final int TAG_INIT_OPERATOR_PIN = 12013;
    public static final int TAG_INIT_MERCHANT_LANG = 12014;
    
    /**
     * Holds the Level2Data given to the constructor; the constructor reads it once, and no other
     * method of this class reads it.
     */
    Level2Data data;

    /**
     * A null data argument throws NullPointerException at the first getter call. The setValue
     * calls follow the same tag order as the fields in buildData.
     */
    public EPOS_Initialization_12(Level2Data data) {
        super(PacketType.EPOS_Initialize, 12, false);
        
        this.data = data;

        setValue(TAG_INIT_SERIAL, data.getTerminalSerial());
        setValue(TAG_INIT_TERMINAL_TYPE, data.getTerminalType());
        setValue(TAG_INIT_TERM_COUNTRY_CODE, data.getTerminalCountryCode());
        setValue(TAG_INIT_CAPABILITIES, data.getTerminalCapabilities());
        setValue(TAG_INIT_ADDITIONAL, data.getAdditionalCapabilities());
        setValue(TAG_INIT_TERM_CURRENCY_CODE, data.getCurrencyCode());
        setValue(TAG_INIT_TERM_CURRENCY_EXPO, data.getCurrencyExponent());
        setValue(TAG_INIT_MERCHANT_CATEGORY, data.getMerchantCategoryCode());
        setValue(TAG_INIT_MERCHANT_NAME, data.getMerchantNameLocation());
        setValue(TAG_INIT_TRANS_CATEGORY_CODE, data.getTransCategoryCode());
        setValue(TAG_INIT_TIMEOUT1, data.getTimeout1());
        setValue(TAG_INIT_TIMEOUT2, data.getTimeout2());
        setValue(TAG_INIT_TIMEOUT3, data.getTimeout3());
        setValue(TAG_INIT_OPERATOR_PIN, data.getOperatorPIN());
        setValue(TAG_INIT_MERCHANT_LANG, data.getMerchantLanguageCode());
    }

    @Override
    public boolean hasResponse() {
        return true;
    }

    @Override
    public void buildData() {
        
        
        // From SERIAL through MERCHANT_NAME the fields are fixed-length and adjacent with no
        // addFS, and their lengths sum to 69. From MERCHANT_NAME on, an addFS call follows each
        // field except the last one, MERCHANT_LANG.
        addField(new AlphaField(TAG_INIT_SERIAL, 8));
        addField(new LongField(TAG_INIT_TERMINAL_TYPE, 2));
        addField(new LongField(TAG_INIT_TERM_COUNTRY_CODE, 3));
        addField(new AlphaField(TAG_INIT_CAPABILITIES, 6));
        addField(new AlphaField(TAG_INIT_ADDITIONAL, 10));
        addField(new LongField(TAG_INIT_TERM_CURRENCY_CODE, 3));
        addField(new LongField(TAG_INIT_TERM_CURRENCY_EXPO, 1));
        addField(new LongField(TAG_INIT_MERCHANT_CATEGORY, 4));
        addField(new AlphaField(TAG_INIT_MERCHANT_NAME, 32));
        addFS();
        addField(new AlphaField(TAG_INIT_TRANS_CATEGORY_CODE, 1));
        addFS();
        addField(new LongField(TAG_INIT_TIMEOUT1, 4));
        addFS();
        addField(new LongField(TAG_INIT_TIMEOUT2, 4));
        addFS();
        addField(new LongField(TAG_INIT_TIMEOUT3, 4));
        addFS();
        addField(new LongField(TAG_INIT_OPERATOR_PIN, 4));
        addFS();
        addField(new AlphaField(TAG_INIT_MERCHANT_LANG, 2));
    }

    /**
     * Returns the name for each of the 15 tags and defers any other tag to the superclass.
     */
    @Override
    public String getTagStringCode(int tag) {
        String retStr;
        switch (tag) {
            case TAG_INIT_SERIAL:
                retStr = "SERIAL";
                break;
            case TAG_INIT_TERMINAL_TYPE:
                retStr = "TERMINAL_TYPE";
                break;
            case TAG_INIT_TERM_COUNTRY_CODE:
                retStr = "TERM_COUNTRY_CODE";
                break;
            case TAG_INIT_CAPABILITIES:
                retStr = "CAPABILITIES";
                break;
            case TAG_INIT_ADDITIONAL:
                retStr = "ADDITIONAL";
                break;
            case TAG_INIT_TERM_CURRENCY_CODE:
                retStr = "TERM_CURRENCY_CODE";
                break;
            case TAG_INIT_TERM_CURRENCY_EXPO:
                retStr = "TERM_CURRENCY_EXPO";
                break;
            case TAG_INIT_MERCHANT_CATEGORY:
                retStr = "MERCHANT_CATEGORY";
                break;
            case TAG_INIT_MERCHANT_NAME:
                retStr = "MERCHANT_NAME";
                break;
            case TAG_INIT_TRANS_CATEGORY_CODE:
                retStr = "TRANS_CATEGORY_CODE";
                break;
            case TAG_INIT_TIMEOUT1:
                retStr = "TIMEOUT1";
                break;
            case TAG_INIT_TIMEOUT2:
                retStr = "TIMEOUT2";
                break;
            case TAG_INIT_TIMEOUT3:
                retStr = "TIMEOUT3";
                break;
            case TAG_INIT_OPERATOR_PIN:
                retStr = "OPERATOR_PIN";
                break;
            case TAG_INIT_MERCHANT_LANG:
                retStr = "MERCHANT_LANG";
                break;                 
            default: 
                retStr = super.getTagStringCode(tag);
                break;
        }
        return retStr;
    }
    
}
