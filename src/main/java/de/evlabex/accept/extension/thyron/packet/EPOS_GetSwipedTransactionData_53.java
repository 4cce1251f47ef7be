/*
 * Declares packet 53, which answers a swiped transaction with an authorised amount and a byte of
 * constraint-check flags. The caller supplies the response code at construction. The caller then
 * fills the flag byte by setting options on a ConstraintChecks object and passing it to
 * setConstraintChecks.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.BasePacket;
import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.BigDecimalField;
import de.evlabex.accept.extension.thyron.fields.HexField;

/**
 * Carries the authorised amount and the constraint checks for a swiped transaction
 */
public class EPOS_GetSwipedTransactionData_53 extends EPOSPacket
{
    public static final int TAG_GET_SWIPED_AMOUNT = 53000;
    public static final int TAG_GET_SWIPED_CONSTRAINT = 53001;

    public EPOS_GetSwipedTransactionData_53(BasePacket.ResponseCode responseCode)
    {
        super(PacketType.EPOS_GetSwipedTransactionData, 53, true);
        setResponseCode(responseCode);
    }

    @Override
    public boolean hasResponse()
    {
        return false;
    }

    @Override
    public void buildData()
    {
        addField(new BigDecimalField(TAG_GET_SWIPED_AMOUNT, 12));
        addFS();
        addField(new HexField(TAG_GET_SWIPED_CONSTRAINT, 1, 8));
    }


    /**
     * Stores the one-byte encoding from ConstraintChecks.getValue in the hex constraint field.
     */
    public void setConstraintChecks(ConstraintChecks constraintChecks)
    {
        setValue(TAG_GET_SWIPED_CONSTRAINT, constraintChecks.getValue());
    }

    @Override
    public String getTagStringCode(int tag)
    {
        String ret = null;

        switch (tag)
        {
            case TAG_GET_SWIPED_AMOUNT:
                ret = "SWIPED_AUTHORISED_AMOUNT";
                break;
            case TAG_GET_SWIPED_CONSTRAINT:
                ret = "SWIPED_CONSTRAINT_CHECKS";
                break;
            default:
                ret = super.getTagStringCode(tag);
                break;
        }
        return ret;
    }

    /**
     * All four flags start false, so an object with no setter called encodes to 0x00.
     */
    public static class ConstraintChecks
    {
        private boolean allowOnlinePINBypass = false;
        private boolean requestOnlinePIN = false;
        private boolean allowDCC = false;
        private boolean promptForGratuity = false;

        public void setAllowOnlinePINBypass(boolean value)
        {
            this.allowOnlinePINBypass = value;
        }

        public void setRequestOnlinePIN(boolean value)
        {
            this.requestOnlinePIN = value;
        }

        public void setAllowDCC(boolean value)
        {
            this.allowDCC = value;
        }

        public void setPromptForGratuity(boolean value)
        {
            this.promptForGratuity = value;
        }

        /**
         * Each flag sets one bit: gratuity 0x01, DCC 0x02, online PIN 0x04, PIN bypass 0x08. For
         * example, DCC plus online PIN gives 0x06, and gratuity plus bypass gives 0x09.
         */
        public byte[] getValue()
        {
            byte value = 0;
            if (promptForGratuity)
                value |= 0x01;
            if (allowDCC)
                value |= 0x02;
            if (requestOnlinePIN)
                value |= 0x04;
            if (allowOnlinePINBypass)
                value |= 0x08;
            return new byte[]{value};
        }
    }
}
