/*
 * One value for each of AdStateListener's three callbacks.
 */
package ir.priraro.sdk;

// the content view's event on which a step is reported
public enum StepEvents {
	OnLoad, OnView, OnUnLock
}
