/*
 * Turns the field list into bytes. The constructor stores the identifier and rebuilds the fields
 * at once; build then writes them in list order and appends an LRC byte. recreate must run after
 * id or SEQ change before the header reflects the new values.
 */
package de.evlabex.accept.extension.thyron;

import de.evlabex.accept.sdk.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class EPOSPacket extends BasePacket {

    int MAX_RESEND_COUNT = 3;
    byte[] data = null;

    /**
     * Because recreate runs inside this constructor, a subclass's buildData executes before that
     * subclass's own field initializers and constructor body.
     */
    public EPOSPacket(PacketType type, long identifier, boolean hasResponseField, boolean isContactLessOrCashBack,
            boolean allowProptingGratuity) {
        super(type, hasResponseField, isContactLessOrCashBack, allowProptingGratuity);
        this.id = identifier;
        recreate();
    }

    public EPOSPacket(PacketType type, long identifier, boolean hasResponseField) {
        this(type, identifier, hasResponseField, false, false);
	}

    /**
     * Returns null until build has succeeded once.
     */
    public byte[] getBytes() {
        return data;
    }

    /**
     * Each field's bytes are written and XORed into lrc; for example, bytes 0x02 then 0x31 give
     * 0x33. A failing field throws IllegalStateException and leaves data from the previous build
     * in place.
     */
    public EPOSPacket build() throws IllegalStateException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte lrc = 0x00;
        for (Field<?> field : fields) {
            try {
                byte[] temp = field.getBytes();
                lrc = field.lrc(lrc);
                stream.write(temp);
            } catch (Exception e) {
                L.e(this, "Error while processing field: " + field.getTag() + " in packet: " + getName(), e);
                throw new IllegalStateException("error when building packet");
            }
        }

        try {
            if (hasLRCField()) {
                stream.write(new byte[] { lrc });
            }
        } catch (IOException e1) {
            L.e(this, "Failed to lrc byte", e1);
        }

        data = stream.toByteArray();
        try {
            stream.close();
        } catch (Exception e) {
        }
        return this;
    }

    public abstract boolean hasResponse();

    @Override
    public boolean hasEnq() {
        return false;
    }

    protected boolean hasLRCField() {
        return true;
    }

    /**
     * Clearing first keeps fields from doubling. The order header, body, conditional data, footer
     * is also the byte order that build writes.
     */
    public void recreate() {
        clearFields();
        buildHeader();
        buildData();
        buildConditionalData();
        buildFooter();
    }

    public int getMaxResendCount() {
        return MAX_RESEND_COUNT;
    }

}
