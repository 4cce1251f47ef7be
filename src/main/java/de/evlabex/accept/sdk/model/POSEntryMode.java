/*
 * Builds a point-of-sale entry mode code. It joins a two-character input mode with a one-character
 * PIN capability, both taken from their enums. usingMode starts the object, and withPINEntryMode
 * optionally sets the PIN part.
 */
package de.evlabex.accept.sdk.model;

/**
 * Class for setting point of sale entry mode.
 */
public class POSEntryMode {

    public static POSEntryMode usingMode(Mode mode) {
        POSEntryMode pos = new POSEntryMode();
        pos.mode = mode;
        return pos;
    }

    /**
     * Changes this instance and returns it, so it can be chained after usingMode.
     */
    public POSEntryMode withPINEntryMode(PINEntry pinEntry) {
        this.pinEntry = pinEntry;
        return this;
    }

    /**
     * If withPINEntryMode is never called, the PIN part stays "0". A bare instance gives "000".
     */
    private Mode mode = Mode.UNSPECIFIED;
    private PINEntry pinEntry = PINEntry.UNSPECIFIED_OR_UNKNOWN;

    public enum Mode {
        UNSPECIFIED("00"),
        MANUAL_ENTRY("01"),
        MAGNETIC_STRIPE_NO_UNALTERED_CONTENT("02"),
        BAR_CODE("03"),
        OCR_MICR_READ("04"),
        AUTO_ENTRY_VIA_CHIP("05"),
        AUTO_ENTRY_VIA_CONTACTLESS("07"),
        FALLBACK_MANUAL_ENTRY("79"),
        FALLBACK_MAGNETIC_STRIPE("80"),
        MAGNETIC_STRIPE_PRESENT_UNALTERED_CONTENT("90"),
        CONTACLESS_MAGNETIC_STRIP("91");

        private final String value;

        Mode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum PINEntry {
        UNSPECIFIED_OR_UNKNOWN("0"),
        CAPABLE("1"),
        NOT_CAPABLE("2"),
        EMV_AND_PIN_CAPABLE("3"),
        EMV_CAPABLE("4"),
        PINPAD_NOT_OPERATIVE("8");
        private final String value;

        PINEntry(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Concatenates the two codes. For example, AUTO_ENTRY_VIA_CHIP with CAPABLE gives "05" + "1",
     * which is "051".
     */
    public String getEntryMode() {
        return mode.getValue() + pinEntry.getValue();
    }
}
