/*
 * Plain JUnit tests, without Robolectric, for the EMV helpers. They cover parsing hex text into
 * BERTLV objects with two-byte tags and long-form lengths, encoding them back to the same text,
 * and refusing truncated or malformed input. They also cover tag lookup in EMVTags and the number,
 * length and bit utilities.
 */
package de.evlabex.accept.sdk.util.emv;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The TLV, tag and number rules the card data rests on.
 */
public class EmvTest {

    @Test
    public void tlvParsingReadsLongTagsLongLengthsAndKnownTagsByReference() throws Exception {
        // 9F26 (two-byte tag), 71 with a 0x81 length of 130 bytes, an unknown private tag DF7F
        StringBuilder hex = new StringBuilder("9F2608AABBCCDDEEFF0011");
        // 0x81 means one length byte follows, and 0x82 is 130.
        hex.append("718182");
        for (int i = 0; i < 130; i++) hex.append("01");
        // A private tag with length 1 and value 00, which EMVTags does not list.
        hex.append("DF7F0100");
        List<BERTLV> tlvs = EMVHelper.parseString(hex.toString());
        assertEquals(3, tlvs.size());
        // A known tag resolves to the shared EMVTags constant itself, not to an equal copy.
        assertSame(EMVTags.APP_CRYPTOGRAM, tlvs.get(0).getTag());
        // Values and tag IDs come back as lowercase hex.
        assertEquals("aabbccddeeff0011", EmvUtils.hexFromBytes(tlvs.get(0).getValueBytes()));
        assertEquals("71", tlvs.get(1).getTag().getId());
        assertEquals(130, tlvs.get(1).getLength());
        assertEquals("df7f", tlvs.get(2).getTag().getId());
        assertTrue(tlvs.get(2).getTag().getTagClass() == TagClass.PRIVATE);
        // encoding gives back the same bytes
        assertEquals(hex.toString(), EMVICCDataEncoder.buildEmvIccData(tlvs));
    }

    @Test
    public void truncatedOrMalformedDataIsRefused() {
        // Each string must be refused: "9F2608AABB" announces 8 value bytes but holds 2, "9F" has
        // no length, and "9F260" ends inside a byte.
        for (String bad : new String[] {"9F2608AABB", "9F", "9F2684000000010000", "9F260"}) {
            try {
                EMVHelper.parseString(bad);
                fail("parsed " + bad);
            } catch (EMVHelper.EMVHelperException expected) {
            }
        }
        try {
            // 0x9F has its low five bits all set, so a second tag byte must follow; a stream
            // ending there is refused.
            EMVUtil.getNextTLV(new ByteArrayInputStream(new byte[] {(byte) 0x9F}));
            fail("parsed a lone tag byte");
        } catch (EMVUtil.TLVException expected) {
        }
    }

    @Test
    public void tagsAreFoundByTheirBytesOrTheirHexTextAsTheSameInstance() {
        assertSame(EMVTags.TRANSACTION_DATE, EMVTags.find(new byte[] {(byte) 0x9A}));
        // The lookup accepts ASCII hex text in either case, as well as raw tag bytes.
        assertSame(EMVTags.TERMINAL_CAPABILITIES, EMVTags.find("9f33".getBytes()));
        assertSame(EMVTags.TERMINAL_CAPABILITIES, EMVTags.find("9F33".getBytes()));
        assertNull(EMVTags.find(new byte[] {(byte) 0x9F, 0x7F}));
        // Both an unknown tag and an empty array give null.
        assertNull(EMVTags.find(new byte[0]));
        assertEquals("5f2a", EMVTags.TRANSACTION_CURRENCY_CODE.getId());
        assertTrue(EMVTags.CDOL1.getType() == TagType.PRIMITIVE);
        assertTrue(EMVTags.APPLICATION_INTERCHANGE_PROFILE.getTagClass() == TagClass.CONTEXT_SPECIFIC);
        // Tag 70 is not in EMVTags, yet a TagImpl built for it counts as constructed.
        assertTrue(EMVTags.find(new byte[] {0x70}) == null && new TagImpl("70", TagValueType.TEMPLATE, "", "").isConstructed());
    }

    @Test
    public void numbersLengthsAndBits() {
        // Numbers are packed as decimal digits, two per byte: 5411 gives 0x54 0x11, and 123 is
        // padded to 0x01 0x23.
        assertArrayEquals(new byte[] {0x54, 0x11}, EmvUtils.intToNumericEncodedByteArray(5411));
        assertArrayEquals(new byte[] {0x01, 0x23}, EmvUtils.intToNumericEncodedByteArray(123));
        // Up to 127 the length is one byte. 200 takes 0x81 plus one byte (0xC8), and 300 takes
        // 0x82 plus two bytes, 0x01 0x2C (256 + 44).
        assertArrayEquals(new byte[] {0x7F}, EMVUtil.encodeTagLength(127));
        assertArrayEquals(new byte[] {(byte) 0x81, (byte) 0xC8}, EMVUtil.encodeTagLength(200));
        assertArrayEquals(new byte[] {(byte) 0x82, 0x01, 0x2C}, EMVUtil.encodeTagLength(300));
        assertEquals(0x9F26, EmvUtils.byteArrayToInt(new byte[] {(byte) 0x9F, 0x26}));
        assertEquals(0x95, EmvUtils.byteArrayToInt(new byte[] {(byte) 0x95}));
        // Bits are counted from 1 at the least significant end, so 0x20 is bit 6.
        assertTrue(EmvUtils.isBitSet((byte) 0x20, 6));
        assertFalse(EmvUtils.isBitSet((byte) 0x20, 5));
        assertTrue(EmvUtils.isBitSet((byte) 0x80, 8));
        assertEquals("10011111", EmvUtils.byte2BinaryLiteral((byte) 0x9F));
        assertTrue(Arrays.equals(new byte[] {(byte) 0xAB, 0x01}, EmvUtils.fromHexString("ab01")));
        try {
            // Hex text with an odd number of digits is refused with IllegalArgumentException.
            EmvUtils.fromHexString("abc");
            fail("odd hex read");
        } catch (IllegalArgumentException expected) {
        }
    }
}
