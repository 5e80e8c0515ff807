/*
 * Feeds a ViDecoder seven small H.264 units from two users, waits for the decoded frames on the
 * view callback, converts the last frame for a semi-planar codec, then releases the decoder. The
 * callback runs on the decoder's thread. It stores each frame in a shared one-element array and
 * counts down a latch, and the test thread waits on that latch before it reads the array. Release
 * is followed by join, so the printout can show whether the decoder's thread has ended.
 */
package com.gensee.example;

import android.media.MediaCodecInfo.CodecCapabilities;

import com.gensee.meida.ColorFormatConversion;
import com.gensee.meida.ViDecoder;
import com.gensee.stubs.StandInAvcDecoder;
import com.gensee.view.IVideoIndication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What an app does: decode two users' H.264 streams into frames for a view, convert one frame for
 * a codec's color format, then release the decoder. Runs under Robolectric, with the stand-in
 * decoder from stubs/ behind MediaCodec.
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeExample {
	private static final int WIDTH = 176;
	private static final int HEIGHT = 144;

	/** An Annex B access unit: start code, NAL header with the given type, one payload byte. */
	private static byte[] unit(int nalType, int payload) {
		// 0x60 sets nal_ref_idc to 3 and leaves the forbidden bit clear. The payload byte is a
		// marker that StandInAvcDecoder repeats through the whole frame, so each printed frame
		// starts with the six bytes of its unit.
		return new byte[] { 0, 0, 0, 1, (byte) (0x60 | nalType), (byte) payload };
	}

	@Test
	public void run() throws InterruptedException {
		StandInAvcDecoder.register();
		// A one-element array lets the anonymous callback hand its frame back to this method,
		// because the local reference itself has to stay final.
		final byte[][] last = new byte[1][];
		// one frame for each unit that is not dropped
		final CountDownLatch received = new CountDownLatch(6);
		ViDecoder decoder = new ViDecoder();
		decoder.setGLVideoView(new IVideoIndication() {
			@Override
			public void onReceiveFrame(byte[] data, int width, int height) {
				System.out.println("frame " + width + "x" + height + ", " + data.length
						+ " bytes, first bytes " + Arrays.toString(Arrays.copyOf(data, 6)));
				last[0] = data;
				received.countDown();
			}
		});

		// Seven units are fed and the first is dropped, so six frames are expected. User 1's SPS
		// frame comes out only when its IDR is decoded, and user 2's frames follow the same
		// pattern.
		System.out.println("user 1: P (dropped: no SPS yet), SPS, IDR, P");
		decoder.decode(1, unit(ViDecoder.P_FRAME, 1), WIDTH, HEIGHT, 0);
		decoder.decode(1, unit(ViDecoder.AVC_HEADER_FLAG1, 2), WIDTH, HEIGHT, 0);
		decoder.decode(1, unit(ViDecoder.I_FRAME, 3), WIDTH, HEIGHT, 0);
		decoder.decode(1, unit(ViDecoder.P_FRAME, 4), WIDTH, HEIGHT, 0);
		System.out.println("user 2: SPS, IDR, P");
		decoder.decode(2, unit(ViDecoder.AVC_HEADER_FLAG1, 5), WIDTH, HEIGHT, 0);
		decoder.decode(2, unit(ViDecoder.I_FRAME, 6), WIDTH, HEIGHT, 0);
		decoder.decode(2, unit(ViDecoder.P_FRAME, 7), WIDTH, HEIGHT, 0);
		// await returns false if six frames have not arrived within five seconds. In that case
		// last[0] may be null or an earlier frame.
		System.out.println("all frames received: " + received.await(5, TimeUnit.SECONDS));

		// With isTV false, the semi-planar format picks the YV12-to-semi-planar conversion. At
		// 176x144 the frame and the result are both 176*144*3/2 = 38016 bytes.
		byte[] converted = ColorFormatConversion.createForColorFormat(
				CodecCapabilities.COLOR_FormatYUV420SemiPlanar).convert(last[0], WIDTH, HEIGHT);
		System.out.println("last frame converted for COLOR_FormatYUV420SemiPlanar: "
				+ converted.length + " bytes");

		decoder.release();
		decoder.join(5000);
		System.out.println("decoder released: " + !decoder.isAlive());
	}
}
