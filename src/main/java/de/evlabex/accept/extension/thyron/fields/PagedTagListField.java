/*
 * Holds a list of EMV tags and writes one page of their ids as four-character keys. parseBytes
 * reads four-byte groups until a control byte, looks each up in EMVTags and keeps known tags only.
 * The constructor copies the given list, so later changes to the caller's list do not reach the
 * field.
 */
package de.evlabex.accept.extension.thyron.fields;

import de.evlabex.accept.extension.thyron.Field;
import de.evlabex.accept.sdk.L;
import de.evlabex.accept.sdk.util.emv.EMVTags;
import de.evlabex.accept.sdk.util.emv.EmvTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PagedTagListField extends Field<List<EmvTag>> {

    /**
     * pageSize and page select the slice that getBytes writes; parseBytes ignores them and reads
     * every group.
     */
    int pageSize = 0;
    int page;

    List<EmvTag> workerList = new ArrayList<>();

    public PagedTagListField(int tag, int pageSize, int page, List<EmvTag> tags) {
        super(tag, -1);

        this.pageSize = pageSize;
        this.page = page;

        List<EmvTag> list = new ArrayList<>();
        list.addAll(tags);
        setValue(list);
    }


    @Override
    public byte[] getBytes() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        List<EmvTag> tags = getValue();
        // Page p covers indices pageSize*p up to pageSize*(p+1)-1, capped by the list size. With
        // pageSize 10, page 1 writes tags 10 to 19, and a page past the end writes nothing.
        for (int index = pageSize * page; index < (pageSize * (page + 1)) && index < tags.size(); index++) {
            String key = tags.get(index).getId();
            // Ids of up to two characters are padded to four, so "9A" is written as "9A00",
            // matching the stripping done in parseBytes.
            if (key.length() <= 2) {
                key += "00";
            }
            try {
                stream.write(key.getBytes());
            } catch (IOException e) {
                L.e(this, "failed to write single tag key to stream", e);
            }
        }
        return stream.toByteArray();
    }

    @Override
    public int parseBytes(byte[] data, int startPosition) {

        ArrayList<EmvTag> list = new ArrayList<>();
        int index = startPosition;
        int cnt = 0;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        while (index < data.length && !isControlValue(data[index])) {
            // A trailing "00" pad is dropped before lookup, so "9A00" is looked up as "9A".
            stream.write(data[index]);
            cnt++;

            index++;
            // Bytes are handled in groups of four; a shorter trailing group, left when a control
            // byte or the end is reached, is discarded.
            if (cnt == 4) {
                byte[] key = stream.toByteArray();
                if (key[2] == 0x30 && key[3] == 0x30) {
                    key = Arrays.copyOf(key, 2);
                }
                EmvTag tag = EMVTags.find(key);
                // Keys that EMVTags does not know are dropped, so the parsed list can be shorter
                // than the number of groups read.
                if (tag != null) {
                    list.add(tag);
                }
                stream.reset();
                cnt = 0;
            }
        }

        setValue(list);
        return index;
    }
}
