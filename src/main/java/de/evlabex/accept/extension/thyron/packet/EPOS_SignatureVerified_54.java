/*
 * Defines packet 54 of type EPOS_SignatureVerified, which declares no data fields and whose
 * hasResponse returns false.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;

public class EPOS_SignatureVerified_54 extends EPOSPacket {

    public EPOS_SignatureVerified_54() {
        super(PacketType.EPOS_SignatureVerified, 54, true);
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
