/*
 * Hex strings: black for the dark theme and a light gray for the light one.
 */
package ir.priraro.sdk;

// backgrounds of the interstitial, for Color.parseColor
public final class Theme {
	public static final String DARK_BACKGROUND = "#000000";
	public static final String LIGHT_BACKGROUND = "#F2F2F2";

	private Theme() {
	}
}
