/*
 * Shows the latest remote frame letterboxed and zoomable, draws a local cursor over it, and turns
 * touch, soft-keyboard and hardware-key input into NativeBridge calls for the current session. In
 * direct mode a touch sends absolute normalized positions with press, move and release phases; in
 * pointer mode the finger moves the cursor by relative deltas like a touchpad, and taps and long
 * presses become button clicks. Two fingers pinch-zoom, pan when zoomed, or scroll when not.
 * onDraw fills imageRect, which every touch mapping reads, so touches are ignored until a frame
 * has been drawn.
 */
package com.jaltator.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

final class RemoteDesktopView extends View {
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Paint cursorFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint cursorOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path cursorPath = new Path();
	/**
	 * Screen rectangle the frame was last placed in; set by onDraw and updateImageRect and emptied
	 * when there is no frame.
	 */
	private final RectF imageRect = new RectF();
	private final Handler gestureHandler = new Handler(Looper.getMainLooper());

	private Bitmap bitmap;
	private long sessionId;
	private int lastBitmapWidth;
	private int lastBitmapHeight;
	private boolean pointerMode;
	private boolean leftButtonDown;
	private boolean pointerMoved;
	private boolean longPressTriggered;
	private boolean multiTouchActive;
	private boolean pinching;
	/**
	 * Whether the remote pointer has been told the local cursor position; cleared when the session
	 * or frame size changes, so the next pointer-mode entry or frame resends it.
	 */
	private boolean cursorSynchronized;
	private int touchSlop;

	private float lastX;
	private float lastY;
	private float downX;
	private float downY;
	private float twoFingerY;
	/**
	 * Extra zoom on top of the fit-to-view scale, kept in 1..4 by pinching; panX and panY offset
	 * the image centre from the view centre in pixels.
	 */
	private float zoomScale = 1f;
	private float panX;
	private float panY;
	private float initialSpan;
	private float initialZoom;
	private float initialFocusX;
	private float initialFocusY;
	private float initialPanX;
	private float initialPanY;
	/**
	 * Cursor position as a fraction of the frame, 0 to 1 on each axis, starting at the centre.
	 */
	private float cursorNormalizedX = 0.5f;
	private float cursorNormalizedY = 0.5f;
	/**
	 * Posted on ACTION_DOWN in pointer mode; if one finger stays within touch slop for the
	 * long-press timeout it clicks button 1 and flags the gesture so ACTION_UP does not also click
	 * button 0.
	 */
	private final Runnable longPress = () -> {
		if (!pointerMode || sessionId == 0 || pointerMoved || multiTouchActive) return;
		longPressTriggered = true;
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		NativeBridge.nativePointerButton(sessionId, 1, true);
		NativeBridge.nativePointerButton(sessionId, 1, false);
	};

	RemoteDesktopView(Context context) {
		super(context);
		initialize();
	}

	RemoteDesktopView(Context context, AttributeSet attributes) {
		super(context, attributes);
		initialize();
	}

	private void initialize() {
		setBackgroundColor(Color.rgb(15, 20, 30));
		setFocusable(true);
		setFocusableInTouchMode(true);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

		cursorFillPaint.setColor(Color.WHITE);
		cursorFillPaint.setStyle(Paint.Style.FILL);
		cursorOutlinePaint.setColor(Color.rgb(9, 17, 31));
		cursorOutlinePaint.setStyle(Paint.Style.STROKE);
		cursorOutlinePaint.setStrokeJoin(Paint.Join.ROUND);
		cursorOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
		cursorOutlinePaint.setStrokeWidth(dp(2.2f));
		buildCursorPath();
	}

	void setSessionId(long value) {
		// A new session starts with the cursor centred and unsynchronized, since the old position
		// has not been sent to it.
		if (sessionId != value) {
			cursorNormalizedX = 0.5f;
			cursorNormalizedY = 0.5f;
			cursorSynchronized = false;
		}
		sessionId = value;
	}

