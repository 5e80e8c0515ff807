package com.gensee.view;

/**
 * Receives the frames that ViDecoder decodes without a Surface. The app implements it and hands it
 * in with ViDecoder.setGLVideoView.
 */
public interface IVideoIndication {
	/**
	 * Called on the decoder's thread with one 4:2:0 frame of width*height*3/2 bytes.
	 */
	void onReceiveFrame(byte[] data, int width, int height);
}
