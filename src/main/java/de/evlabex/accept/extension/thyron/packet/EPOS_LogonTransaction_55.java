/*
 * Defines packet 55 of type EPOS_LogonTransaction, which declares no data fields and whose
 * hasResponse returns false.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;

public class EPOS_LogonTransaction_55 extends EPOSPacket {

    public EPOS_LogonTransaction_55() {
        super(PacketType.EPOS_LogonTransaction, 55, true);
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
