/*
 * Each nativeStart returns a fresh handle at once and queues the connection on the engine's single
 * daemon thread. A computer that is missing or offline gets an error and then a disconnect;
 * otherwise the session is stored under the handle and a password is asked for, which any text
 * passes when the method is 0. Later calls find their session by handle through run, change the
 * shared RemoteComputer state, and push a new JPEG through sendFrame when the screen changes.
 * awaitIdle lets a test wait for the queued calls.
 */
package com.jaltator.viewer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Stand-in for the native engine libcoxo_viewer_android, which can't be had here: a Robolectric
 * shadow of NativeBridge, named in robolectric.properties. It plays the engine's session with the
 * remote computers of remotes.tsv (RemoteComputer) and, like native code, calls MainActivity's
 * onNative* methods back from its own thread. Every call runs on that thread in order.
 */
@Implements(className = "com.jaltator.viewer.NativeBridge", isInAndroidSdk = false)
public final class ShadowNativeBridge {
	private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(task -> {
		final Thread thread = new Thread(task, "coxo-engine");
		thread.setDaemon(true);
		return thread;
	});
	private static final AtomicLong HANDLES = new AtomicLong();
	private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();

	private static final class Session {
		final MainActivity owner;
		final RemoteComputer remote;

		Session(MainActivity owner, RemoteComputer remote) {
			this.owner = owner;
			this.remote = remote;
		}
	}

	/**
	 * Waits until the engine's thread has run every call made so far.
	 */
	public static void awaitIdle() throws Exception {
		ENGINE.submit(() -> { }).get();
	}

	/**
	 * Ends every session and brings the computers back to their state in remotes.tsv.
	 */
	public static void reset() {
		SESSIONS.clear();
		RemoteComputer.reset();
	}

	@Implementation
	protected static long nativeStart(Object owner, String filesDirectory, String remoteId) {
		final long handle = HANDLES.incrementAndGet();
		final MainActivity activity = (MainActivity) owner;
		final RemoteComputer remote = RemoteComputer.find(remoteId);
		ENGINE.execute(() -> {
			if (remote == null || !remote.online) {
				activity.onNativeError(remote == null
						? "Компьютер " + remoteId + " не найден"
						: "Компьютер " + remoteId + " не в сети");
				activity.onNativeDisconnected();
				return;
			}
			SESSIONS.put(handle, new Session(activity, remote));
			activity.onNativeStatus("Ожидание ответа компьютера " + remote.name);
			activity.onNativePasswordRequired(false);
		});
		return handle;
	}

	@Implementation
	protected static void nativeStop(long sessionId) {
		ENGINE.execute(() -> {
			final Session session = SESSIONS.remove(sessionId);
			if (session != null) session.owner.onNativeDisconnected();
		});
	}

	@Implementation
	protected static void nativeSubmitPassword(long sessionId, String password) {
		run(sessionId, session -> {
			final RemoteComputer remote = session.remote;
			if (remote.method != 0 && !remote.password.equals(password)) {
				session.owner.onNativePasswordRequired(true);
				return;
			}
			session.owner.onNativeConnected(remote.name, remote.method);
			session.owner.onNativeMonitors(remote.monitorList(), remote.monitor);
			sendFrame(session);
		});
	}

	@Implementation
	protected static void nativePointer(long sessionId, int phase, float normalizedX, float normalizedY) {
		run(sessionId, session -> {
			final RemoteComputer remote = session.remote;
			remote.cursorX = Math.round(normalizedX * (remote.width() - 1));
			remote.cursorY = Math.round(normalizedY * (remote.height() - 1));
			remote.pointerEvents.add(phase + " " + remote.cursorX + "," + remote.cursorY);
			if (phase != 0) remote.clicks.add(phase == 1 ? "0 down" : "0 up");
		});
	}

	@Implementation
	protected static void nativePointerRelative(long sessionId, int deltaX, int deltaY) {
		run(sessionId, session -> {
			final RemoteComputer remote = session.remote;
			remote.cursorX = Math.max(0, Math.min(remote.width() - 1, remote.cursorX + deltaX));
			remote.cursorY = Math.max(0, Math.min(remote.height() - 1, remote.cursorY + deltaY));
		});
	}

	@Implementation
	protected static void nativePointerButton(long sessionId, int button, boolean down) {
		run(sessionId, session -> session.remote.clicks.add(button + (down ? " down" : " up")));
	}

	@Implementation
	protected static void nativeScroll(long sessionId, int rows) {
		run(sessionId, session -> session.remote.scrolledRows += rows);
	}

	@Implementation
	protected static void nativeKey(long sessionId, int virtualKey, boolean down) {
		run(sessionId, session -> {
			if (session.remote.key(virtualKey, down)) sendFrame(session);
		});
	}

	@Implementation
	protected static void nativeText(long sessionId, String text) {
		run(sessionId, session -> {
			session.remote.typed.append(text);
			sendFrame(session);
		});
	}

	@Implementation
	protected static void nativeRequestClipboard(long sessionId) {
		run(sessionId, session -> session.owner.onNativeClipboard(session.remote.clipboard));
	}

	@Implementation
	protected static void nativeSetClipboard(long sessionId, String text) {
		run(sessionId, session -> session.remote.clipboard = text);
	}

	@Implementation
	protected static void nativeSecureAttention(long sessionId) {
		run(sessionId, session -> {
			session.remote.secureAttentions++;
			sendFrame(session);
		});
	}

	@Implementation
	protected static void nativeSelectMonitor(long sessionId, int monitor) {
		run(sessionId, session -> {
			if (session.remote.selectMonitor(monitor)) sendFrame(session);
		});
	}

	/**
	 * Runs the call on the engine's thread; a handle with no session is ignored.
	 */
	private static void run(long sessionId, Consumer<Session> call) {
		ENGINE.execute(() -> {
			final Session session = SESSIONS.get(sessionId);
			if (session != null) call.accept(session);
		});
	}

	private static void sendFrame(Session session) {
		final RemoteComputer remote = session.remote;
		session.owner.onNativeFrame(remote.screenJpeg(), remote.width(), remote.height());
	}
}
