package com.gensee.common;

/**
 * Settings that an app sets before it uses the library.
 */
public class GenseeConfig {
	/**
	 * Makes ColorFormatConversion.createForColorFormat take NV12 input instead of YV12 for planar
	 * codecs.
	 */
	public static boolean isTV = false;
}
