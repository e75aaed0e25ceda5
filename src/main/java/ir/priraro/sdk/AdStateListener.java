/*
 * Callbacks a content view makes as its step loads, is seen and unlocks.
 */
package ir.priraro.sdk;

public interface AdStateListener {
	void onView();

	void onLoad();

	void onUnLock();
}
