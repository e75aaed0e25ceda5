/*
 * An error code and message, shown as "code: message", for example "3: timeout".
 */
package ir.priraro.sdk;

public class Errors {

	private final int code;
	private final String message;

	public Errors(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return code + ": " + message;
	}
}
