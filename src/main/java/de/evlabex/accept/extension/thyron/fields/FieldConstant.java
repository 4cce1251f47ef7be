/*
 * Maps protocol control characters to their byte values and maps numeric field tags to those
 * bytes. RawField uses getValue(int) to decide whether the byte at its position belongs to its
 * tag.
 */
package de.evlabex.accept.extension.thyron.fields;

public enum FieldConstant {
    STX(0x02),//1000
    ETX(0x03),//2000
    EOT(0x04),
    ENQ(0x05),//1020
    ACK(0x06),
    NAK(0x15),
    FS(0x1C),//1009
    US(0x1F); //1010

    final byte value;

    private FieldConstant(int value) {
        this.value = (byte) value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Gives the same bytes as the stored value through an explicit switch; the final -1 is not
     * reached for any declared constant.
     */
    public static byte getValue(FieldConstant cnst) {
        switch (cnst) {
            case STX:
                return 0x02;
            case ETX:
                return 0x03;
            case EOT:
                return 0x04;
            case ENQ:
                return 0x05;
            case ACK:
                return 0x06;
            case NAK:
                return 0x15;
            case FS:
                return 0x1C;
            case US:
                return 0x1F;
        }
        return -1;
    }

    /**
     * Only tags 1000, 2000, 1020, 1009 and 1010 are mapped. Any other tag gives -1, which
     * RawField's comparison matches against a data byte of 0xFF.
     */
    public static byte getValue(int fieldTag) {
        switch (fieldTag) {
            case 1000:
                return STX.value();
            case 2000:
                return ETX.value();
            case 1020:
                return ENQ.value();
            case 1009:
                return FS.value();
            case 1010:
                return US.value();
        }
        return -1;
    }

    public byte value() {
        return FieldConstant.getValue(this);
    }
}
