/*
 * Describes packet 46 of type EPOS_GoOnline, which carries an issuer result, an issuer response
 * and an authorisation response code, plus two further text fields declared in buildData. Callers
 * construct it and then set values through the three typed setters, each of which writes one
 * tagged field through setValue. getTagStringCode names the five tags, and the two enums map fixed
 * numeric codes to names and back.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class EPOS_GoOnline_46 extends EPOSPacket {


    /**
     * Tags are 46 times 1000 plus an index from 0 to 4.
     */
    public static final int TAG_GOONLINE_RESULT = 46000;
    public static final int TAG_GOONLINE_ISSUER_RESPONSE = 46001;
    public static final int TAG_GOONLINE_ISSUER_AUTHORISATION_RESPONSE_CODE = 46002;
    public static final int TAG_GOONLINE_ISSUER_AUTHENTICATION_DATA = 46003;
    public static final int TAG_GOONLINE_ISSUER_SCRIPT = 46004;
    
    /**
     * Codes 3 and 4 have no constant, so from(3) and from(4) return null, as does any value not
     * listed.
     */
    public enum IssuerResult {
        UNABLE_TO_GO_ONLINE(0),
        FAILED_TO_GET_RESPONSE(1),
        SUCCESS(2),
        FAILED_TO_GET_EFT_RESPONSE(5),
        SUCCESS_EFT(6);
        
        private long value;
        IssuerResult(int value) {
            this.value = value;
        }
        
        public long getValue() {
            return value;
        }
        
        public static IssuerResult from(int value) {
            for (IssuerResult r : values()) {
                if (r.value == value)
                    return r;
            }
            return null;
        }
    }
    
    /**
     * Only 1 to 3 are defined, so from(0) returns null.
     */
    public enum IssuerResponse {
        APPROVED(1),
        DECLINED(2),
        REFERRED(3);
        
        private long value;
        IssuerResponse(int value) {
            this.value = value;
        }
        
        public long getValue() {
            return value;
        }     
        
        public static IssuerResponse from(int value) {
            for (IssuerResponse r : values()) {
                if (r.value == value)
                    return r;
            }
            return null;
        }
    }

    public EPOS_GoOnline_46() {
        super(PacketType.EPOS_GoOnline, 46, true);
    }

    @Override
    public boolean hasResponse() {
        return false;
    }

    @Override
    public void buildData() {
        // The three leading fields are fixed-length and adjacent, while addFS calls separate the
        // authorisation code, the authentication data and the script.
        addField(new LongField(TAG_GOONLINE_RESULT, 1));
        addField(new LongField(TAG_GOONLINE_ISSUER_RESPONSE, 1));
        addField(new AlphaField(TAG_GOONLINE_ISSUER_AUTHORISATION_RESPONSE_CODE, 2));
        addFS();
        addField(new AlphaField(TAG_GOONLINE_ISSUER_AUTHENTICATION_DATA, 32));
        addFS();
        addField(new AlphaField(TAG_GOONLINE_ISSUER_SCRIPT, 256));
    }

    @Override
    public String getTagStringCode(int tag) {
        String retStr;
        switch (tag) {
            case TAG_GOONLINE_RESULT:
                retStr = "RESULT";
                break;
            case TAG_GOONLINE_ISSUER_RESPONSE:
                retStr = "ISSUER_RESPONSE";
                break;
            case TAG_GOONLINE_ISSUER_AUTHORISATION_RESPONSE_CODE:
                retStr = "ISSUER_AUTHORISATION_RESPONSE_CODE";
                break;
            case TAG_GOONLINE_ISSUER_AUTHENTICATION_DATA:
                retStr = "ISSUER_AUTHENTICATION_DATA";
                break;
            case TAG_GOONLINE_ISSUER_SCRIPT:
                retStr = "ISSUER_SCRIPT";
                break;

            default: 
                retStr = super.getTagStringCode(tag);
                break;
        }
        return retStr;
    }

    /**
     * Writes the enum's long code, so SUCCESS_EFT stores 6. A null argument throws
     * NullPointerException before anything is written.
     */
    public void setIssuerResult(IssuerResult issuerResult) {
        setValue(TAG_GOONLINE_RESULT, issuerResult.getValue());
    }

    public void setIssuerResponse(IssuerResponse issuerResponse) {
        setValue(TAG_GOONLINE_ISSUER_RESPONSE, issuerResponse.getValue());
    }
    
    /**
     * The string is passed on as given, and no check against the two-character field length
     * happens here.
     */
    public void setIssuerAuthCode(String authCode) {
        setValue(TAG_GOONLINE_ISSUER_AUTHORISATION_RESPONSE_CODE, authCode);
    }
}