	void setFrame(Bitmap next) {
		final Bitmap previous = bitmap;
		// A size change resets cursor and zoom; same-size frames keep both.
		if (next.getWidth() != lastBitmapWidth || next.getHeight() != lastBitmapHeight) {
			lastBitmapWidth = next.getWidth();
			lastBitmapHeight = next.getHeight();
			cursorNormalizedX = 0.5f;
			cursorNormalizedY = 0.5f;
			cursorSynchronized = false;
			resetZoom();
		}
		bitmap = next;
		if (pointerMode && sessionId != 0 && !cursorSynchronized) {
			synchronizeCursor();
		}
		invalidate();
		// The view takes ownership of each frame and recycles the one it replaces only after the
		// new one is installed; the identity check avoids recycling a bitmap passed in twice.
		if (previous != null && previous != next && !previous.isRecycled()) previous.recycle();
	}

	void releaseFrame() {
		if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
		bitmap = null;
		// Zeroing the stored size makes the next setFrame of any size count as a size change.
		lastBitmapWidth = 0;
		lastBitmapHeight = 0;
		cursorSynchronized = false;
		resetZoom();
		invalidate();
	}

	void setPointerMode(boolean enabled) {
		pointerMode = enabled;
		// Switching modes drops a pending long press and releases a direct-mode button still held.
		cancelScheduledLongPress();
		releasePressedButton();
		if (pointerMode && bitmap != null && !bitmap.isRecycled() && !cursorSynchronized) {
			synchronizeCursor();
		}
		invalidate();
	}

	boolean isPointerMode() {
		return pointerMode;
	}

	void resetZoom() {
		zoomScale = 1f;
		panX = 0f;
		panY = 0f;
		invalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final Bitmap current = bitmap;
		if (current == null || current.isRecycled()) {
			paint.setColor(Color.rgb(145, 158, 180));
			paint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText("Ожидание изображения…", getWidth() / 2f, getHeight() / 2f, paint);
			imageRect.setEmpty();
			return;
		}
		// Fit-to-view scale keeps the whole frame visible, e.g. a 1920x1080 frame in a 1080x1920
		// view gets min(0.5625, 1.78) = 0.5625 and is drawn 1080x607.5 before zoom.
		final float scale = Math.min(getWidth() / (float) current.getWidth(), getHeight() / (float) current.getHeight());
		final float drawWidth = current.getWidth() * scale * zoomScale;
		final float drawHeight = current.getHeight() * scale * zoomScale;
		// Pan is clamped on every draw, so an oversized pan left by a gesture is corrected before
		// the image is placed.
		constrainPan(drawWidth, drawHeight);
		final float left = (getWidth() - drawWidth) / 2f + panX;
		final float top = (getHeight() - drawHeight) / 2f + panY;
		imageRect.set(left, top, left + drawWidth, top + drawHeight);
		canvas.drawBitmap(current, null, imageRect, paint);
		drawCursor(canvas);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		// With an empty imageRect, touches are consumed without sending anything, which keeps
		// sendPointer from dividing by a zero width.
		if (sessionId == 0 || imageRect.isEmpty()) return true;
		final int action = event.getActionMasked();
		if (event.getPointerCount() >= 2 || action == MotionEvent.ACTION_POINTER_DOWN) {
			handleMultiTouch(event);
			return true;
		}
		// After a two-finger gesture the remaining finger's events are swallowed until it lifts,
		// so lifting one finger does not start a click or drag.
		if (multiTouchActive) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				multiTouchActive = false;
				pinching = false;
			}
			return true;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				requestFocus();
				lastX = downX = event.getX();
				lastY = downY = event.getY();
				pointerMoved = false;
				longPressTriggered = false;
				if (pointerMode) {
					synchronizeCursor();
					// Resends the cursor position so the remote pointer matches the drawn cursor
					// before relative moves begin, then arms the long-press click.
					gestureHandler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
				} else {
					// Remote pointer phases: 0 = move, 1 = press, 2 = release.
					sendPointer(1, event.getX(), event.getY());
					leftButtonDown = true;
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (pointerMode) {
					final float deltaX = event.getX() - lastX;
					final float deltaY = event.getY() - lastY;
					// Moving beyond touch slop from the down point makes the gesture a drag: no
					// long press and no tap on release.
					if (distance(downX, downY, event.getX(), event.getY()) > touchSlop) {
						pointerMoved = true;
						cancelScheduledLongPress();
					}
					// Movement is scaled by 1.35 and rounded to whole remote pixels, e.g. 3 px
					// sends 4. lastX and lastY advance only when something is sent, so moves under
					// about 0.37 px accumulate instead of being lost.
					final int remoteDeltaX = Math.round(deltaX * 1.35f);
					final int remoteDeltaY = Math.round(deltaY * 1.35f);
					if (remoteDeltaX != 0 || remoteDeltaY != 0) {
						NativeBridge.nativePointerRelative(sessionId, remoteDeltaX, remoteDeltaY);
						moveCursorRelative(remoteDeltaX, remoteDeltaY);
						lastX = event.getX();
						lastY = event.getY();
					}
				} else {
					sendPointer(0, event.getX(), event.getY());
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				cancelScheduledLongPress();
				if (pointerMode) {
					// A tap is an UP with no drag and no long press, and it clicks button 0;
					// CANCEL never clicks.
					if (action == MotionEvent.ACTION_UP && !pointerMoved && !longPressTriggered) {
						NativeBridge.nativePointerButton(sessionId, 0, true);
						NativeBridge.nativePointerButton(sessionId, 0, false);
					}
				} else {
					releasePressedButton(event.getX(), event.getY());
				}
				return true;
		}
		return true;
	}

