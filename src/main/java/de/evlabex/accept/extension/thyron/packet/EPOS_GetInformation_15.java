package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;

/**
 * Asks the terminal for its serial number and firmware version; answered by
 * {@link Thyron_GetInformation_15}.
 */
public class EPOS_GetInformation_15 extends EPOSPacket {

    public EPOS_GetInformation_15() {
        super(PacketType.EPOS_GetInformation, 15, false);
    }

    @Override
    public boolean hasResponse() {
        return true;
    }

    @Override
    public void buildData() {
    }
}
