/*
 * Callback contract with hooks for an animation reset, progress values given as floats, and a
 * boolean mode change.
 */
package com.cytero.spinner;

public interface CircularProgressViewListener {

	public void onAnimationReset();

	public void onProgressUpdate(float f);
	public void onProgressUpdateEnd(float f);
	public void onModeChanged(boolean b);
}