	private void handleMultiTouch(MotionEvent event) {
		cancelScheduledLongPress();
		// A second finger landing during a direct-mode press ends that press at the first finger's
		// position so the remote button is not left held.
		if (leftButtonDown) {
			sendPointer(2, event.getX(0), event.getY(0));
			leftButtonDown = false;
		}
		final float centerX = (event.getX(0) + event.getX(1)) / 2f;
		final float centerY = (event.getY(0) + event.getY(1)) / 2f;
		final float span = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
		final int action = event.getActionMasked();
		// The first two-finger event, or any extra finger going down, records the baseline; the
		// span is kept at least 1 so later ratios never divide by zero.
		if (!multiTouchActive || action == MotionEvent.ACTION_POINTER_DOWN) {
			multiTouchActive = true;
			pinching = false;
			initialSpan = Math.max(1f, span);
			initialZoom = zoomScale;
			initialFocusX = centerX;
			initialFocusY = centerY;
			initialPanX = panX;
			initialPanY = panY;
			twoFingerY = centerY;
			return;
		}
		if (action != MotionEvent.ACTION_MOVE) return;
		// Once the span changes by more than touch slop the gesture stays a pinch until it ends;
		// otherwise it pans when zoomed or scrolls when not.
		if (Math.abs(span - initialSpan) > touchSlop || pinching) {
			pinching = true;
			// Zoom follows the span ratio, e.g. starting at 1 with span 200, a span of 300 gives
			// 1.5.
			final float nextZoom = clamp(initialZoom * span / initialSpan, 1f, 4f);
			final float zoomChange = nextZoom / Math.max(1f, initialZoom);
			// Follows the fingers' centre and keeps the point under the starting focus fixed while
			// the zoom changes; the starting pan scales with the zoom.
			panX = initialPanX * zoomChange + centerX - initialFocusX
					+ (initialFocusX - getWidth() / 2f) * (1f - zoomChange);
			panY = initialPanY * zoomChange + centerY - initialFocusY
					+ (initialFocusY - getHeight() / 2f) * (1f - zoomChange);
			// E.g. in a 1000 px-wide view, fingers held at x=700 doubling zoom from 1 with no pan
			// give panX = (700-500)*(1-2) = -200, which keeps the content under x=700 in place.
			zoomScale = nextZoom;
			invalidate();
		} else if (zoomScale > 1.001f) {
			// Zoomed two-finger movement without a pinch pans by the fingers' travel from the
			// baseline.
			panX = initialPanX + centerX - initialFocusX;
			panY = initialPanY + centerY - initialFocusY;
			invalidate();
		} else {
			// Rows are upward travel divided by a row height of one 25th of the view height, at
			// least 18 px, e.g. 80 px on a 1000 px view gives 2; travel rounding to zero leaves
			// the baseline so it accumulates, and each send is capped at ±10 rows.
			final float deltaY = twoFingerY - centerY;
			final int rows = Math.round(deltaY / Math.max(18f, getHeight() / 25f));
			if (rows != 0) {
				NativeBridge.nativeScroll(sessionId, Math.max(-10, Math.min(10, rows)));
				twoFingerY = centerY;
			}
		}
	}

