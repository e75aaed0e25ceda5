/*
 * Holds one step of an impression. Its type, format and reporting event are fixed, while completed
 * and shownAt change as the step is shown. setCompleted is package-private, so only classes of
 * this package, such as ImpressionManager.reportStep, can mark a step done.
 */
package ir.priraro.sdk;

public class AdStep {

	private final MagnetStepType stepType;
	private final MagnetFormats format;
	private final StepEvents event;
	private boolean completed;
	private long shownAt;

	public AdStep(MagnetStepType stepType, MagnetFormats format, StepEvents event) {
		this.stepType = stepType;
		this.format = format;
		this.event = event;
	}

	public MagnetStepType getStepType() {
		return stepType;
	}

	public MagnetFormats getFormat() {
		return format;
	}

	// the content view's event on which the step is reported
	public StepEvents getEvent() {
		return event;
	}

	public boolean isCompleted() {
		return completed;
	}

	void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public long getShownAt() {
		return shownAt;
	}

	// seconds since the epoch
	public void setShownAt(long shownAt) {
		this.shownAt = shownAt;
	}
}
