/*
 * Rearranges YUV 4:2:0 frame bytes between chroma layouts for a codec color format. A static
 * factory picks the converter from a MediaCodecInfo color-format constant. It returns either a
 * pass-through instance or an anonymous subclass that copies the luma plane unchanged and reorders
 * only the chroma bytes after it. Each converting instance keeps one scratch array, reuses it
 * while the frame size stays the same, and returns that array itself. A caller must therefore use
 * or copy the result before the next convert on the same instance. Every conversion expects
 * width*height luma bytes followed by width*height/2 chroma bytes.
 */
package com.gensee.meida;

import android.media.MediaCodecInfo;

import com.gensee.common.GenseeConfig;
import com.gensee.utils.GenseeLog;

public class ColorFormatConversion {

    private static final String TAG = "ColorFormatConversion";
    /**
     * Output buffer shared by successive conversions on one instance; convert returns it, so the
     * next call overwrites what a caller holds.
     */
    protected byte[] tmpData = null;

	/**
	 * Returns the pass-through converter, whose convert hands back the input array unchanged.
	 */
	public static ColorFormatConversion createConversion() {
		return new ColorFormatConversion();
	}

    /**
     * Public entry point that delegates to the onConvert hook subclasses override, passing width
     * and height through untouched.
     */
    public byte[] convert(byte[] rawData, int width, int height) {
		return onConvert(rawData, width, height);
	}

	/**
	 * Reallocates only when the required length changes, so a steady stream of same-size frames
	 * reuses one array; for example, 640x480 needs 460800 bytes on every call.
	 */
	protected void createTmpBuffer(int len) {
		if (tmpData == null || tmpData.length != len) {
			tmpData = new byte[len];
		}
	}

	/**
	 * The default hook returns the caller's own array, not a copy.
	 */
	protected byte[] onConvert(byte[] rawData, int width, int height) {
        return rawData;
    }

	public static ColorFormatConversion createForColorFormat(int colorFormat) {
		ColorFormatConversion dataConverter = null;
		// Semi-planar maps to the interleaving converter, and planar picks one of two
		// de-interleaving converters on the GenseeConfig.isTV flag; every other value gets the
		// pass-through converter.
		switch (colorFormat) {
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			dataConverter = createYV12ToSemiI420();
			break;
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			dataConverter = GenseeConfig.isTV ? createNV12ToI420() : createYV12ToI420();
			break;

		default:
			dataConverter = createConversion();
			break;
		}

		return dataConverter;
	}

	// YV12->I420
	public static ColorFormatConversion createYV12ToI420() {
		GenseeLog.d(TAG, "createYV12ToI420");

		return new ColorFormatConversion() {

			// Overrides convert itself rather than onConvert, so the base delegation to onConvert
			// is bypassed for this converter.
			@Override
            public byte[] convert(byte[] rawData, int width, int height) {
				// With width 4 and height 2, dataLen is 8 and each chroma plane is 2 bytes, so the
				// output buffer is 12 bytes.
				int dataLen = width * height;
				createTmpBuffer(dataLen * 3 / 2);
				// Y...Y V...V U...U
				System.arraycopy(rawData, 0, tmpData, 0, dataLen);
				// Copies input bytes 10..11 (the second chroma plane) to output 8..9, and the next
				// line moves input 8..9 to output 10..11, swapping the two planes.
				System.arraycopy(rawData, dataLen + dataLen / 4, tmpData, dataLen, dataLen / 4);
				System.arraycopy(rawData, dataLen, tmpData, dataLen + dataLen / 4, dataLen / 4);
				return tmpData;
			}

		};
	}