	private void constrainPan(float drawWidth, float drawHeight) {
		// An axis can pan only when the drawn image is larger than the view, and only by half the
		// excess, e.g. a 2000 px-wide image in a 1000 px view allows panX in -500..500, so no gap
		// opens at an edge.
		final float maxX = Math.max(0f, (drawWidth - getWidth()) / 2f);
		final float maxY = Math.max(0f, (drawHeight - getHeight()) / 2f);
		panX = clamp(panX, -maxX, maxX);
		panY = clamp(panY, -maxY, maxY);
	}

	private void moveCursorRelative(int deltaX, int deltaY) {
		final Bitmap current = bitmap;
		if (current == null || current.isRecycled()) return;
		final int remoteWidth = Math.max(1, current.getWidth());
		final int remoteHeight = Math.max(1, current.getHeight());
		// Remote deltas are in frame pixels, so dividing by the frame size keeps the local cursor
		// in step, e.g. +19 on a 1920 px-wide frame moves it about 0.0099; it stops at the frame
		// edges.
		cursorNormalizedX = clamp(cursorNormalizedX + deltaX / (float) remoteWidth, 0f, 1f);
		cursorNormalizedY = clamp(cursorNormalizedY + deltaY / (float) remoteHeight, 0f, 1f);
		autoPanForCursor();
	}

	private void synchronizeCursor() {
		if (sessionId == 0) return;
		// Phase 0 sends the cursor as an absolute move so the remote pointer starts where the
		// local cursor is drawn.
		NativeBridge.nativePointer(sessionId, 0, cursorNormalizedX, cursorNormalizedY);
		cursorSynchronized = true;
	}

	private void autoPanForCursor() {
		final Bitmap current = bitmap;
		// At zoom 1 the whole frame is visible, so only a redraw is needed.
		if (zoomScale <= 1.001f || current == null || current.isRecycled()
				|| getWidth() <= 0 || getHeight() <= 0) {
			invalidate();
			return;
		}
		// Recomputes imageRect from the current zoom and pan so the cursor's screen position is
		// current before the edges are tested.
		updateImageRect(current);
		final float cursorX = imageRect.left + cursorNormalizedX * imageRect.width();
		final float cursorY = imageRect.top + cursorNormalizedY * imageRect.height();
		// The edge margin is 56 dp but no more than 22% of the view, so small views keep a usable
		// centre region.
		final float marginX = Math.min(dp(56f), getWidth() * 0.22f);
		final float marginY = Math.min(dp(56f), getHeight() * 0.22f);
		final float panShiftX = edgePanShift(cursorX, getWidth(), marginX);
		final float panShiftY = edgePanShift(cursorY, getHeight(), marginY);
		if (panShiftX != 0f || panShiftY != 0f) {
			panX += panShiftX;
			panY += panShiftY;
			// Recomputed after shifting because constrainPan may have clamped the shift at the
			// image edge.
			updateImageRect(current);
		}
		invalidate();
	}

