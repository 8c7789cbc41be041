package com.jaltator.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SessionTest extends AppHarness {
	private static final int SECOND_POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	private RemoteComputer remote;

	private void start(String id, String password) throws Exception {
		login(id, password);
		remote = RemoteComputer.find(id);
	}

	private void send(int action, float... points) throws Exception {
		desktop().dispatchTouchEvent(touch(action, points));
		settle();
	}

	/** Two fingers at y, span apart around x, then moved to the new span around the new point. */
	private void twoFingers(float x, float y, float span, float toX, float toY, float toSpan) throws Exception {
		send(MotionEvent.ACTION_DOWN, x - span / 2, y);
		send(SECOND_POINTER_DOWN, x - span / 2, y, x + span / 2, y);
		send(MotionEvent.ACTION_MOVE, toX - toSpan / 2, toY, toX + toSpan / 2, toY);
		send(MotionEvent.ACTION_UP, toX - toSpan / 2, toY);
	}

	private float desktopField(String name) throws Exception {
		return (float) field(desktop(), name);
	}

	private int frameWidth() throws Exception {
		return ((Bitmap) field(desktop(), "bitmap")).getWidth();
	}

	/** The titles of the "Экран" submenu, the checked one marked with *. */
	private List<String> screens() {
		find(screen(), Button.class, "☰").performClick();
		final Menu monitors = ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).getSubMenu();
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < monitors.size(); i++) {
			titles.add(monitors.getItem(i).getTitle() + (monitors.getItem(i).isChecked() ? "*" : ""));
		}
		return titles;
	}

	@Test
	public void remoteScreenZoomsByPinchPansAndResets() throws Exception {
		start("123456789", "secret42");
		assertEquals(640, frameWidth());
		twoFingers(160, 235, 100, 160, 235, 200);
		assertEquals(2f, desktopField("zoomScale"), 0.01f);
		twoFingers(160, 235, 100, 190, 235, 100);
		assertEquals(30f, desktopField("panX"), 0.01f);
		twoFingers(160, 235, 50, 160, 235, 300);
		assertEquals(4f, desktopField("zoomScale"), 0.01f);
		assertEquals(60f, desktopField("panX"), 0.01f);
		menu(5);
		assertEquals(1f, desktopField("zoomScale"), 0.01f);
		assertEquals(0f, desktopField("panX"), 0.01f);
	}

	@Test
	public void newFrameSizeResetsZoomAndCursorWhileTheSameSizeKeepsThem() throws Exception {
		start("123456789", "secret42");
		twoFingers(160, 235, 100, 160, 235, 200);
		send(MotionEvent.ACTION_DOWN, 200, 235);
		send(MotionEvent.ACTION_UP, 200, 235);
		desktop().onCreateInputConnection(new EditorInfo()).commitText("a", 1);
		settle();
		assertEquals(2f, desktopField("zoomScale"), 0.01f);
		assertEquals(0.5625f, desktopField("cursorNormalizedX"), 0.01f);
		menu(1001);
		assertEquals(400, frameWidth());
		assertEquals(1f, desktopField("zoomScale"), 0.01f);
		assertEquals(0.5f, desktopField("cursorNormalizedX"), 0.01f);
	}

	@Test
	public void touchModeSendsPressMoveAndReleaseAtThePointInTheImage() throws Exception {
		start("123456789", "secret42");
		send(MotionEvent.ACTION_DOWN, 160, 235);
		send(MotionEvent.ACTION_MOVE, 240, 145);
		send(MotionEvent.ACTION_UP, 240, 145);
		assertEquals(Arrays.asList("1 320,180", "0 479,0", "2 479,0"), remote.pointerEvents);
	}

	@Test
	public void pointerModeMovesRelativelyClicksOnTapAndRightClicksOnLongPress() throws Exception {
		start("123456789", "secret42");
		menu(4);
		assertEquals("Режим указателя: движение пальцем перемещает курсор", ShadowToast.getTextOfLatestToast());
		send(MotionEvent.ACTION_DOWN, 100, 200);
		send(MotionEvent.ACTION_MOVE, 120, 200);
		send(MotionEvent.ACTION_UP, 120, 200);
		assertEquals(347, remote.cursorX);
		assertTrue(remote.clicks.isEmpty());
		send(MotionEvent.ACTION_DOWN, 100, 200);
		send(MotionEvent.ACTION_UP, 100, 200);
		send(MotionEvent.ACTION_DOWN, 100, 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		send(MotionEvent.ACTION_UP, 100, 200);
		assertEquals(Arrays.asList("0 down", "0 up", "1 down", "1 up"), remote.clicks);
		final MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(find(restarted.getWindow().getDecorView(), RemoteDesktopView.class, null).isPointerMode());
	}

	@Test
	public void pointerModePansAZoomedViewToKeepTheCursorInside() throws Exception {
		start("123456789", "secret42");
		menu(4);
		twoFingers(160, 235, 100, 160, 235, 200);
		send(MotionEvent.ACTION_DOWN, 20, 235);
		send(MotionEvent.ACTION_MOVE, 300, 235);
		assertEquals(-160f, desktopField("panX"), 0.01f);
	}

	@Test
	public void edgePanShiftBringsTheCursorBackInsideTheMargins() {
		assertEquals(36f, RemoteDesktopView.edgePanShift(20, 1000, 56), 0.001f);
		assertEquals(-46f, RemoteDesktopView.edgePanShift(990, 1000, 56), 0.001f);
		assertEquals(0f, RemoteDesktopView.edgePanShift(500, 1000, 56), 0.001f);
	}

	@Test
	public void twoFingerDragAtZoomOneScrollsRows() throws Exception {
		start("123456789", "secret42");
		twoFingers(160, 300, 100, 160, 200, 100);
		assertEquals(5, remote.scrolledRows);
	}

	@Test
	public void keyboardSendsTextBackspaceAndMappedKeysOnly() throws Exception {
		start("123456789", "secret42");
		menu(2);
		assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		final InputConnection input = desktop().onCreateInputConnection(new EditorInfo());
		input.commitText("Привет", 1);
		input.deleteSurroundingText(0, 0);
		for (int key : new int[]{KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_COMMA,
				KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_FORWARD_DEL, KeyEvent.KEYCODE_SHIFT_LEFT}) {
			desktop().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		}
		desktop().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
		settle();
		assertEquals("Приве\n", remote.typed.toString());
		assertEquals(Arrays.asList("8 down", "8 up", "67 down", "53 down", "13 down", "37 down", "36 down",
				"46 down", "160 down", "160 up"), remote.keys);
	}

	@Test
	public void clipboardGoesBothWaysWithoutEcho() throws Exception {
		start("123456789", "secret42");
		final ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
		for (int i = 0; i < 30 && !clipboard.hasPrimaryClip(); i++) {
			Thread.sleep(100);
			settle();
		}
		assertEquals("Счёт №17", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		clipboard.setPrimaryClip(ClipData.newPlainText("", "Привет"));
		settle();
		assertEquals("Привет", remote.clipboard);
		remote.clipboard = "Новый";
		activity.onNativeClipboard("Счёт №18");
		settle();
		assertEquals("Новый", remote.clipboard);
	}

	@Test
	public void monitorsFillTheScreenMenuAndChoosingOneSendsItsOwnIndex() throws Exception {
		start("123456789", "secret42");
		assertEquals(Arrays.asList("DELL P2419H  •  640×360*", "LG 24MK  •  400×300"), screens());
		menu(1001);
		assertEquals(2, remote.monitor);
		assertEquals(Arrays.asList("DELL P2419H  •  640×360", "LG 24MK  •  400×300*"), screens());
	}

	@Test
	public void monitorListSkipsBadLinesAndFallsBackToOneRemoteScreen() throws Exception {
		start("234567891", "k7m2p9");
		activity.onNativeMonitors("2\tA\tB\tx\nbad\tline\nx\tC\tD\tE\n3\tF\tG\n", 2);
		assertEquals(Collections.singletonList("A  •  B*"), screens());
		activity.onNativeMonitors("", 5);
		assertEquals(Collections.singletonList("Удалённый экран*"), screens());
	}

	@Test
	public void ctrlAltDeleteReachesTheRemote() throws Exception {
		start("123456789", "secret42");
		menu(6);
		assertEquals(1, remote.secureAttentions);
	}

	@Test
	public void windowsLoginsAreAddedInsertedAndRemoved() throws Exception {
		start("123456789", "secret42");
		menu(7);
		assertTrue(find(dialog().getWindow().getDecorView(), TextView.class, "Сохранённых учётных данных пока нет.").isShown());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		final AlertDialog form = dialog();
		final ViewGroup fields = (ViewGroup) find(form.getWindow().getDecorView(), EditText.class, null).getParent();
		((EditText) fields.getChildAt(0)).setText("Бухгалтерия");
		((EditText) fields.getChildAt(1)).setText("ivanov");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Заполните название, логин и пароль", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isShowing());
		((EditText) fields.getChildAt(2)).setText("P@ss");
		form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		final View list = dialog().getWindow().getDecorView();
		find(list, Button.class, "Вставить логин и пароль").performClick();
		settle();
		assertEquals("ivanov\tP@ss", remote.typed.toString());
		find(list, Button.class, "Удалить").performClick();
		assertEquals(null, find(list, TextView.class, "Бухгалтерия"));
		assertTrue(new SecureCredentialStore(activity).listWindowsCredentials().isEmpty());
	}

	@Test
	public void menuButtonIsDraggedByLongPressAndKeepsItsPlace() throws Exception {
		start("123456789", "secret42");
		final Button button = find(screen(), Button.class, "☰");
		button.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 280, 40));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
		button.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 240));
		button.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 240));
		final float x = button.getX();
		final float y = button.getY();
		assertTrue(x < 200 && y > 150);
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		start("123456789", "secret42");
		final Button restored = find(screen(), Button.class, "☰");
		assertEquals(x, restored.getX(), 1f);
		assertEquals(y, restored.getY(), 1f);
	}
}
