/*
 * The screen orientations a display step can ask for.
 */
package ir.priraro.sdk;

public enum MagnetOrientation {
	Portrait, Landscape
}
