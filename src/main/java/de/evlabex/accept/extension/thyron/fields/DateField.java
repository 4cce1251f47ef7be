/*
 * Encodes a timestamp as twelve digits with a two-digit year, then month, day, hour, minute and
 * second, using one static SimpleDateFormat. parseBytes gathers characters the same way as the
 * other fields and parses them, while getBytes and toString format the stored Date.
 */
package de.evlabex.accept.extension.thyron.fields;

import de.evlabex.accept.extension.thyron.Field;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateField extends Field<Date> {

    /**
     * Fixing the locale makes the output independent of the device's default locale.
     */
    public final static SimpleDateFormat FORMAT = new SimpleDateFormat("yyMMddHHmmss", Locale.US);

    public DateField(int tag, int length) {
        super(tag, length, true);
    }

    @Override
    public byte[] getBytes() {
        Date value = getValue();
        if (value == null) {
            return new byte[]{};
        } else {
            String ret = FORMAT.format(value);
            return ret.getBytes();
        }
    }

    @Override
    public String toString() {
        // An unset date prints as "_" instead of failing in format.
        return getValue() == null ? "_" : FORMAT.format(getValue());
    }

    @Override
    public int parseBytes(byte[] data, int startPosition) {
        int i = startPosition;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (getLength() < 0) {
            //search for control value
            while (i < data.length && !isControlValue(data[i])) {
                stream.write(data[i]);
                i++;
            }
        } else {
            while (i < (startPosition + getLength()) && i < data.length && !isControlValue(data[i])) {
                stream.write(data[i]);
                i++;
            }
        }

        // Text that does not match the pattern is swallowed, so the previous value stays and a bad
        // or empty read does not clear the field.
        try {
            setValue(FORMAT.parse(stream.toString()));
        } catch (ParseException e) {

        }

        stream.reset();
        try {
            stream.close();
        } catch (Exception e) {

        }
        return i;
    }
}
