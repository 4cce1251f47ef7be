/*
 * Defines packet 13 of type EPOS_StandBy, which declares no data fields and whose hasResponse
 * returns true; it is the only class here that overrides hasEnq, which returns true.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;

public class EPOS_StandBy_13 extends EPOSPacket {

    public EPOS_StandBy_13() {
        super(PacketType.EPOS_StandBy, 13, false);
    }

    @Override
    public void buildData() {
        // no data
    }

    @Override
    public boolean hasResponse() {
        return true;
    }
    
    @Override
    public boolean hasEnq() {
        return true;
    }
}
