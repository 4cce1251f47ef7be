/*
 * Declares packet 47, which completes a transaction and carries one attendant-action code. Callers
 * pick a value from the nested enum and setAttendantAction stores its number in the single data
 * field. The two tag-text methods turn that field back into readable text, a fixed tag name and
 * the enum constant name, for this packet's own tag.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class EPOS_CompleteTransaction_47 extends EPOSPacket
{
    public static final int TAG_COMPLETETRANSACTION_Attendant_Action = 47000;

    public EPOS_CompleteTransaction_47()
    {
        super(PacketType.EPOS_CompleteTransaction, 47, true);
    }

    @Override
    public boolean hasResponse()
    {
        return false;
    }

    @Override
    public void buildData()
    {
        addField(new LongField(TAG_COMPLETETRANSACTION_Attendant_Action, 1));
    }

    /**
     * The enum's int is widened to long because the field is a LongField; for example,
     * REFERRAL_NEEDED stores 2.
     */
    public void setAttendantAction(AttendantAction attendantAction)
    {
        setValue(TAG_COMPLETETRANSACTION_Attendant_Action, (long) attendantAction.getValue());
    }

    /**
     * Only this packet's tag is named here; any other tag is passed to the base class.
     */
    @Override
    public String getTagStringCode(int tag)
    {
        String ret = null;

        switch (tag)
        {
            case TAG_COMPLETETRANSACTION_Attendant_Action:
                ret = "Attendant_Action";
                break;
            default:
                ret = super.getTagStringCode(tag);
                break;
        }
        return ret;
    }

    /**
     * Returns an empty string for any other tag and for a value that is not numeric or matches no
     * enum constant; otherwise returns a leading space plus the constant name, so "1" gives "
     * SIGNATURECHECK_REQUIRED".
     */
    @Override
    public String getValueDescriptionForTag(String value, int tag)
    {
        String textValue = "";

        switch (tag){
            case TAG_COMPLETETRANSACTION_Attendant_Action:
                int intValue = 0;
                AttendantAction action = null;
                try{
                    intValue = Integer.parseInt(value);
                }
                catch(NumberFormatException e){
                    return textValue;
                }
                action = AttendantAction.from(intValue);
                if (action == null)
                    break;
                textValue = " " + action.name();
                break;
        }
        return textValue;
    }

    public enum AttendantAction
    {
        NO_ACTION(0), SIGNATURECHECK_REQUIRED(1), REFERRAL_NEEDED(2);
        private int value = 0;

        private AttendantAction(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Scans the constants in order and returns null for a number with no match, such as 3.
         */
        public static AttendantAction from(final int value){

            for (AttendantAction action : AttendantAction.values())
            {
                if ( action.getValue() == value){
                    return action;
                }
            }
            return null;
        }

    }

}
