/*
 * Describes the fields of packet 42 of type EPOS_GetTransactionAppData and lets callers turn
 * single bits on and off in its two one-byte flag fields. The constructor fixes the packet type
 * and number and stores the given response code. buildData lays out the twenty-one tagged fields
 * in a fixed order, with addFS calls between many of them, and getTagStringCode maps each of those
 * tags to a name. The four add and remove methods share one scheme: a flag byte whose top bit is
 * set counts as holding no bits, and a byte cleared to zero is written back as 0xFF instead.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.BasePacket;
import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.BigDecimalField;
import de.evlabex.accept.extension.thyron.fields.DateField;
import de.evlabex.accept.extension.thyron.fields.HexField;
import de.evlabex.accept.extension.thyron.fields.LongField;
import de.evlabex.accept.sdk.L;

public class EPOS_GetTransactionAppData_42 extends EPOSPacket {
    
    /**
     * Tags are 42 times 1000 plus a running index from 0 to 20, one for each field added in
     * buildData.
     */
    public static final int TAG_GETAPP_DATE = 42000;
    public static final int TAG_GETAPP_TRANSACTION_TYPE = 42001;
    public static final int TAG_GETAPP_AMOUNT = 42002;
    public static final int TAG_GETAPP_OTHER_AMOUNT = 42003;
    public static final int TAG_GETAPP_ACQUIRER_ID = 42004;
    public static final int TAG_GETAPP_TERMINAL_ID = 42005;
    public static final int TAG_GETAPP_MERCHANT_ID = 42006;
    public static final int TAG_GETAPP_APP_VERSION_NO = 42007;
    public static final int TAG_GETAPP_TAC_DEFAULT = 42008;
    public static final int TAG_GETAPP_TAC_DENIAL = 42009;
    public static final int TAG_GETAPP_TAC_ONLINE = 42010;
    public static final int TAG_GETAPP_RISK_MANAGMENT = 42011;
    public static final int TAG_GETAPP_FORCE_ONLINE = 42012;
    public static final int TAG_GETAPP_TARGET_PERCENTAGE = 42013;
    public static final int TAG_GETAPP_MAX_TARGET_PERCENTAGE = 42014;
    public static final int TAG_GETAPP_THRESHOLD_VALUE = 42015;
    public static final int TAG_GETAPP_FLOOR_LIMIT = 42016;
    public static final int TAG_GETAPP_TDOL = 42017;
    public static final int TAG_GETAPP_DDOL = 42018;
    public static final int TAG_GETAPP_CONSTRAINT_CHECKS = 42019;
    public static final int TAG_GETAPP_ADDITIONAL_CONSTRAINT = 42020;
  
       
    /**
     * Each constant is a single bit of the constraint-check flag byte, so several checks can be
     * held at once by OR-ing them into that byte.
     */
    public enum ConstraintChecksICC {
        AllowPINEntryBypass(1),
        CheckTransactionLog(2),
        CheckExceptionFile(4),
        AllowDCC(8);
        
        final int value;
        ConstraintChecksICC(int value) {
            this.value = value;
        }
        
        /**
         * Matches only a value equal to exactly one constant, so a combined mask such as 3
         * (AllowPINEntryBypass plus CheckTransactionLog) or 0 returns null.
         */
        public static ConstraintChecksICC from(int value) {
            for (ConstraintChecksICC d : values()) {
                if (d.getValue() == value) {
                    return d;
                }
            }
            return null;
        }
        
        public int getValue() {
            return value;
        }
    }
    
    /**
     * Each constant is a single bit of the additional-constraint flag byte, which is handled the
     * same way as the ConstraintChecksICC byte.
     */
    public enum AdditionalConstraintChecksICC {
        PerformQuickRefunds (1),
        PromptForGratuity (2) ;
        
        final int value;
        AdditionalConstraintChecksICC(int value) {
            this.value = value;
        }
        
        /**
         * Returns null for any value other than 1 or 2, including the combination 3.
         */
        public static AdditionalConstraintChecksICC from(int value) {
            for (AdditionalConstraintChecksICC d : values()) {
                if (d.getValue() == value) {
                    return d;
                }
            }
            return null;
        }
        
        public int getValue() {
            return value;
        }
    }

    public EPOS_GetTransactionAppData_42(BasePacket.ResponseCode responseCode) {
        super(PacketType.EPOS_GetTransactionAppData, 42, true);
        setResponseCode(responseCode);
    }

    @Override
    public boolean hasResponse() {
        return false;
    }

    @Override
    public void buildData() {
              
        // Fields are registered in this order. Every field given a length of -1 is followed by an
        // addFS call, while fixed-length fields such as DATE, TRANSACTION_TYPE and AMOUNT, or
        // TERMINAL_ID and the three TAC fields, sit back to back with no addFS between them.
        addField(new DateField(TAG_GETAPP_DATE, 12));
        addField(new LongField(TAG_GETAPP_TRANSACTION_TYPE, 2));
        addField(new LongField(TAG_GETAPP_AMOUNT, 12));
        addFS();
        addField(new LongField(TAG_GETAPP_OTHER_AMOUNT, 12));
        addFS();
        addField(new BigDecimalField(TAG_GETAPP_ACQUIRER_ID, -1));
        addFS();
        addField(new AlphaField(TAG_GETAPP_TERMINAL_ID, 8));
        addField(new AlphaField(TAG_GETAPP_MERCHANT_ID, -1));
        addFS();
        addField(new AlphaField(TAG_GETAPP_APP_VERSION_NO, 4));
        addField(new AlphaField(TAG_GETAPP_TAC_DEFAULT, 10));
        addField(new AlphaField(TAG_GETAPP_TAC_DENIAL, 10));
        addField(new AlphaField(TAG_GETAPP_TAC_ONLINE, 10));
        addField(new AlphaField(TAG_GETAPP_RISK_MANAGMENT, -1));
        addFS();
        addField(new LongField(TAG_GETAPP_FORCE_ONLINE, 1));
        addFS();
        addField(new LongField(TAG_GETAPP_TARGET_PERCENTAGE, 2));
        addFS();
        addField(new LongField(TAG_GETAPP_MAX_TARGET_PERCENTAGE, 2));
        addFS();
        addField(new BigDecimalField(TAG_GETAPP_THRESHOLD_VALUE, -1));
        addFS();
        addField(new BigDecimalField(TAG_GETAPP_FLOOR_LIMIT, -1));
        addFS();
        addField(new AlphaField(TAG_GETAPP_TDOL, -1));
        addFS();
        addField(new AlphaField(TAG_GETAPP_DDOL, -1));
        addFS();
        
        // Both flag fields are created with the arguments 1 and 8, and the add and remove methods
        // below read and write each of them as a single byte at index 0.
        addField(new HexField(TAG_GETAPP_CONSTRAINT_CHECKS, 1, 8));
        addFS();
        addField(new HexField(TAG_GETAPP_ADDITIONAL_CONSTRAINT, 1, 8));
        
    }

    /**
     * Returns the name for each of the 21 tags above and defers any other tag to the superclass.
     */
    @Override
    public String getTagStringCode(int tag) {
          String retStr;
          switch (tag) {
               case TAG_GETAPP_DATE:  retStr = "DATE";break;
               case TAG_GETAPP_TRANSACTION_TYPE:  retStr = "TRANSACTION_TYPE";break;
               case TAG_GETAPP_AMOUNT:  retStr = "AMOUNT";break;
               case TAG_GETAPP_OTHER_AMOUNT:  retStr = "OTHER_AMOUNT";break;
               case TAG_GETAPP_ACQUIRER_ID:  retStr = "ACQUIRER_ID";break;
               case TAG_GETAPP_TERMINAL_ID:  retStr = "TERMINAL_ID";break;
               case TAG_GETAPP_MERCHANT_ID:  retStr = "MERCHANT_ID";break;
               case TAG_GETAPP_APP_VERSION_NO:  retStr = "APP_VERSION_NO";break;
               case TAG_GETAPP_TAC_DEFAULT:  retStr = "TAC_DEFAULT";break;
               case TAG_GETAPP_TAC_DENIAL:  retStr = "TAC_DENIAL";break;
               case TAG_GETAPP_TAC_ONLINE:  retStr = "TAC_ONLINE";break;
               case TAG_GETAPP_RISK_MANAGMENT:  retStr = "RISK_MANAGMENT";break;
               case TAG_GETAPP_FORCE_ONLINE:  retStr = "FORCE_ONLINE";break;
               case TAG_GETAPP_TARGET_PERCENTAGE:  retStr = "TARGET_PERCENTAGE";break;
               case TAG_GETAPP_MAX_TARGET_PERCENTAGE:  retStr = "MAX_TARGET_PERCENTAGE";break;
               case TAG_GETAPP_THRESHOLD_VALUE:  retStr = "THRESHOLD_VALUE";break;
               case TAG_GETAPP_FLOOR_LIMIT:  retStr = "FLOOR_LIMIT";break;
               case TAG_GETAPP_TDOL:  retStr = "TDOL";break;
               case TAG_GETAPP_DDOL:  retStr = "DDOL";break;
               case TAG_GETAPP_CONSTRAINT_CHECKS:  retStr = "CONSTRAINT_CHECKS";break;
               case TAG_GETAPP_ADDITIONAL_CONSTRAINT:  retStr = "ADDITIONAL_CONSTRAINT";break;
              default:  retStr = super.getTagStringCode(tag);break; }
          return retStr;
    }
    
    /**
     * Reads the current byte and treats any negative value (top bit set, such as the 0xFF empty
     * marker) as no checks, then ORs in the new bit. Example: a stored 0xFF gives flag -1, which
     * is reset to 0, so adding CheckExceptionFile (4) writes 0x04; a stored 0x04 plus
     * AllowPINEntryBypass writes 0x05. Adding a bit that is already set leaves the byte unchanged.
     * getHexArray must return at least one byte, or reading index 0 throws.
     */
    public void addConstraintCheck(ConstraintChecksICC cc) {
        int value = cc.getValue();
        int flag;
        byte[] hexArray = getHexArray(TAG_GETAPP_CONSTRAINT_CHECKS);
        flag = hexArray[0];
        if (flag < 0)
            flag = 0;
        flag |= value;
        L.d(this,"flag: " + flag);
        setValue(TAG_GETAPP_CONSTRAINT_CHECKS, new byte[] {(byte)flag});
        
    }
    
    /**
     * Clears one bit and never leaves a zero byte. Example: a stored 0x05 minus
     * AllowPINEntryBypass writes 0x04, and a stored 0x04 minus CheckExceptionFile gives 0, which
     * becomes 0xFF. A stored byte with the top bit set is left as it is, because it already counts
     * as empty.
     */
    public void removeConstraintCheck(ConstraintChecksICC cc) {
        int value = cc.getValue();
        int flag;
        byte[] hexArray = getHexArray(TAG_GETAPP_CONSTRAINT_CHECKS);
        flag = hexArray[0];
        if (flag < 0)
            return;
        flag = flag & (~value);
        if (flag == 0)
            flag = -1; // write 0xff when bits are empty
        setValue(TAG_GETAPP_CONSTRAINT_CHECKS, new byte[] {(byte)flag});
    }
    
    
    /**
     * Uses the same scheme as addConstraintCheck on the additional-constraint byte: a stored 0xFF
     * plus PromptForGratuity (2) writes 0x02, and 0x02 plus PerformQuickRefunds writes 0x03.
     */
    public void addAdditionalConstraintCheck(AdditionalConstraintChecksICC cc) {
        int value = cc.getValue();
        int flag;
        byte[] hexArray = getHexArray(TAG_GETAPP_ADDITIONAL_CONSTRAINT);
        flag = hexArray[0];
        if (flag < 0)
            flag = 0;
        flag |= value;
        setValue(TAG_GETAPP_ADDITIONAL_CONSTRAINT, new byte[] {(byte)flag});
        
    }
    
    /**
     * Mirrors removeConstraintCheck: a stored 0x03 minus PromptForGratuity writes 0x01, and 0x01
     * minus PerformQuickRefunds gives 0 and so becomes 0xFF.
     */
    public void removeAdditionalConstraintCheck(AdditionalConstraintChecksICC cc) {
        int value = cc.getValue();
        int flag;
        byte[] hexArray = getHexArray(TAG_GETAPP_ADDITIONAL_CONSTRAINT);
        flag = hexArray[0];
        if (flag < 0)
            return;
        flag = flag & (~value);
        if (flag == 0)
            flag = -1; // write 0xff when bits are empty
        setValue(TAG_GETAPP_ADDITIONAL_CONSTRAINT,new byte[] {(byte)flag});
    }
}
