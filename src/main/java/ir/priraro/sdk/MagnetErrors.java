/*
 * A replaceable list of Errors, empty by default, read by MagnetRewardAd.reportError.
 */
package ir.priraro.sdk;

import java.util.ArrayList;
import java.util.List;

public class MagnetErrors {

	private List<Errors> errors = new ArrayList<Errors>();

	public List<Errors> getErrors() {
		return errors;
	}

	public void setErrors(List<Errors> errors) {
		this.errors = errors;
	}
}
