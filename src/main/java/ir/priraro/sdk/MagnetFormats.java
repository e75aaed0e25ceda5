/*
 * The content kinds a display step can have: a page or a video.
 */
package ir.priraro.sdk;

public enum MagnetFormats {
	Html, Video
}
