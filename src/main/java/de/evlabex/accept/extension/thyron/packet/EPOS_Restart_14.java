/*
 * Defines packet 14 of type EPOS_Restart, which declares no data fields, passes false as the third
 * constructor argument, and whose hasResponse returns true.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;

public class EPOS_Restart_14 extends EPOSPacket {

    public EPOS_Restart_14() {
        super(PacketType.EPOS_Restart, 14, false);
    }

    @Override
    public boolean hasResponse() {
        return true;
    }

    @Override
    public void buildData() {
        // no data
    }
}
