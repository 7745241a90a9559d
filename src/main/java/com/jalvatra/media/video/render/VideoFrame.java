package com.jalvatra.media.video.render;

import java.nio.ByteBuffer;

/**
 * One decoded frame as the engine delivers it.
 */
public class VideoFrame {

	/**
	 * The buffer as the engine delivers it; width and height give the frame size.
	 */
	public final ByteBuffer buffer;
	public final int width;
	public final int height;

	public VideoFrame(ByteBuffer buffer, int width, int height) {
		this.buffer = buffer;
		this.width = width;
		this.height = height;
	}
}
