/*
 * Sends a file to the device in 1024-byte chunks, one chunk per build of this packet. The caller
 * calls fillData for chunk 0, then repeatedly calls createNextChunk, which advances the chunk
 * index and rebuilds the fields, and calls fillData again after each true result. Chunk 0 alone
 * gets the STX header and a 4-byte total-length field. Every chunk ends with a 4-byte CRC32 of
 * that chunk's bytes instead of an LRC.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.EPOSPacket;
import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.fields.ByteArrayField;
import de.evlabex.accept.extension.thyron.fields.FieldConstant;
import de.evlabex.accept.extension.thyron.fields.RawField;
import de.evlabex.accept.extension.thyron.fields.RawLongField;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * This packet sends file data to the device in chunks, each followed by its CRC32
 */
public class EPOS_FileContent_62 extends EPOSPacket
{
    public static final int TAG_FILECONTENT_LENGTH = 62000;
    public static final int TAG_FILECONTENT_CHUNK = 62001;
    public static final int TAG_FILECONTENT_CRC = 62002;

    public static final int CHUNK_SIZE = 1024;
    final byte[] fileData;
    private final int fileSize;

    /**
     * Zero-based index of the chunk being built; buildHeader, buildData and fillData all branch on
     * whether it is 0.
     */
    private int currentChunk = 0;


    public EPOS_FileContent_62(byte[] fileData)
    {
        super(PacketType.EPOS_FleContent, 62, false);
        this.fileData = fileData;
        this.fileSize = fileData.length;
    }

    @Override
    public boolean hasResponse()
    {
        return false;
    }

    @Override
    public void buildData()
    {
        if (currentChunk == 0)
            addField(new RawLongField(TAG_FILECONTENT_LENGTH, 4));

        addField(new ByteArrayField(TAG_FILECONTENT_CHUNK, -1));
    }

    /**
     * Checks the start offset of the current chunk against the file size. For a 2500-byte file,
     * chunk 2 starts at 2048 and passes, while chunk 3 starts at 3072 and fails.
     */
    public boolean hasMoreBytes()
    {
        return (currentChunk * CHUNK_SIZE) <= fileSize;
    }

    @Override
    protected void buildHeader()
    {
        // Later chunks add no header fields, so only the first chunk starts with STX.
        if (currentChunk == 0)
        {
            addField(new RawField(TAG_BASE_STX, false).setValue(FieldConstant.getValue(FieldConstant.STX)));
        }
    }

    @Override
    protected void buildFooter()
    {
        addField(new RawLongField(TAG_FILECONTENT_CRC, 4));
    }

    /**
     * The index is incremented before the check, so a false result leaves it one past the last
     * chunk; recreate runs only when the check passes.
     */
    public boolean createNextChunk()
    {
        currentChunk++;
        boolean ret = false;
        if (hasMoreBytes())
        {
            recreate();
            ret = true;
        }
        return ret;
    }

    public int getCurrentChunk()
    {
        return currentChunk;
    }

    /**
     * Must run after each rebuild, because the chunk and CRC values belong to fields that
     * buildData and buildFooter recreate.
     */
    public void fillData()
    {

        if (currentChunk == 0)
        {
            setValue(TAG_FILECONTENT_LENGTH, (long) fileData.length);
        }

        int chunkSize = CHUNK_SIZE;
        int fileDataPos = currentChunk * CHUNK_SIZE;

        // The last chunk takes only the remaining bytes: for 2500 bytes, chunk 2 copies 2500 -
        // 2048 = 452 bytes. An empty file gives a zero-length chunk 0.
        if ((fileData.length - fileDataPos) < CHUNK_SIZE)
            chunkSize = fileData.length - fileDataPos;

        byte[] chunk = new byte[chunkSize];

        System.arraycopy(fileData, fileDataPos, chunk, 0, chunkSize);
        setValue(TAG_FILECONTENT_CHUNK, chunk);

        // The CRC covers only this chunk, not the whole file.
        Checksum checksum = new CRC32();
        checksum.update(chunk, 0, chunk.length);
        setValue(TAG_FILECONTENT_CRC, checksum.getValue());
    }

    @Override
    protected boolean hasLRCField()
    {
        return false;
    }

    @Override
    public int getMaxResendCount()
    {
        return 1;
    }

    @Override
    public String getTagStringCode(int tag)
    {
        String ret = null;

        switch (tag)
        {
            case TAG_FILECONTENT_CHUNK:
                ret = "FILECONTENT_CHUNK";
                break;
            case TAG_FILECONTENT_LENGTH:
                ret = "FILECONTENT_LENGTH";
                break;
            case TAG_FILECONTENT_CRC:
                ret = "FILECONTENT_CRC";
                break;
            default:
                ret = super.getTagStringCode(tag);
                break;
        }
        return ret;

    }
}
