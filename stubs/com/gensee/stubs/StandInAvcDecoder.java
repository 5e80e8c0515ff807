/*
 * Gives Robolectric's MediaCodec shadow an H.264 decoder that copies its input into every frame,
 * even for an SPS, for which a real decoder outputs no picture.
 */
package com.gensee.stubs;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

/**
 * A plain stand-in for the device's H.264 decoder behind MediaCodec, for Robolectric. It decodes
 * nothing: each input becomes one frame of width*height*3/2 bytes that repeats the input bytes, so
 * a frame can be traced to what was fed. One instance serves every "video/avc" codec, so frames
 * take the size that was configured last.
 */
public class StandInAvcDecoder implements ShadowMediaCodec.CodecConfig.Codec {
	/** Large enough for frames up to 352x288. */
	public static final int BUFFER_SIZE = 352 * 288 * 3 / 2;

	private int width;
	private int height;

	/**
	 * Robolectric clears its codecs for each test, so this runs before any decoder is created.
	 */
	public static void register() {
		register(new StandInAvcDecoder());
	}

	/** Serves the "video/avc" codecs that are created from now on with the given decoder. */
	public static void register(StandInAvcDecoder decoder) {
		ShadowMediaCodec.addDecoder("video/avc",
				new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, decoder));
	}

	@Override
	public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
		width = format.getInteger(MediaFormat.KEY_WIDTH);
		height = format.getInteger(MediaFormat.KEY_HEIGHT);
	}

	@Override
	public void process(ByteBuffer in, ByteBuffer out) {
		int start = in.position();
		int length = in.remaining();
		for (int i = 0; i < width * height * 3 / 2; i++) {
			out.put(in.get(start + i % length));
		}
	}
}
