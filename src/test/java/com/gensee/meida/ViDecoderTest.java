/*
 * Drives ViDecoder against StandInAvcDecoder under Robolectric. By which inputs come back as
 * frames, and in what order, it checks when each user's codec is opened, recreated, skipped or
 * released. setUp registers a fresh decoder and routes every frame into a blocking queue, because
 * frames arrive on the decoder's thread, and expectFrame polls that queue in order. Tests that
 * need to see inside the codec call watch() before their first decode, so the codecs created
 * afterwards use a WatchedDecoder. tearDown releases the decoder and waits for its thread, so no
 * test leaves it running.
 */
package com.gensee.meida;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.gensee.stubs.StandInAvcDecoder;
import com.gensee.view.IVideoIndication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The decoder drains its output without waiting, and a new codec first reports its output format,
 * so a codec's first frame reaches the view when its second input is decoded.
 */
@RunWith(RobolectricTestRunner.class)
public class ViDecoderTest {
	/**
	 * These are H.264 NAL unit types: 7 is a sequence parameter set, 5 an IDR slice and 1 a
	 * non-IDR slice. nal() places them in the low five bits of the header byte.
	 */
	private static final int SPS = 7;
	private static final int IDR = 5;
	private static final int P = 1;

	private final BlockingQueue<Object[]> frames = new LinkedBlockingQueue<Object[]>();
	private ViDecoder decoder;

	@Before
	public void setUp() {
		StandInAvcDecoder.register();
		decoder = new ViDecoder();
		decoder.setGLVideoView(new IVideoIndication() {
			@Override
			public void onReceiveFrame(byte[] data, int width, int height) {
				frames.add(new Object[] { data, width, height });
			}
		});
	}

	@After
	public void tearDown() throws InterruptedException {
		decoder.release();
		decoder.join(5000);
	}

	/** An Annex B unit: start code, NAL header, then a marker byte. */
	private static byte[] nal(int type, int marker) {
		// 0x60 sets nal_ref_idc to 3, so an SPS header is 0x67. The marker sits at index 5, where
		// WatchedDecoder.process reads it.
		return new byte[] { 0, 0, 0, 1, (byte) (0x60 | type), (byte) marker };
	}

	/** Takes the next frame and checks its size and that it repeats the given input. */
	private void expectFrame(byte[] input, int width, int height) throws InterruptedException {
		Object[] frame = frames.poll(5, TimeUnit.SECONDS);
		assertNotNull("no frame", frame);
		byte[] data = (byte[]) frame[0];
		assertEquals(width, frame[1]);
		assertEquals(height, frame[2]);
		// The frame is filled by cycling the input bytes, so at 32x16 its 768 bytes are the six
		// input bytes repeated 128 times.
		assertEquals(width * height * 3 / 2, data.length);
		byte[] expected = new byte[data.length];
		for (int i = 0; i < expected.length; i++) {
			expected[i] = input[i % input.length];
		}
		assertArrayEquals(expected, data);
	}

	/** Opens user 1's codec at 32x16 and takes its first two frames. */
	private void openCodec() throws InterruptedException {
		// Two inputs are needed. The SPS only makes the new codec report its format, and decoding
		// the IDR drains both frames.
		decoder.decode(1, nal(SPS, 1), 32, 16, 0);
		decoder.decode(1, nal(IDR, 2), 32, 16, 0);
		expectFrame(nal(SPS, 1), 32, 16);
		expectFrame(nal(IDR, 2), 32, 16);
	}

	/**
	 * The stand-in, noting the surface it is configured with and each input it processes. It
	 * refuses refusedWidth once, and keeps inputs marked 0 without giving their output.
	 */
	private static class WatchedDecoder extends StandInAvcDecoder {
		/**
		 * The latch opens after four inputs have been processed, and the surface test feeds
		 * exactly four.
		 */
		final CountDownLatch processed = new CountDownLatch(4);
		Surface surface;
		int refusedWidth;

		@Override
		public void onConfigured(MediaFormat format, Surface s, MediaCrypto crypto, int flags) {
			surface = s;
			// refusedWidth is cleared before the throw, so only the first configure at that width
			// fails and a retry at the same width succeeds. A value of 0 refuses nothing.
			if (format.getInteger(MediaFormat.KEY_WIDTH) == refusedWidth) {
				refusedWidth = 0;
				throw new IllegalStateException("width refused");
			}
			super.onConfigured(format, s, crypto, flags);
		}

		@Override
		public void process(ByteBuffer in, ByteBuffer out) {
			// Index 5 from the buffer position is nal()'s marker byte. Inputs marked 0 throw here
			// before super.process runs, so no frame is written for them.
			if (in.get(in.position() + 5) == 0) {
				throw new IllegalStateException("input kept");
			}
			super.process(in, out);
			processed.countDown();
		}
	}

	/** Serves the "video/avc" codecs that are created from now on with a new WatchedDecoder. */
	private static WatchedDecoder watch() {
		WatchedDecoder codec = new WatchedDecoder();
		StandInAvcDecoder.register(codec);
		return codec;
	}

