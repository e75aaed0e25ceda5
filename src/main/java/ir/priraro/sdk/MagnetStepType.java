/*
 * Holds only Display, the type every DisplayStep sets.
 */
package ir.priraro.sdk;

// the kinds of step of an impression
public enum MagnetStepType {
	Display
}
