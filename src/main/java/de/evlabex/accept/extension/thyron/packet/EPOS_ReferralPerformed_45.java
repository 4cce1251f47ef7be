/*
 * Defines packet 45 of type EPOS_ReferralPerformed, which declares no data fields and whose
 * hasResponse returns false.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;

public class EPOS_ReferralPerformed_45 extends EPOSPacket {

    public EPOS_ReferralPerformed_45() {
        super(PacketType.EPOS_ReferralPerformed, 45, true);
    }

    @Override
    public boolean hasResponse() {
        return false;
    }

    @Override
    public void buildData() {
        // no data
    }
}
