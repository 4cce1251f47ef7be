/*
 * Reads a two-character status code from a Thyron_StatusReport packet and maps it to a
 * StatusValue. getStatusValue looks the code up through StatusValue.from, and reactsToCancel uses
 * that result to decide whether the state is one that reacts to cancel. getValueDescriptionForTag
 * and getSimpleValueOfMessageForDisplay append the matching constant name for display. The methods
 * treat unmatched codes differently: the lookup falls back to a default, while the description is
 * left empty.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.Field;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.AlphaField;

public class Thyron_StatusReport_49 extends TerminalPacket {

    public static final int TAG_STATUS_STATUS = 49500;

    public Thyron_StatusReport_49(byte[] bytes) {
        super(bytes, PacketType.Thyron_StatusReport, false);

    }

    @Override
    public void buildData() {
        addField(new AlphaField(TAG_STATUS_STATUS, 2));


    }

    /**
     * An unknown or missing code yields PLEASE_FOLLOW_SCREEN_INSTRUCTIONS instead of null, so
     * callers need no null check; for example "a7" gives CARD_SWIPED and "ZZ" gives the default.
     */
    public StatusValue getStatusValue(){
        StatusValue sValue = StatusValue.from(getString(TAG_STATUS_STATUS));
        if(sValue == null){
            sValue = StatusValue.PLEASE_FOLLOW_SCREEN_INSTRUCTIONS;
        }
        return sValue;
    }


    /**
     * Thirteen states count: card entry prompted, insert-or-swipe, follow screen instructions,
     * smartcard inserted and remove prompted, card swiped and swipe error, application selection
     * started and completed, and the started states of PIN, amount confirmation, DCC and gratuity.
     * Unknown codes map to the default and so return true; states such as C1 or C4 return false.
     */
    public boolean reactsToCancel(){
        StatusValue sValue = getStatusValue();
        return  sValue == StatusValue.CARD_ENTRY_PROMPTED ||
                sValue == StatusValue.INSERT_OR_SWIPE_FOR_CONTACTLESS ||
                sValue == StatusValue.PLEASE_FOLLOW_SCREEN_INSTRUCTIONS ||
                sValue == StatusValue.SMARTCARD_INSERTED ||
                sValue == StatusValue.SMARTCARD_REMOVE_PROMPTED ||
                sValue == StatusValue.CARD_SWIPED ||
                sValue == StatusValue.CARD_SWIPE_ERROR ||
                sValue == StatusValue.APPLICATION_SELECTION_STARTED ||
                sValue == StatusValue.APPLICATION_SELECTION_COMPLETED ||
                sValue == StatusValue.PIN_ENTRY_STARTED ||
                sValue == StatusValue.AMOUNT_CONFIRMATION_STARTED ||
                sValue == StatusValue.DCC_SELECTION_STARTED ||
                sValue == StatusValue.GRATUITY_ENTRY_STARTED;
    }


    @Override
    public String getTagStringCode(int tag) {
        switch (tag) {
            case TAG_STATUS_STATUS:
                return "STATUS";
        }
        return super.getTagStringCode(tag);
    }

    @Override
    public String getValueDescriptionForTag(String value, int tag) {
        switch (tag) {
            case TAG_STATUS_STATUS:
                // There is no fallback here: "A7" gives " CARD_SWIPED" with a leading space, an
                // unknown code gives an empty string, and so does any tag other than the status
                // tag.
                StatusValue tmp = StatusValue.from(value);
                return tmp == null ? "" : (" " + tmp.name());
        }
        return "";
    }

    @Override
    public String getSimpleValueOfMessageForDisplay() {
        // The result is the field's toString followed by its description, for example "A7
        // CARD_SWIPED" if toString gives the raw code; without a status field it is empty.
        for (Field<?> field : fields) {
            if (TAG_STATUS_STATUS == field.getTag()) {
                return field.toString() + getValueDescriptionForTag(field.toString(), field.getTag());
            }
        }
        return "";
    }

    /**
     * An enum for the terminal status values.
     */
    public enum StatusValue {
        CARD_ENTRY_PROMPTED ("A0"),
        SMARTCARD_INSERTED ("A1"),
        SMARTCARD_REMOVE_PROMPTED ("A2"),
        SMARTCARD_REMOVED ("A3"),
        CARD_ENTRY_BYPASSED ("A4"),
        CARD_ENTRY_TIMED_OUT ("A5"),
        CARD_ENTRY_ABORTED ("A6"),
        CARD_SWIPED ("A7"),
        CARD_SWIPE_ERROR ("A8"),
        CONTACTLESS_CARD_TAPPED ("A9"),
        CONTACTLESS_CARD_ERROR ("AA"),
        PLEASE_FOLLOW_SCREEN_INSTRUCTIONS ("AB"),
        INSERT_OR_SWIPE_FOR_CONTACTLESS ("AC"),
        APPLICATION_SELECTION_STARTED ("B0"),
        APPLICATION_SELECTION_COMPLETED ("B1"),
        PIN_ENTRY_STARTED ("C0"),
        PIN_ENTRY_COMPLETED ("C1"),
        PIN_ENTRY_ABORTED ("C2"),
        PIN_ENTRY_BYPASSED ("C3"),
        PIN_ENTRY_TIMED_OUT ("C4"),
        LAST_PIN_ENTRY ("C5"),
        AMOUNT_CONFIRMATION_STARTED ("D0"),
        AMOUNT_CONFIRMATION_COMPLETED ("D1"),
        AMOUNT_CONFIRMATION_ABORTED ("D2"),
        AMOUNT_CONFIRMATION_BYPASSED ("D3"),
        AMOUNT_CONFIRMATION_TIMED_OUT ("D4"),
        DCC_SELECTION_STARTED ("E0"),
        DCC_CARDHOLDER_CURRENCY_SELECTED ("E1"),
        DCC_CARDHOLDER_CURRENCY_NOT_SELECTED ("E2"),
        DCC_SELECTION_TIMED_OUT ("E3"),
        GRATUITY_ENTRY_STARTED ("F0"),
        GRATUITY_ENTERED ("F1"),
        GRATUITY_NOT_ENTERED ("F2"),
        GRATUITY_ENTRY_TIMED_OUT ("F3");

        /**
         * Each constant has its own distinct code, so from finds at most one match.
         */
        String hex;
        StatusValue(String hex){
            this.hex = hex;
        }

        /**
         * Linear, case-insensitive search over all constants; it returns null when nothing
         * matches, including for a null argument, because equalsIgnoreCase(null) is false.
         */
        public static  StatusValue from(String hex){
            for (int i = 0; i < StatusValue.values().length; i++) {
                if (StatusValue.values()[i].hex.equalsIgnoreCase(hex)) {
                    return StatusValue.values()[i];
                }
            }
            return null;
        }
    }
}
