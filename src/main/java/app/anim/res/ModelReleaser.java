/*
 * Declares one callback, release, which takes an int value.
 */
package app.anim.res;

public abstract interface ModelReleaser {
	public abstract void release(int value);
}
