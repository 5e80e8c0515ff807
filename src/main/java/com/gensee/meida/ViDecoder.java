/*
 * Decodes H.264 video for several users on one background thread using Android MediaCodec.
 * Producers call decode, decodeData or decodeCache from any thread to append frames to a shared
 * list guarded by its own monitor. The thread started in the constructor removes frames
 * oldest-first and routes each one to a per-user Decoder, created on first use. Each Decoder owns
 * one MediaCodec, recreates it when the frame size changes, and discards frames until it sees a
 * parameter-set unit. It then renders output to the Surface or copies YUV bytes to the view. After
 * release stops the loop, the thread releases the codecs it created.
 */
package com.gensee.meida;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.gensee.utils.GenseeLog;
import com.gensee.view.IVideoIndication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ViDecoder extends Thread {
	private static final String TYPE = "video/avc";
	public static final int AVC_HEADER_FLAG1 = 0x07;
	public static final int AVC_HEADER_FLAG2 = 0x08;
	public static final int I_FRAME = 5;
	public static final int P_FRAME = 1;

	/**
	 * Cleared by release; producers check it before queuing, and run checks it before waiting.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean(false);
	/**
	 * Pending frames in arrival order; the list is also the lock and wait/notify monitor shared by
	 * producers and the decoder thread.
	 */
	private ArrayList<VideoData> datas = new ArrayList<VideoData>();
	private Surface surface;
	/**
	 * Per-user decoders keyed by user id, touched only from run on the decoder thread.
	 */
	private Map<Long, Decoder> decoderMap = new HashMap<Long, Decoder>();
	private IVideoIndication mGLVideoView;
	private int colorFomat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	private static final String TAG = "ViDecoder";
	/**
	 * Size of the most recently queued frame, shared across all users.
	 */
	private int nWidth;
	private int nHeight;

	public ViDecoder() {
		super("ViDecoder");
		// Replaces the initializer with 0, which matches neither YUV420 constant, so the output
		// copy in Decoder.decode takes its plain-copy branch while this value holds.
		colorFomat = 0;
		isRunning.set(true);
		// The thread runs from construction onward, so frames can be queued as soon as the
		// constructor returns.
		start();
	}

	/**
	 * Read when each codec is created and on every output buffer, so a change affects codecs
	 * created later and whether output is rendered or copied.
	 */
	public void setSurface(Surface surface) {
		this.surface = surface;
	}

	public void setGLVideoView(IVideoIndication glVideoView) {
		mGLVideoView = glVideoView;
	}

	/**
	 * Wraps the whole array with offset 0 and length data.length; a null array throws here before
	 * anything is queued.
	 */
	public void decode(long userId, byte[] data, int width, int height, int flag) {
		decodeData(new VideoData(data, width, height, userId, data.length, 0,
				flag));
	}

	/**
	 * Appends without the size check that decodeData makes, so cached frames never clear the
	 * queue.
	 */
	public void decodeCache(List<VideoData> caches) {
		if (isRunning.get()) {
			synchronized (datas) {
				datas.addAll(caches);
				datas.notifyAll();
			}
		}
	}

	public void decodeData(VideoData data) {
		if (isRunning.get()) {
			synchronized (datas) {
				int w = data.getWidth();
				int h = data.getHeight();
				// Any size change, even from a different user, drops every frame still queued, so
				// frames of the old size are not decoded after the switch.
				if (w != nWidth || h != nHeight) {
					nWidth = w;
					nHeight = h;
					datas.clear();
				}
				datas.add(data);
				datas.notifyAll();
			}
		}
	}

	/**
	 * After the flag is cleared, notifyAll wakes a waiting run so it sees the flag and exits;
	 * queued frames are dropped.
	 */
	public void release() {
		isRunning.set(false);

		synchronized (datas) {
			datas.clear();
			datas.notifyAll();
		}
	}

	public void run() {
		while (isRunning.get()) {
			VideoData data = null;
			synchronized (datas) {
				final int size = datas.size();
				if (size > 2)
					GenseeLog.d(TAG, "datassize = " + size);
				if (size > 0) {
					data = datas.remove(0);
					datas.notifyAll();
				} else {
					// Rechecks the flag under the lock so that a release which has already run
					// does not leave the thread waiting forever.
					if (isRunning.get())
						try {
							datas.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					else
						break;
				}
			}
			// Decoding happens outside the lock so producers can keep queuing in the meantime.
			if (null != data) {
				decode(data);
			}
		}
		// Codecs are released here on the decoder thread after the loop ends, because only this
		// thread touches decoderMap.
		for (Map.Entry<Long, Decoder> entry : decoderMap.entrySet()) {
			Decoder d = entry.getValue();
			if (d != null)
				d.release();
		}
		decoderMap.clear();
	}

	private int decode(VideoData vData) {
		// The first frame from a user id creates that user's Decoder, which stays in the map until
		// run exits.
		Decoder decoder = decoderMap.get(vData.userId);

		if (decoder == null) {
			decoder = new Decoder();
			decoderMap.put(vData.userId, decoder);

		}

		decoder.decode(vData);
		return 0;

	}

	private class Decoder {
		private static final String TAG = "Decoder";
		private MediaCodec decoder;
		private int mWidth;
		private int mHeight;

		/**
		 * True while the codec is new and has not yet received a parameter-set unit.
		 */
		private boolean bNeedAvc = false;

		/**
		 * On failure the exception is printed and null is returned; this.decoder and the stored
		 * size are updated only on success, so the next frame tries again.
		 */
		public MediaCodec createDecoder(int width, int height, Surface surface,
				int colorFormat) {
			MediaCodec decoder = null;
			try {
				decoder = MediaCodec.createDecoderByType(TYPE);
				MediaFormat mediaFormat = MediaFormat.createVideoFormat(TYPE,
						width, height);

				// With a surface the codec renders directly; with null, the output buffers are
				// read back as bytes further down.
				decoder.configure(mediaFormat, surface, null, 0);
				decoder.start();

				this.decoder = decoder;
				this.mWidth = width;
				this.mHeight = height;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return decoder;
		}

		public int decode(VideoData vData) {
			if (decoder == null) {
				createDecoder(vData.width, vData.height, surface,
						MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
				bNeedAvc = true;
			} else if(mWidth!=vData.width||mHeight!=vData.height){
				release();
				createDecoder(vData.width, vData.height, surface,
						MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
				bNeedAvc = true;
			}

			// a new decoder needs SPS/PPS before any other frame
			if (bNeedAvc) {
				// Byte 4 is the NAL header after a 4-byte start code, and its low 5 bits give the
				// unit type; for example, 0x67 yields 7.
				int frameType = vData.data[4] & 0x1F;
				GenseeLog.d(TAG, "Decoder decode bNeedAvc frameType = "
						+ frameType + " length = " + vData.data.length
						+ " vData= " + vData.toString());
				if (frameType != AVC_HEADER_FLAG1
						&& frameType != AVC_HEADER_FLAG2) {
					// Other unit types are dropped, so a decoder that starts mid-stream waits for
					// the next parameter-set unit.
					return 0;
				}

				bNeedAvc = false;
			}

			int result = 0;
			try {
				// Codec exceptions are logged and swallowed, so one bad frame does not stop the
				// decoder thread.
				result = decode(vData.data, 0, vData.length, vData.flag);
			} catch (Exception e) {
				GenseeLog.w(TAG, "decode " + e.toString() + this.decoder);
				GenseeLog.w(TAG, e);
				e.printStackTrace();
			}
			return result;
		}

		public int decode(byte[] buf, int offset, int length, int flag)
				throws IllegalStateException {

			if (null == decoder) {
				return 0;
			}
			ByteBuffer[] inputBuffers = decoder.getInputBuffers();

			// Waits at most 10 ms for a free input buffer. A codec whose output is full frees none
			// until it is drained below, so the frame is then dropped rather than blocking.
			int inputBufferIndex = decoder.dequeueInputBuffer(10000);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				inputBuffer.put(buf, offset, length);
				// The frame is queued with a presentation time and flags of 0.
				decoder.queueInputBuffer(inputBufferIndex, 0, length, 0, 0);
			}

			// decode

			ByteBuffer[] outBuffers = decoder.getOutputBuffers();

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// A timeout of 0 polls without waiting; the loop drains only the output already
			// available, which may not yet include the frame just queued.
			int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);

			while (outputBufferIndex >= 0) {
				boolean bAutoDraw = null != surface;
				if (!bAutoDraw) {

					decoder.getOutputFormat();

					ByteBuffer outputBuffer = outBuffers[outputBufferIndex];
					// Expected YUV420 size; 640x480 gives 460800 bytes. If the buffer holds fewer
					// bytes, get throws, and the catch below only logs it.
					final int size = mWidth * mHeight * 3 / 2;
					GenseeLog.d("decode bufferSize = " + bufferInfo.size
							+ " needsize = " + size
							+ " outputBufferIndex = " + outputBufferIndex);
					try {
						byte[] buff = new byte[size];// need optimize
						// The semi-planar branch copies one byte at a time, alternating between
						// the two quarter-size planes of buff. The planar branch reads the second
						// plane into the later slot and the third into the earlier one, swapping
						// them.
						if (colorFomat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
							outputBuffer.get(buff, 0, mWidth * mHeight);
							for (int i = 0; i < mWidth * mHeight / 4; ++i) {
								outputBuffer.get(buff, mWidth * mHeight + i, 1);
								outputBuffer.get(buff, mWidth * mHeight * 5 / 4
										+ i, 1);
							}
						} else if (colorFomat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
							outputBuffer.get(buff, 0, mWidth * mHeight);
							outputBuffer.get(buff, mWidth * mHeight * 5 / 4,
									mWidth * mHeight / 4);
							outputBuffer.get(buff, mWidth * mHeight,
									mWidth * mHeight / 4);
						} else {
							outputBuffer.get(buff, 0, size);
						}
						if (mGLVideoView != null) {
							mGLVideoView.onReceiveFrame(buff, mWidth, mHeight);
						}
					} catch (Exception e) {
						GenseeLog.d(TAG,
								"decode  size = " + size + " bufferInfo = "
										+ bufferInfo.flags + " pos = "
										+ outputBuffer.position());
					}

				}
				// Every dequeued buffer is handed back to the codec; the render flag is true only
				// when a surface is set, so output is drawn there.
				decoder.releaseOutputBuffer(outputBufferIndex, bAutoDraw);
				outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
			}

			return 0;
		}

		/**
		 * A null codec makes this a no-op, so repeated calls do nothing.
		 */
		public void release() {
			if (null != decoder) {
				// stop() must come before release(), and the codec cannot be reused afterwards, so
				// the next frame creates a new one.
				decoder.stop();
				decoder.release();
				decoder = null;
			}

		}

	}

	private FileOutputStream streamYuv2 = null;

	private void initFile2() throws IOException {
		File f = new File("/sdcard/android-decode-yuv.yuv");
		if (!f.exists()) {
			f.createNewFile();
		}
		streamYuv2 = new FileOutputStream(f);
	}

	private void close2() throws IOException {
		if (streamYuv2 != null) {
			streamYuv2.flush();
			streamYuv2.close();
		}
	}
}
