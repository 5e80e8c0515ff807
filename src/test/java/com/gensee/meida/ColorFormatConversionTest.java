/*
 * Checks each ColorFormatConversion factory on a 4x2 frame whose four chroma bytes are all
 * different, so the place each byte lands shows the reordering, while Y must pass through
 * unchanged. createForColorFormat is checked to pick among the same converters by codec color
 * format and by the static GenseeConfig.isTV. One converter is also checked to keep its result
 * array until the frame size changes.
 */
package com.gensee.meida;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.media.MediaCodecInfo.CodecCapabilities;

import com.gensee.common.GenseeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorFormatConversionTest {
	/** A 4x2 frame: Y, then the chroma bytes 10, 11, 20, 21. */
	private static byte[] frame() {
		// 4x2 gives 8 Y bytes and 8*3/2 = 12 bytes in all, which leaves two bytes for each chroma
		// component.
		return new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21 };
	}

	/** Checks that the converter keeps Y and gives these chroma bytes. */
	private static void assertChroma(ColorFormatConversion converter, int... chroma) {
		// A fresh input on each call keeps the expected array independent of anything convert does
		// to its input.
		byte[] out = converter.convert(frame(), 4, 2);
		byte[] expected = frame();
		for (int i = 0; i < 4; i++) {
			expected[8 + i] = (byte) chroma[i];
		}
		assertArrayEquals(expected, out);
	}

	@Test
	public void eachConverterReordersChromaAsItsNameSays() {
		// YV12 is Y V U planes; I420 is Y U V planes; semi-I420 is Y then U,V pairs; NV12 input
		// is Y then V,U pairs.
		assertChroma(ColorFormatConversion.createYV12ToI420(), 20, 21, 10, 11);
		assertChroma(ColorFormatConversion.createYV12ToSemiI420(), 20, 10, 21, 11);
		// Worked case: the NV12 pairs (10,11) and (20,21) are read as V,U, so U is 11 and 21 and V
		// is 10 and 20. Semi-I420 then writes them as the pairs 11,10 and 21,20.
		assertChroma(ColorFormatConversion.createNV12ToSemiI420(), 11, 10, 21, 20);
		assertChroma(ColorFormatConversion.createNV12ToYV12(), 10, 20, 11, 21);
		assertChroma(ColorFormatConversion.createNV12ToI420(), 11, 21, 10, 20);
		assertChroma(ColorFormatConversion.createI420ToSemiI420(), 10, 20, 11, 21);
		byte[] raw = frame();
		// createConversion returns the very array it was given, not a copy.
		assertSame(raw, ColorFormatConversion.createConversion().convert(raw, 4, 2));
	}

	@Test
	public void createForColorFormatChoosesByFormatAndIsTV() {
		// Semi-planar gives the same bytes as createYV12ToSemiI420, and planar gives the same
		// bytes as createYV12ToI420, so YV12 input is assumed while isTV is false.
		assertChroma(ColorFormatConversion.createForColorFormat(
				CodecCapabilities.COLOR_FormatYUV420SemiPlanar), 20, 10, 21, 11);
		assertChroma(ColorFormatConversion.createForColorFormat(
				CodecCapabilities.COLOR_FormatYUV420Planar), 20, 21, 10, 11);
		byte[] raw = frame();
		assertSame(raw, ColorFormatConversion.createForColorFormat(
				CodecCapabilities.COLOR_FormatYUV420Flexible).convert(raw, 4, 2));
		// isTV is static and shared by every test, so the finally block restores it even when the
		// assertion fails. With isTV set, planar gives the NV12-to-I420 order.
		GenseeConfig.isTV = true;
		try {
			assertChroma(ColorFormatConversion.createForColorFormat(
					CodecCapabilities.COLOR_FormatYUV420Planar), 11, 21, 10, 20);
		} finally {
			GenseeConfig.isTV = false;
		}
	}

	@Test
	public void resultArrayIsReusedOnlyWhileTheSizeStays() {
		ColorFormatConversion converter = ColorFormatConversion.createNV12ToI420();
		byte[] first = converter.convert(frame(), 4, 2);
		// At the same 4x2 size the very same array comes back, so a caller must copy a result
		// before it converts again.
		assertSame(first, converter.convert(frame(), 4, 2));
		// 4x4 needs 16*3/2 = 24 bytes, so a new array of that size is made.
		byte[] other = converter.convert(new byte[24], 4, 4);
		assertNotSame(first, other);
		assertEquals(24, other.length);
	}
}
