/*
 * A content view that can be stopped and can report its state.
 */
package ir.priraro.sdk;

public interface ClosableAdView {
	void close();

	void setAdStateListener(AdStateListener listener);
}