	// YV12->semi-I420
	public static ColorFormatConversion createYV12ToSemiI420() {
		GenseeLog.d(TAG, "createYV12ToSemiI420");

		return new ColorFormatConversion() {

			@Override
            protected byte[] onConvert(byte[] rawData, int width, int height) {
				int dataLen = width * height;
				createTmpBuffer(dataLen * 3 / 2);
				System.arraycopy(rawData, 0, tmpData, 0, dataLen);
				// interleave the two chroma planes
				for (int i = 0; i < dataLen / 4; ++i) {
					// For i = 0 with dataLen 8, input byte 8 from the first plane goes to output 9
					// and input byte 10 from the second plane goes to output 8, so the second
					// plane fills even positions.
					tmpData[dataLen + 2 * i + 1] = rawData[dataLen + i];
					tmpData[dataLen + 2 * i] = rawData[dataLen + dataLen / 4 + i];
				}

				return tmpData;
			}

		};
	}

	// NV12->semi-I420
	public static ColorFormatConversion createNV12ToSemiI420() {
		GenseeLog.d(TAG, "createNV12ToSemiI420");

		return new ColorFormatConversion() {

			@Override
            protected byte[] onConvert(byte[] rawData, int width, int height) {
				int dataLen = width * height;
				int tlen = dataLen * 3 / 2;
				createTmpBuffer(tlen);
				System.arraycopy(rawData, 0, tmpData, 0, dataLen);
				// Swaps each adjacent chroma byte pair; with dataLen 8, input bytes 8 and 9 become
				// output bytes 9 and 8.
				for (int i = dataLen; i < tlen; i += 2) {
					tmpData[i] = rawData[i + 1];
					tmpData[i + 1] = rawData[i];
				}
				return tmpData;
			}

		};
	}

	// NV12->YV12
	public static ColorFormatConversion createNV12ToYV12() {
		GenseeLog.d(TAG, "createNV12ToYV12");

		return new ColorFormatConversion() {

			@Override
            protected byte[] onConvert(byte[] rawData, int width, int height) {
				int dataLen = width * height;
				int tlen = dataLen * 3 / 2;
				int tlenU = dataLen / 4;
				createTmpBuffer(tlen);
				System.arraycopy(rawData, 0, tmpData, 0, dataLen);
				// Even chroma bytes fill the first output plane and odd ones the second; with
				// dataLen 8, input 8 and 10 land at 8 and 9, and input 9 and 11 land at 10 and 11.
				for (int i = 0; i < tlenU; i++) {
					tmpData[dataLen + i] = rawData[dataLen + 2 * i];
					tmpData[dataLen + tlenU + i] = rawData[dataLen + 2 * i + 1];
				}
				return tmpData;
			}

		};
	}

	// NV12->I420
	public static ColorFormatConversion createNV12ToI420() {
		GenseeLog.d(TAG, "createNV12ToI420");

		return new ColorFormatConversion() {

			@Override
            protected byte[] onConvert(byte[] rawData, int width, int height) {
				int dataLen = width * height;
				int totalLen = dataLen * 3 / 2;
				int lenUV = dataLen / 4;
				createTmpBuffer(totalLen);
				System.arraycopy(rawData, 0, tmpData, 0, dataLen);
				for (int i = 0; i < lenUV; i++) {
					// The reverse of the NV12->YV12 split: odd chroma bytes fill the first output
					// plane and even ones the second, so with dataLen 8, input 9 and 11 land at 8
					// and 9.
					tmpData[dataLen + i] = rawData[dataLen + 2 * i + 1];
					tmpData[dataLen + lenUV + i] = rawData[dataLen + 2 * i];
				}
				return tmpData;
			}

		};
	}

	// I420->semi-I420
	public static ColorFormatConversion createI420ToSemiI420() {
		return new ColorFormatConversion() {

			@Override
            protected byte[] onConvert(byte[] rawData, int width, int height) {
				int dataLen = width * height;
				createTmpBuffer(dataLen * 3 / 2);
				System.arraycopy(rawData, 0, tmpData, 0, dataLen);
				for (int i = 0; i < dataLen / 4; ++i) {
					// The first input chroma plane goes to even positions and the second to odd
					// ones; with dataLen 8, input 8 and 10 land at output 8 and 9.
					tmpData[dataLen + 2 * i] = rawData[dataLen + i];
					tmpData[dataLen + 2 * i + 1] = rawData[dataLen + dataLen / 4 + i];
				}

				return tmpData;
			}

		};
	}

}
