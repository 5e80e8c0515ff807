/*
 * Plain holder that pairs one user's encoded H.264 bytes with a frame size and a flag. Its fields
 * are public and mutable, and the getters add nothing to them.
 */
package com.gensee.meida;

/**
 * One encoded H.264 frame of one user, as queued for ViDecoder.
 */
public class VideoData {
	public byte[] data;
	public int width;
	public int height;
	public long userId;
	public int length;
	public int flag;

	/**
	 * @param reserved not read by the library
	 */
	public VideoData(byte[] data, int width, int height, long userId, int length, int reserved,
			int flag) {
		this.data = data;
		this.width = width;
		this.height = height;
		this.userId = userId;
		this.length = length;
		// The reserved argument is dropped, and only flag is kept.
		this.flag = flag;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