	private void updateImageRect(Bitmap current) {
		final float scale = Math.min(getWidth() / (float) current.getWidth(), getHeight() / (float) current.getHeight());
		final float drawWidth = current.getWidth() * scale * zoomScale;
		final float drawHeight = current.getHeight() * scale * zoomScale;
		constrainPan(drawWidth, drawHeight);
		final float left = (getWidth() - drawWidth) / 2f + panX;
		final float top = (getHeight() - drawHeight) / 2f + panY;
		imageRect.set(left, top, left + drawWidth, top + drawHeight);
	}

	/**
	 * Returns how far to move the image to bring the cursor back inside the margin: positive near
	 * the start edge, negative near the end. E.g. viewport 1000, margin 56: cursor 20 gives 36,
	 * cursor 980 gives 944-980 = -36, cursor 500 gives 0.
	 */
	static float edgePanShift(float cursor, float viewportSize, float margin) {
		if (cursor < margin) return margin - cursor;
		final float maximum = viewportSize - margin;
		if (cursor > maximum) return maximum - cursor;
		return 0f;
	}

	private void buildCursorPath() {
		// Arrow outline in dp with its tip at the origin, so drawCursor only has to translate to
		// the cursor point.
		cursorPath.reset();
		cursorPath.moveTo(0f, 0f);
		cursorPath.lineTo(0f, dp(29f));
		cursorPath.lineTo(dp(7.5f), dp(21.5f));
		cursorPath.lineTo(dp(14f), dp(34f));
		cursorPath.lineTo(dp(19f), dp(31f));
		cursorPath.lineTo(dp(12.5f), dp(19f));
		cursorPath.lineTo(dp(24f), dp(19f));
		cursorPath.close();
	}

	private void drawCursor(Canvas canvas) {
		if (sessionId == 0 || imageRect.isEmpty()) return;
		final float x = imageRect.left + cursorNormalizedX * imageRect.width();
		final float y = imageRect.top + cursorNormalizedY * imageRect.height();
		// save and restoreToCount keep the translation from affecting later drawing.
		final int save = canvas.save();
		canvas.translate(x, y);
		// The stroke is drawn first and the fill over it, so only the outer half of the stroke
		// shows as a border.
		canvas.drawPath(cursorPath, cursorOutlinePaint);
		canvas.drawPath(cursorPath, cursorFillPaint);
		canvas.restoreToCount(save);
	}

	private float dp(float value) {
		return value * getResources().getDisplayMetrics().density;
	}

	private void releasePressedButton() {
		// Releases button 0 without a position, for mode switches where no touch coordinate
		// exists.
		if (!leftButtonDown || sessionId == 0) return;
		NativeBridge.nativePointerButton(sessionId, 0, false);
		leftButtonDown = false;
	}

	private void releasePressedButton(float x, float y) {
		if (!leftButtonDown) return;
		sendPointer(2, x, y);
		leftButtonDown = false;
	}

	private void cancelScheduledLongPress() {
		gestureHandler.removeCallbacks(longPress);
	}

	private static float distance(float startX, float startY, float endX, float endY) {
		return (float) Math.hypot(endX - startX, endY - startY);
	}

