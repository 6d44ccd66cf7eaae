/*
 * Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK, whose repository is gone: a feature that
 * Fabric.with starts.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
