/*
 * Declares the JNI entry points into the native viewer library. nativeStart returns a session
 * handle that every other method takes as its first argument, and the view treats a handle of 0 as
 * no session.
 */
package com.jaltator.viewer;

final class NativeBridge {
	static {
		// Runs once when the class is first used, so the library is loaded before any native
		// method can be called.
		System.loadLibrary("coxo_viewer_android");
	}

	private NativeBridge() {
	}

	static native long nativeStart(Object owner, String filesDirectory, String remoteId);

	static native void nativeStop(long sessionId);

	static native void nativeSubmitPassword(long sessionId, String password);

	static native void nativePointer(long sessionId, int phase, float normalizedX, float normalizedY);

	static native void nativePointerRelative(long sessionId, int deltaX, int deltaY);

	static native void nativePointerButton(long sessionId, int button, boolean down);

	static native void nativeScroll(long sessionId, int rows);

	static native void nativeKey(long sessionId, int virtualKey, boolean down);

	static native void nativeText(long sessionId, String text);

	static native void nativeRequestClipboard(long sessionId);

	static native void nativeSetClipboard(long sessionId, String text);

	static native void nativeSecureAttention(long sessionId);

	static native void nativeSelectMonitor(long sessionId, int monitor);
}
