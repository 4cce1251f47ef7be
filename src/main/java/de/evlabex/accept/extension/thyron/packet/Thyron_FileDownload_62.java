/*
 * Reads the file-download status packet (number 62), built from the byte array passed to its
 * constructor. buildData declares one LongField of length 1, and getFileDownloadResult turns its
 * value into a FileDownloadResult constant. getTagStringCode names that tag and passes other tags
 * to the superclass.
 */
package de.evlabex.accept.extension.thyron.packet;

import de.evlabex.accept.extension.thyron.PacketType;
import de.evlabex.accept.extension.thyron.TerminalPacket;
import de.evlabex.accept.extension.thyron.fields.LongField;

public class Thyron_FileDownload_62 extends TerminalPacket {

    public static final int TAG_FILEDOWNLOAD_RESULT = 62500;

    /**
     * Codes run without gaps from 0 to 6. from scans the constants in declaration order and
     * returns null for any other code, such as 7, so getFileDownloadResult can return null.
     */
    public enum FileDownloadResult {
        READY_TO_RECEIVE(0),
        NOT_ENOUGH_SPACE(1),
        FILE_RECEIVED_OK(2),
        UNABLE_TO_SAVE(3),
        UNABLE_TO_MODIFY_FILE(4),
        TIMEOUT(5),
        BAD_CRC(6);

        private final int value;

        FileDownloadResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public static FileDownloadResult from(int value) {
            for (int i = 0; i < values().length; i++) {
                if (values()[i].getValue() == value) {
                    return values()[i];
                }
            }

            return null;
        }
    }


    public Thyron_FileDownload_62(byte[] data) {
        super(data, PacketType.Thyron_FileDownload, false);
    }


    @Override
    public void buildData() {
        addField(new LongField(TAG_FILEDOWNLOAD_RESULT, 1));
    }

    public FileDownloadResult getFileDownloadResult() {
        // The long from getLong is narrowed to int before the lookup.
        return FileDownloadResult.from((int) getLong(TAG_FILEDOWNLOAD_RESULT));
    }

    @Override
    public String getTagStringCode(int tag) {
        String s = "";

        switch (tag) {

            case TAG_FILEDOWNLOAD_RESULT:
                s = "FILEDOWNLOAD_RESULT";
                break;

            default:
                s = super.getTagStringCode(tag);
        }

        return s;
    }
}
