/*
 * An impression id and its steps. The steps are keyed by position as strings, so the step key
 * carried in an intent finds its step directly.
 */
package ir.priraro.sdk;

import java.util.HashMap;
import java.util.Map;

public class ImpressionDetail {

	private final String id;
	private final Map<String, AdStep> steps = new HashMap<String, AdStep>();

	// the steps take the keys "0", "1", ... in the order given
	public ImpressionDetail(String id, AdStep... steps) {
		this.id = id;
		for (int i = 0; i < steps.length; i++) {
			this.steps.put(String.valueOf(i), steps[i]);
		}
	}

	public String getId() {
		return id;
	}

	// null when the impression has no step of that key
	public AdStep getStep(String key) {
		return steps.get(key);
	}
}