	@Test
	public void eachUsersCodecDecodesFromItsFirstHeader() throws InterruptedException {
		decoder.decode(1, nal(P, 1), 32, 16, 0);
		decoder.decode(1, nal(SPS, 2), 32, 16, 0);
		// user 1's SPS does not open user 2's codec
		decoder.decode(2, nal(IDR, 3), 32, 16, 0);
		decoder.decode(1, nal(IDR, 4), 32, 16, 0);
		decoder.decode(2, nal(SPS, 5), 32, 16, 0);
		// User 2's frames are expected only after user 1's P 6. User 2's codec first reports its
		// format on SPS 5 and gives SPS 5 and P 7 together when P 7 is decoded.
		decoder.decode(1, nal(P, 6), 32, 16, 0);
		decoder.decode(2, nal(P, 7), 32, 16, 0);
		expectFrame(nal(SPS, 2), 32, 16);
		expectFrame(nal(IDR, 4), 32, 16);
		expectFrame(nal(P, 6), 32, 16);
		expectFrame(nal(SPS, 5), 32, 16);
		expectFrame(nal(P, 7), 32, 16);
	}

	@Test
	public void newFrameSizeRecreatesTheCodec() throws InterruptedException {
		openCodec();
		// the new codec again waits for a header
		decoder.decode(1, nal(IDR, 3), 16, 16, 0);
		decoder.decode(1, nal(SPS, 4), 16, 16, 0);
		// P 5 is what drains SPS 4's frame, because the new codec first reports its format.
		decoder.decode(1, nal(P, 5), 16, 16, 0);
		expectFrame(nal(SPS, 4), 16, 16);
	}

	@Test
	public void aNewCodecThatFailsToStartLeavesNoStaleCodec() throws InterruptedException {
		// The first codec, 32 wide, still starts, and only the later 16-wide configure throws.
		watch().refusedWidth = 16;
		openCodec();
		// this SPS finds no codec and is dropped; the next one opens a 16x16 codec
		decoder.decode(1, nal(SPS, 3), 16, 16, 0);
		decoder.decode(1, nal(SPS, 4), 16, 16, 0);
		// Decoding IDR 5 drains SPS 4's frame from the codec that did start.
		decoder.decode(1, nal(IDR, 5), 16, 16, 0);
		expectFrame(nal(SPS, 4), 16, 16);
	}

	@Test
	public void aCodecHoldingEveryInputBufferBlocksNeitherOtherUsersNorRelease()
			throws InterruptedException {
		// user 1's inputs are marked 0, so its codec ends up holding all its input buffers
		watch();
		for (int i = 0; i < 11; i++) {
			decoder.decode(1, nal(SPS, 0), 32, 16, 0);
		}
		// If a decode call waited for a free input buffer of user 1's codec, these calls would
		// never run and expectFrame would fail after five seconds.
		decoder.decode(2, nal(SPS, 1), 32, 16, 0);
		decoder.decode(2, nal(IDR, 2), 32, 16, 0);
		expectFrame(nal(SPS, 1), 32, 16);
		// Release must still end the thread while user 1's codec holds its inputs, and isAlive is
		// checked after at most five seconds.
		decoder.release();
		decoder.join(5000);
		assertFalse(decoder.isAlive());
	}

	@Test
	public void withASurfaceTheCodecRendersThereAndTheViewGetsNothing() throws InterruptedException {
		// The test needs only this Surface's identity, to compare it with the one the codec was
		// configured with.
		final Surface surface = new Surface(new SurfaceTexture(0));
		WatchedDecoder codec = watch();
		decoder.setSurface(surface);
		decoder.decode(1, nal(SPS, 1), 32, 16, 0);
		decoder.decode(1, nal(IDR, 2), 32, 16, 0);
		decoder.decode(1, nal(P, 3), 32, 16, 0);
		decoder.decode(1, nal(P, 4), 32, 16, 0);
		// the fourth input is processed after the third call has drained its output
		assertTrue(codec.processed.await(5, TimeUnit.SECONDS));
		// The same Surface object must reach the codec's configure call, and no frame may reach
		// the view.
		assertSame(surface, codec.surface);
		assertTrue(frames.isEmpty());
	}

	@Test
	public void decodeCacheDecodesTheCachedFrames() throws InterruptedException {
		// The VideoData arguments are data, 32x16, user 3, length 6 (the size of nal()), reserved
		// 0 and flag 0. Only the first two units come out, since decoding the third drains them.
		decoder.decodeCache(Arrays.asList(new VideoData(nal(SPS, 1), 32, 16, 3, 6, 0, 0),
				new VideoData(nal(IDR, 2), 32, 16, 3, 6, 0, 0),
				new VideoData(nal(P, 3), 32, 16, 3, 6, 0, 0)));
		expectFrame(nal(SPS, 1), 32, 16);
		expectFrame(nal(IDR, 2), 32, 16);
	}

	@Test
	public void releaseEndsTheThreadAndLaterCallsAreIgnored() throws InterruptedException {
		openCodec();
		decoder.release();
		decoder.join(5000);
		assertFalse(decoder.isAlive());
		// After release neither decode nor decodeCache may produce a frame, and an empty 200 ms
		// poll is taken as nothing arriving.
		decoder.decode(1, nal(P, 3), 32, 16, 0);
		decoder.decodeCache(Arrays.asList(new VideoData(nal(P, 4), 32, 16, 1, 6, 0, 0)));
		assertNull(frames.poll(200, TimeUnit.MILLISECONDS));
	}
}
