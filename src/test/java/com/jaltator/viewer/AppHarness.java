package com.jaltator.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

/**
 * Runs MainActivity under Robolectric with the stand-ins from stubs/ and drives it as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void launch() throws Exception {
		ShadowNativeBridge.reset();
		RelayServer.start();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
		RelayServer.stop();
	}

	/**
	 * Lets the engine's thread, the frame decoder and the main looper run until all are quiet, then
	 * draws the remote screen, as the device does after a change.
	 */
	void settle() throws Exception {
		for (int i = 0; i < 4; i++) {
			ShadowNativeBridge.awaitIdle();
			((ExecutorService) field(activity, "frameDecoder")).submit(() -> { }).get();
			shadowOf(Looper.getMainLooper()).idle();
		}
		desktop().draw(new Canvas(Bitmap.createBitmap(desktop().getWidth() + 1, desktop().getHeight() + 1, Bitmap.Config.ARGB_8888)));
	}

	View screen() {
		return activity.getWindow().getDecorView();
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The first view of exactly that class under root with that text, or any text when it is null. */
	static <T extends View> T find(View root, Class<T> type, String text) {
		if (root.getClass() == type && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				final T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	TextView status() {
		return (TextView) ((ViewGroup) find(screen(), TextView.class, "Coxo Viewer").getParent()).getChildAt(1);
	}

	void connect(String id) throws Exception {
		find(screen(), EditText.class, null).setText(id);
		find(screen(), Button.class, "Подключиться").performClick();
		settle();
	}

	void submitPassword(String password, boolean save) throws Exception {
		find(dialog().getWindow().getDecorView(), EditText.class, null).setText(password);
		find(dialog().getWindow().getDecorView(), CheckBox.class, null).setChecked(save);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	void login(String id, String password) throws Exception {
		connect(id);
		submitPassword(password, false);
	}

	/** Opens the session menu by its ☰ button and chooses the item with that id. */
	void menu(int itemId) throws Exception {
		find(screen(), Button.class, "☰").performClick();
		final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		settle();
	}

	RemoteDesktopView desktop() {
		return find(screen(), RemoteDesktopView.class, null);
	}

	/** A touch event with one pointer for each x, y pair. */
	static MotionEvent touch(int action, float... points) {
		final int count = points.length / 2;
		final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[2 * i];
			coords[i].y = points[2 * i + 1];
		}
		final long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static Object field(Object target, String name) throws Exception {
		final Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}
}
