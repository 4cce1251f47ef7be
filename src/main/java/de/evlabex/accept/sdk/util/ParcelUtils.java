/*
 * Writes and reads nullable values in an Android Parcel as a presence flag followed by the value.
 * Each read method must be called in the same order as its matching write. All types except
 * Boolean use a leading byte, 0 for null and 1 otherwise; Boolean uses a two-element boolean array
 * holding presence and value.
 */
package de.evlabex.accept.sdk.util;

import android.os.Parcel;

import java.math.BigInteger;

public class ParcelUtils {

    public static String readStringFromParcel(Parcel in) {
        byte isValuePresent = in.readByte();
        String result;
        // Any nonzero flag byte counts as present, though the writers here only emit 1.
        if (isValuePresent == 0) {
            result = null;
        } else {
            result = in.readString();
        }
        return result;

    }

    public static Integer readIntFromParcel(Parcel in) {
        byte isValuePresent = in.readByte();
        Integer result;
        if (isValuePresent == 0) {
            result = null;
        } else {
            result = in.readInt();
        }
        return result;

    }

    /**
     * The character travels as a one-element char array, and readCharArray needs that same length
     * of 1.
     */
    public static Character readCharFromParcel(Parcel in) {
        byte isValuePresent = in.readByte();
        Character result;
        if (isValuePresent == 0) {
            result = null;
        } else {
            char[] ch = new char[1];
            in.readCharArray(ch);
            result = ch[0];
        }
        return result;
    }

    /**
     * Parcel.readByteArray requires the buffer length to equal the written length, so length must
     * match the array passed to writeFixedByArrayToParcel. Unlike the variable form, no separate
     * length precedes it.
     */
    public static byte[] readFixedByteArrayFromParcel(Parcel in, int length) {
        byte isValuePresent = in.readByte();
        byte[] result;
        if (isValuePresent == 0) {
            result = null;
        } else {
            result = new byte[length];
            in.readByteArray(result);
        }
        return result;
    }

    public static byte[] readVarByteArrayFromParcel(Parcel in) {
        byte isValuePresent = in.readByte();
        byte[] result;
        if (isValuePresent == 0) {
            result = null;
        } else {
            // The int written by writeVarByteArrayToParcel sizes the buffer here, which lets
            // readByteArray match the stored array length.
            int length = in.readInt();
            result = new byte[length];
            in.readByteArray(result);

        }
        return result;
    }

    /**
     * flags[0] is presence and flags[1] is the value. A null Boolean is written as {false, false},
     * so reading returns null without using flags[1].
     */
    public static Boolean readBooleanFromParcel(Parcel in) {
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        Boolean result;
        if (!flags[0]) {
            result = null;
        } else {
            result = flags[1];
        }
        return result;
    }

    public static BigInteger readBigIntFromParcel(Parcel in) {
        byte isValuePresent = in.readByte();
        BigInteger result;
        if (isValuePresent == 0) {
            result = null;
        } else {
            // The serializable form carries a BigInteger of any size. The cast relies on the
            // matching write having put a BigInteger at this position.
            result = (BigInteger) in.readSerializable();
        }
        return result;
    }

    public static void writeStringToParcel(Parcel parcel, String value) {
        if (value == null){
            parcel.writeByte((byte)0);
        } else {
            parcel.writeByte((byte)1);
            parcel.writeString(value);
        }
    }

    public static void writeIntegerToParcel(Parcel parcel, Integer value) {
        if (value == null){
            parcel.writeByte((byte)0);
        } else {
            parcel.writeByte((byte)1);
            parcel.writeInt(value);
        }
    }

    public static void writeCharacterToParcel(Parcel parcel, Character value) {
        if (value == null){
            parcel.writeByte((byte)0);
        } else {
            parcel.writeByte((byte)1);
            char[] ch = {value};
            parcel.writeCharArray(ch);
        }
    }

    public static void writeFixedByArrayToParcel(Parcel parcel, byte[] value) {
        if (value == null){
            parcel.writeByte((byte)0);
        } else {
            parcel.writeByte((byte)1);
            parcel.writeByteArray(value);
        }
    }

    public static void writeBooleanToParcel(Parcel parcel, Boolean value) {
        boolean[] flags = new boolean[2];
        flags[0] = value != null;
        flags[1] = (value != null ? value.booleanValue() : false) ;
        parcel.writeBooleanArray(flags);
    }

    public static void writeBigIntToParcel(Parcel parcel, BigInteger value) {
        if (value == null){
            parcel.writeByte((byte)0);
        } else {
            parcel.writeByte((byte)1);
            parcel.writeSerializable(value);
        }
    }

    public static void writeVarByteArrayToParcel(Parcel parcel, byte[] value) {
        if (value == null){
            parcel.writeByte((byte)0);
        } else {
            parcel.writeByte((byte)1);
            // writeByteArray also records its own length, so the array length appears twice in the
            // parcel, once for the reader to size its buffer.
            parcel.writeInt(value.length);
            parcel.writeByteArray(value);
        }
    }

}
