/*
 * A Display step: on top of AdStep's format and event, it carries its size, orientation, theme and
 * content, all fixed at construction.
 */
package ir.priraro.sdk;

// a step shown on the screen: an HTML page or a video
public class DisplayStep extends AdStep {

	public static class Size {
		// dp
		public final int Width;
		/**
		 * Also in dp, like Width.
		 */
		public final int Height;

		public Size(int width, int height) {
			Width = width;
			Height = height;
		}
	}

	public static class DisplayInfo {
		public final Size Size;

		public DisplayInfo(Size size) {
			Size = size;
		}
	}

	private final DisplayInfo displayInfo;
	private final MagnetOrientation orientation;
	private final boolean darkTheme;
	private final String content;

	// content is the page of an Html step, the URI of a Video step
	public DisplayStep(MagnetFormats format, StepEvents event, DisplayInfo displayInfo,
			MagnetOrientation orientation, boolean darkTheme, String content) {
		// The step type is fixed, so a DisplayStep is never of another MagnetStepType.
		super(MagnetStepType.Display, format, event);
		this.displayInfo = displayInfo;
		this.orientation = orientation;
		this.darkTheme = darkTheme;
		this.content = content;
	}

	public DisplayInfo getDisplayInfo() {
		return displayInfo;
	}

	public MagnetOrientation getOrientation() {
		return orientation;
	}

	public boolean isDarkTheme() {
		return darkTheme;
	}

	public String getContent() {
		return content;
	}
}
