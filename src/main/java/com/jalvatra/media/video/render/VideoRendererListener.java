/*
 * A single callback through which decoded VideoFrame objects are delivered.
 */
package com.jalvatra.media.video.render;

public interface VideoRendererListener {

	void onVideoFrame(VideoFrame frame);
}