	private static float clamp(float value, float minimum, float maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	private void sendPointer(int phase, float x, float y) {
		// Maps a view point to 0..1 across the drawn frame, clamped so touches in the letterbox
		// bars land on the nearest edge, e.g. left 0 and width 1080 turn x=270 into 0.25; the
		// local cursor follows and counts as synchronized.
		final float relativeX = clamp((x - imageRect.left) / imageRect.width(), 0f, 1f);
		final float relativeY = clamp((y - imageRect.top) / imageRect.height(), 0f, 1f);
		cursorNormalizedX = relativeX;
		cursorNormalizedY = relativeY;
		cursorSynchronized = true;
		NativeBridge.nativePointer(sessionId, phase, relativeX, relativeY);
		invalidate();
	}

	@Override public boolean onCheckIsTextEditor() {
		// Returning true lets the soft keyboard attach to this view.
		return true;
	}

	@Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Asks the keyboard for plain text with no suggestions and no full-screen extract editor.
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		// With fullEditor false the connection keeps no local editable text; committed text is
		// forwarded to the session and not stored.
		return new BaseInputConnection(this, false) {
			@Override public boolean commitText(CharSequence text, int newCursorPosition) {
				if (sessionId != 0 && text != null && text.length() > 0) {
					NativeBridge.nativeText(sessionId, text.toString());
				}
				return true;
			}

			@Override public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				// Sends one press and release of the code KEYCODE_DEL maps to for each character
				// before the cursor, and at least one even when beforeLength is 0.
				final int count = Math.max(1, beforeLength);
				for (int index = 0; index < count; index++) {
					NativeBridge.nativeKey(sessionId, 0x08, true);
					NativeBridge.nativeKey(sessionId, 0x08, false);
				}
				return true;
			}

			@Override public boolean sendKeyEvent(KeyEvent event) {
				// Keys with a mapping go to the remote; others fall back to the default handling.
				return dispatchRemoteKey(event) || super.sendKeyEvent(event);
			}
		};
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		return dispatchRemoteKey(event) || super.onKeyDown(keyCode, event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		return dispatchRemoteKey(event) || super.onKeyUp(keyCode, event);
	}

	private boolean dispatchRemoteKey(KeyEvent event) {
		final int virtualKey = windowsVirtualKey(event.getKeyCode());
		// Returns false with no session or no mapping so the caller passes the event on; anything
		// other than ACTION_DOWN is sent as a release.
		if (sessionId == 0 || virtualKey == 0) return false;
		NativeBridge.nativeKey(sessionId, virtualKey, event.getAction() == KeyEvent.ACTION_DOWN);
		return true;
	}

	private static int windowsVirtualKey(int androidKey) {
		// Letters and digits map by offset to the character codes 'A'..'Z' and '0'..'9', e.g.
		// KEYCODE_C gives 'A' + 2 = 67; unlisted keys return 0, meaning no mapping.
		if (androidKey >= KeyEvent.KEYCODE_A && androidKey <= KeyEvent.KEYCODE_Z) {
			return 'A' + androidKey - KeyEvent.KEYCODE_A;
		}
		if (androidKey >= KeyEvent.KEYCODE_0 && androidKey <= KeyEvent.KEYCODE_9) {
			return '0' + androidKey - KeyEvent.KEYCODE_0;
		}
		switch (androidKey) {
			case KeyEvent.KEYCODE_DEL: return 0x08;
			case KeyEvent.KEYCODE_TAB: return 0x09;
			case KeyEvent.KEYCODE_ENTER: return 0x0d;
			case KeyEvent.KEYCODE_ESCAPE: return 0x1b;
			case KeyEvent.KEYCODE_SPACE: return 0x20;
			case KeyEvent.KEYCODE_PAGE_UP: return 0x21;
			case KeyEvent.KEYCODE_PAGE_DOWN: return 0x22;
			case KeyEvent.KEYCODE_MOVE_HOME: return 0x24;
			case KeyEvent.KEYCODE_MOVE_END: return 0x23;
			case KeyEvent.KEYCODE_FORWARD_DEL: return 0x2e;
			case KeyEvent.KEYCODE_DPAD_LEFT: return 0x25;
			case KeyEvent.KEYCODE_DPAD_UP: return 0x26;
			case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x27;
			case KeyEvent.KEYCODE_DPAD_DOWN: return 0x28;
			case KeyEvent.KEYCODE_SHIFT_LEFT: return 0xa0;
			case KeyEvent.KEYCODE_SHIFT_RIGHT: return 0xa1;
			case KeyEvent.KEYCODE_CTRL_LEFT: return 0xa2;
			case KeyEvent.KEYCODE_CTRL_RIGHT: return 0xa3;
			case KeyEvent.KEYCODE_ALT_LEFT: return 0xa4;
			case KeyEvent.KEYCODE_ALT_RIGHT: return 0xa5;
			default: return 0;
		}
	}
}
