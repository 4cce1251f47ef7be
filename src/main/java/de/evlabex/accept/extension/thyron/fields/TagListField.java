/*
 * Holds a list of string keys. getBytes concatenates them, padding keys of up to two characters
 * with "00". parseBytes splits incoming text on FS into keys and appends them to the existing list
 * until another control byte ends the field.
 */
package de.evlabex.accept.extension.thyron.fields;

import de.evlabex.accept.extension.thyron.Field;
import de.evlabex.accept.sdk.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TagListField extends Field<List<String>> {
    public TagListField(int tag, int length) {
        super(tag, length, true);
        // The list starts empty and parseBytes only adds to it, so parsing twice into the same
        // field accumulates keys from both reads.
        setValue(new ArrayList<>());
    }

    @Override
    public byte[] getBytes() {
        List<String> keys = getValue();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (String key : keys) {
            if (key.length() <= 2) {
                key += "00";
            }
            try {
                stream.write(key.getBytes());
            } catch (IOException e) {
                L.e(this, "Failed to write single tag key to stream", e);
            }
        }

        return stream.toByteArray();
    }

    @Override
    public int parseBytes(byte[] data, int startPosition) {
        int index = startPosition;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // FS and US are passed as exceptions to the stop test. Inside the loop an FS ends the
        // current key, and any other byte, US included, is added to it.
        while (index < data.length && !isControlValueWithException(data[index], new int[]{FieldConstant.FS.value(), FieldConstant.US.value()})) {
            if (data[index] != FieldConstant.FS.value()) {
                stream.write(data[index]);
            } else {
                String temp = new String(stream.toByteArray());
                getValue().add(temp);
                stream.reset();
            }
            index++;
        }

        // "9A00<FS>5F2A" gives the keys "9A00" and "5F2A". The last key has no FS after it, so it
        // is added here.
        if (stream.size() > 0){
            String temp = new String(stream.toByteArray());
            getValue().add(temp);
            stream.reset();
        }

        return index;
    }
}
