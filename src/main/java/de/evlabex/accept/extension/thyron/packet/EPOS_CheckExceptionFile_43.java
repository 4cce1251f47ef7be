/*
 * Declares packet 43 for the exception-file check. Its data is a single long field under tag 43000
 * with size argument 1, and it reports that no response is expected.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class EPOS_CheckExceptionFile_43 extends EPOSPacket
{
    public static final int TAG_CHECKFILE_RESULT = 43000;

    public EPOS_CheckExceptionFile_43()
    {
        super(PacketType.EPOS_CheckException, 43, true);
    }

    @Override
    public boolean hasResponse()
    {
        return false;
    }

    @Override
    public void buildData()
    {
        addField(new LongField(TAG_CHECKFILE_RESULT, 1));
    }
}
