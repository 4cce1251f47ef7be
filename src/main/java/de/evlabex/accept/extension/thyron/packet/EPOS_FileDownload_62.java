/*
 * Declares packet 62 for starting a file download. It carries the file name, the file size and a
 * baud-rate field, with field separators between the three. The constructor fills in the name and
 * size. This packet reports that a response is expected.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.AlphaField;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class EPOS_FileDownload_62 extends EPOSPacket{
    public static final int TAG_FILED_FILE_NAME = 62100;
    public static final int TAG_FILED_FILE_SIZE = 62101;
    public static final int TAG_FILED_BAUD_RATE = 62102;


    public EPOS_FileDownload_62(byte[] data, String fileName) {
        super(PacketType.EPOS_FileDownload, 62, false);

        setValue(TAG_FILED_FILE_NAME,fileName);
        // Only the byte count of data is kept; the packet does not store the bytes.
        setValue(TAG_FILED_FILE_SIZE,(long) data.length);
    }

    @Override
    public boolean hasResponse() {
        return true;
    }

    @Override
    public void buildData() {
        addField(new AlphaField(TAG_FILED_FILE_NAME, 32));
        addFS();
        addField(new LongField(TAG_FILED_FILE_SIZE, 8));
        addFS();
        // The baud-rate field is created here, but this class never sets its value.
        addField(new LongField(TAG_FILED_BAUD_RATE, 1));
    }

    @Override
    public String getTagStringCode(int tag)
    {
        String ret = null;

        switch (tag)
        {
            case TAG_FILED_FILE_NAME : ret = "FILED_FILE_NAME"; break;
            case TAG_FILED_FILE_SIZE : ret = "FILED_FILE_SIZE"; break;
            case TAG_FILED_BAUD_RATE : ret = "FILED_BAUD_RATE"; break;
            default:
                ret = super.getTagStringCode(tag); break;
        }

        return ret;
    }
}
