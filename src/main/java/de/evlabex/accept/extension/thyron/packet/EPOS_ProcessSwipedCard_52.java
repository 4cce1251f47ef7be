/*
 * Carries the outcome of packet 52 of type EPOS_ProcessSwipedCard as a single one-digit result
 * field alongside a response code, both fixed at construction. The result is stored as a long and
 * read back into the TransactionResult enum by getTransactionResult.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.BasePacket;
import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class EPOS_ProcessSwipedCard_52 extends EPOSPacket {

    public static final int TAG_PROCESS_SWIPED_TRANSACTION_RESULT = 52000;

    /**
     * from returns null for any value outside 0 to 5.
     */
    public enum TransactionResult {
        COMPLETED(0),
        DECLINED(1),
        CANCELLED(2),
        VOID(3),
        REFERRAL_NEEDED(4),
        SIGNATURE_CHECK(5);

        private int value;
        TransactionResult(int value){ this.value = value; }
        public int getValue() {return value;}
        public static TransactionResult from(int value) {
            for (TransactionResult t : TransactionResult.values()) {
                if (t.value == value)
                    return t;
            }
            return null;
        }
    }

    /**
     * A null result throws NullPointerException. Otherwise the int code is widened to long for
     * setValue, so SIGNATURE_CHECK stores 5.
     */
    public EPOS_ProcessSwipedCard_52(BasePacket.ResponseCode responseCode, TransactionResult result) {
        super(PacketType.EPOS_ProcessSwipedCard, 52, true);
        setResponseCode(responseCode);
        setValue(TAG_PROCESS_SWIPED_TRANSACTION_RESULT, (long) result.getValue()); 

    }

    @Override
    public boolean hasResponse() {
        return false;
    }

    @Override
    public void buildData() {
        addField(new LongField(TAG_PROCESS_SWIPED_TRANSACTION_RESULT, 1));
    }

    /**
     * Narrows the stored long to int and looks it up, so a stored 4 yields REFERRAL_NEEDED and a
     * stored 7 yields null.
     */
    public TransactionResult getTransactionResult() {
        return TransactionResult.from((int)getLong(TAG_PROCESS_SWIPED_TRANSACTION_RESULT));
    }
    
    @Override
    public String getTagStringCode(int tag) {
        String retStr;

        switch (tag) {
            case TAG_PROCESS_SWIPED_TRANSACTION_RESULT:
                retStr = "PROCESS_SWIPED_TRANSACTION_RESULT";
                break;
            default:
                retStr = super.getTagStringCode(tag);
                break;
        }
        return retStr;
    }

}
