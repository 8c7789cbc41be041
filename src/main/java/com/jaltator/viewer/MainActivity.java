/*
 * Runs a remote-desktop viewer with two screens stacked in one frame: a home screen where a
 * nine-digit ID is typed or picked from recent and favorite tiles, and a session screen that hosts
 * RemoteDesktopView under a movable menu button. beginConnection starts a native session through
 * NativeBridge and keeps its handle in sessionId, with 0 meaning no session. The public onNative*
 * methods then report status, password prompts, connection, frames, monitors, clipboard text,
 * errors and disconnects, and most of them hand their work to the UI thread with runOnUiThread.
 * One scheduled thread polls a health endpoint and per-device online state every two seconds, and
 * requests the remote clipboard every 500 ms while a session is live. A second single thread
 * decodes JPEG frames and keeps only the newest one waiting.
 */
package com.jaltator.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class MainActivity extends Activity {
    /**
     * Supplies the recent and favorite ID lists, ID validation and favorite toggling; it is
     * created in onCreate before any view reads it.
     */
    private ConnectionRepository connections;
    /**
     * Holds saved passwords keyed by remote ID and the list of stored login entries; a tile shows
     * its "password saved" detail whenever contains(id) is true.
     */
    private SecureCredentialStore credentials;
    private ClipboardManager clipboardManager;

    /**
     * A single worker thread, so frame decodes never overlap; decodePendingFrames is the only task
     * submitted to it.
     */
    private final ExecutorService frameDecoder = Executors.newSingleThreadExecutor();
    /**
     * Runs both the health poll and the clipboard request on one thread, so a slow poll, which
     * makes up to two 2.5 s waits per request, also delays the clipboard requests.
     */
    private final ScheduledExecutorService statusPoller = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds the newest undecoded JPEG; onNativeFrame overwrites it and the decoder empties it, so
     * a frame that arrives before the previous one is taken replaces it.
     */
    private final AtomicReference<byte[]> pendingFrame = new AtomicReference<>();
    /**
     * True while a decode task is queued or running; compareAndSet on it keeps at most one such
     * task submitted at a time.
     */
    private final AtomicBoolean decoderRunning = new AtomicBoolean(false);

    private FrameLayout root;
    private View home;
    private FrameLayout session;
    private EditText remoteId;
    private Button connectButton;
    private TextView status;
    private LinearLayout connectionTiles;
    private Button recentTab;
    private Button favoritesTab;
    private RemoteDesktopView desktop;

    /**
     * Native session handle, 0 when there is none; volatile because the poller thread and the
     * clipboard listener read it. It is set by beginConnection and cleared by stopSession,
     * onNativeDisconnected and onDestroy.
     */
    private volatile long sessionId;
    /**
     * True from just before nativeStart until a connected, error or disconnected callback; the
     * clipboard request and the idle status text both wait while it is set.
     */
    private volatile boolean connecting;
    /**
     * Normalized ID of the current attempt, used as the key for the saved password and the recent
     * list.
     */
    private String activeRemoteId;
    /**
     * Password most recently submitted in this attempt, kept until onNativeConnected decides
     * whether to store it; every end of an attempt resets it to null.
     */
    private String pendingPassword;
    /**
     * Whether pendingPassword should be stored on success; it also presets the checkbox when the
     * password dialog is shown again after a rejection.
     */
    private boolean pendingSavePassword;
    /**
     * True only when the submitted password came from the store, so that a rejection of it deletes
     * the stored copy.
     */
    private boolean submittedSavedPassword;
    /**
     * Remote ID to online flag, replaced as a whole by each poll on the UI thread; an ID with no
     * entry is drawn as offline.
     */
    private final Map<String, Boolean> onlineStatuses = new HashMap<>();
    /**
     * Selects which list the tiles show: favorites when true, recent when false.
     */
    private boolean showFavorites;
    /**
     * The single open password dialog, kept so closePasswordDialog can dismiss it from any
     * callback.
     */
    private AlertDialog passwordDialog;
    /**
     * Set by onNativeError on the calling thread before the UI hop. The poller and
     * onNativeDisconnected then leave the error status in place instead of showing "ready".
     * Cleared by the next beginConnection.
     */
    private boolean lastCallbackWasError;
    /**
     * Floating menu button on the session screen; a tap opens the menu and a long press starts a
     * drag.
     */
    private Button sessionMenuButton;
    /**
     * Remote monitor indices, kept in step with monitorNames by position; menu item id 1000 + i
     * stands for position i. After a reset or an onNativeMonitors call each list holds at least
     * one entry.
     */
    private final List<Integer> monitorIndices = new ArrayList<>();
    /**
     * Display labels, one per entry in monitorIndices at the same position.
     */
    private final List<String> monitorNames = new ArrayList<>();
    /**
     * The selected remote monitor, stored as a value from monitorIndices and not as a list
     * position.
     */
    private int activeMonitorIndex;
    /**
     * Raised while remote text is written into the local clipboard, so sendLocalClipboard ignores
     * a listener call made during that write.
     */
    private volatile boolean applyingRemoteClipboard;
    /**
     * Last text sent to or received from the remote side; both directions skip text equal to it,
     * which keeps one text from bouncing back and forth.
     */
    private volatile String lastClipboardText;
    /**
     * Kept in a field so that onDestroy can remove the same listener instance that onCreate added.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener clipboardListener =
            this::sendLocalClipboard;

    /**
     * Builds the services and the views, then starts the two pollers; the order matters because
     * the poll tasks read connections and update the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this activity window is shown, including the home
        // screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.rgb(246, 248, 252));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        connections = new ConnectionRepository(this);
        credentials = new SecureCredentialStore(this);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clipboard service can come back null; every clipboard path checks clipboardManager
        // before using it.
        if (clipboardManager != null) {
            clipboardManager.addPrimaryClipChangedListener(clipboardListener);
        }
        buildInterface();
        // The first poll runs at once and each later one starts 2 s after the previous one
        // finishes, because fixed delay counts from the end of a run.
        statusPoller.scheduleWithFixedDelay(
                this::pollConnectionStatuses, 0, 2, TimeUnit.SECONDS);
        // Reads sessionId once into a local, so the check and the request use the same handle even
        // if another thread clears the field in between.
        statusPoller.scheduleWithFixedDelay(() -> {
            final long id = sessionId;
            if (id != 0 && !connecting) {
                NativeBridge.nativeRequestClipboard(id);
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Both screens stay attached to the same root, and only their visibility is switched; the
     * session screen starts hidden.
     */
    private void buildInterface() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(246, 248, 252));
        home = buildHome();
        session = buildSession();
        root.addView(home, matchParent());
        root.addView(session, matchParent());
        session.setVisibility(View.GONE);
        setContentView(root);
    }

    /**
     * Fills the fields status, remoteId and connectButton that other methods update later, and
     * returns the ScrollView that wraps the whole column.
     */
    private View buildHome() {
        final ScrollView scroll = new ScrollView(this);
        // Lets short content stretch to the full height of the screen instead of shrinking to its
        // own size.
        scroll.setFillViewport(true);

        final LinearLayout outer = vertical();
        outer.setPadding(dp(24), dp(28), dp(24), dp(24));
        scroll.addView(outer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView title = text("Coxo Viewer", 30, Color.rgb(20, 31, 53));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        outer.addView(title, wrap());

        status = text("●  Готов к подключению", 17, Color.rgb(28, 156, 79));
        final LinearLayout.LayoutParams statusParams = wrap();
        statusParams.topMargin = dp(8);
        outer.addView(status, statusParams);

        final LinearLayout card = vertical();
        card.setBackgroundResource(R.drawable.panel_background);
        final LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = dp(28);
        outer.addView(card, cardParams);

        final TextView heading = text("Подключиться к компьютеру", 23, Color.rgb(26, 41, 73));
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        card.addView(heading, wrap());

        final TextView hint = text("Введите девятизначный ID удалённого Windows-компьютера",
                15, Color.rgb(91, 105, 130));
        final LinearLayout.LayoutParams hintParams = wrap();
        hintParams.topMargin = dp(9);
        card.addView(hint, hintParams);

        remoteId = new EditText(this);
        // Restores the last ID that beginConnection stored, which is kept without spaces.
        remoteId.setText(getPreferences(MODE_PRIVATE).getString("remote_id", ""));
        remoteId.setHint("123 456 789");
        remoteId.setGravity(Gravity.CENTER);
        remoteId.setIncludeFontPadding(false);
        remoteId.setPadding(dp(14), 0, dp(14), 0);
        remoteId.setTextSize(24);
        remoteId.setSingleLine(true);
        // Asks for a digit keyboard; the field can still show spaces because beginConnection
        // writes the formatted ID back with setText.
        remoteId.setInputType(InputType.TYPE_CLASS_NUMBER);
        remoteId.setImeOptions(EditorInfo.IME_ACTION_GO);
        final LinearLayout.LayoutParams idParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(62));
        idParams.topMargin = dp(22);
        card.addView(remoteId, idParams);

        connectButton = new Button(this);
        connectButton.setText("Подключиться");
        connectButton.setTextColor(Color.WHITE);
        connectButton.setTextSize(18);
        connectButton.setAllCaps(false);
        connectButton.setBackgroundResource(R.drawable.primary_button);
        connectButton.setOnClickListener(v -> beginConnection());
        final LinearLayout.LayoutParams connectParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56));
        connectParams.topMargin = dp(18);
        card.addView(connectButton, connectParams);

        // The keyboard's Go action starts the same connection path as the button; returning true
        // marks the action as handled.
        remoteId.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                beginConnection();
                return true;
            }
            return false;
        });

        final TextView security = text("Соединение защищено сквозным TLS 1.3", 14,
                Color.rgb(91, 105, 130));
        security.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams securityParams = wrap();
        securityParams.gravity = Gravity.CENTER_HORIZONTAL;
        securityParams.topMargin = dp(20);
        card.addView(security, securityParams);

        // Places the tabs and tiles between the connection card and the version footer.
        addConnectionHistory(outer);

        final TextView version = text("Android Viewer • Версия " + applicationVersion(), 13,
                Color.rgb(112, 124, 146));
        final LinearLayout.LayoutParams versionParams = wrap();
        versionParams.gravity = Gravity.CENTER_HORIZONTAL;
        versionParams.topMargin = dp(28);
        outer.addView(version, versionParams);
        return scroll;
    }

    /**
     * Adds a heading, two tabs and an empty tile container; each tab sets showFavorites and
     * rebuilds the tiles.
     */
    private void addConnectionHistory(LinearLayout outer) {
        final TextView heading = text("Подключения", 21, Color.rgb(26, 41, 73));
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        final LinearLayout.LayoutParams headingParams = wrap();
        headingParams.topMargin = dp(28);
        outer.addView(heading, headingParams);

        final LinearLayout tabs = new LinearLayout(this);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        recentTab = toolbarButton("Последние сеансы");
        favoritesTab = toolbarButton("Избранное");
        recentTab.setOnClickListener(v -> {
            showFavorites = false;
            refreshConnectionTiles();
        });
        favoritesTab.setOnClickListener(v -> {
            showFavorites = true;
            refreshConnectionTiles();
        });
        // Width 0 with weight 1 on both tabs splits the row evenly, minus the 10 dp gap before the
        // second tab.
        final LinearLayout.LayoutParams recentTabParams =
                new LinearLayout.LayoutParams(0, dp(48), 1);
        final LinearLayout.LayoutParams favoritesTabParams =
                new LinearLayout.LayoutParams(0, dp(48), 1);
        favoritesTabParams.leftMargin = dp(10);
        tabs.addView(recentTab, recentTabParams);
        tabs.addView(favoritesTab, favoritesTabParams);
        final LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tabsParams.topMargin = dp(12);
        outer.addView(tabs, tabsParams);

        connectionTiles = vertical();
        final LinearLayout.LayoutParams tilesParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tilesParams.topMargin = dp(12);
        outer.addView(connectionTiles, tilesParams);
        // First fill of the tiles; after that, every poll and every favorite toggle rebuilds them.
        refreshConnectionTiles();
    }

    /**
     * Rebuilds every tile from scratch from the current list, saved-password state, online map and
     * favorite state.
     */
    private void refreshConnectionTiles() {
        // Returns early when the tile container does not exist yet, since the method is also
        // reached from callbacks and poll results.
        if (connectionTiles == null) {
            return;
        }
        // The tab for the list on screen is disabled and the other one is enabled, so only a
        // switch can be pressed.
        recentTab.setEnabled(showFavorites);
        favoritesTab.setEnabled(!showFavorites);
        connectionTiles.removeAllViews();
        final List<String> values = showFavorites
                ? connections.favorites() : connections.recent();
        // An empty list shows a single placeholder line instead of tiles.
        if (values.isEmpty()) {
            final TextView empty = text(showFavorites
                    ? "Здесь появятся избранные подключения"
                    : "Здесь появятся последние подключения", 15, Color.rgb(112, 124, 146));
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(12), dp(22), dp(12), dp(22));
            connectionTiles.addView(empty,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            return;
        }
        for (String id : values) {
            final LinearLayout tile = new LinearLayout(this);
            tile.setOrientation(LinearLayout.HORIZONTAL);
            tile.setGravity(Gravity.CENTER_VERTICAL);
            tile.setBackgroundResource(R.drawable.panel_background);
            tile.setClickable(true);
            tile.setFocusable(true);
            // The lambda captures this tile's id, so each tile connects to its own remote
            // computer.
            tile.setOnClickListener(v -> connectTo(id));

            final LinearLayout identity = vertical();
            final TextView idView = text(formatId(id), 20, Color.rgb(20, 31, 53));
            idView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            identity.addView(idView, wrap());
            final TextView detail = text(credentials.contains(id)
                    ? "Пароль сохранён" : "Удалённый компьютер", 13, Color.rgb(91, 105, 130));
            final LinearLayout.LayoutParams detailParams = wrap();
            detailParams.topMargin = dp(3);
            identity.addView(detail, detailParams);
            tile.addView(identity, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // An ID the last poll did not report, or reported as false, gets the red offline dot.
            final boolean online = Boolean.TRUE.equals(onlineStatuses.get(id));
            final TextView dot = text("●", 21,
                    online ? Color.rgb(28, 156, 79) : Color.rgb(211, 52, 62));
            dot.setContentDescription(online ? "В сети" : "Не в сети");
            tile.addView(dot, wrap());

            final boolean isFavorite = connections.isFavorite(id);
            final ImageButton favorite = iconButton(isFavorite
                    ? R.drawable.icon_favorite_on : R.drawable.icon_favorite_off,
                    isFavorite ? "Удалить из избранного" : "Добавить в избранное");
            // toggleFavorite returns true when the ID was added; removing a favorite also deletes
            // its saved password, and the rebuild then updates the icon and the detail line.
            favorite.setOnClickListener(v -> {
                final boolean added = connections.toggleFavorite(id);
                if (!added) {
                    credentials.remove(id);
                }
                refreshConnectionTiles();
            });
            final LinearLayout.LayoutParams favoriteParams =
                    new LinearLayout.LayoutParams(dp(52), dp(44));
            favoriteParams.leftMargin = dp(8);
            tile.addView(favorite, favoriteParams);

            final LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tileParams.bottomMargin = dp(10);
            connectionTiles.addView(tile, tileParams);
        }
    }

    /**
     * Puts the tile's ID in the field with the cursor at the end, then reuses beginConnection's
     * validation and guards.
     */
    private void connectTo(String id) {
        remoteId.setText(id);
        remoteId.setSelection(remoteId.length());
        beginConnection();
    }

    /**
     * Runs on the poller thread, so all network waiting happens there and only the final update is
     * posted to the UI thread. When the health request fails, every known ID is marked offline
     * without asking about it.
     */
    private void pollConnectionStatuses() {
        final boolean online = requestOk("https://relay.example:39443/health");
        // The LinkedHashSet merges both lists without duplicates and keeps their order; recent [A,
        // B] and favorites [B, C] give A, B, C and three device requests.
        final Set<String> ids = new LinkedHashSet<>(connections.recent());
        ids.addAll(connections.favorites());
        final Map<String, Boolean> statuses = new HashMap<>();
        if (online) {
            for (String id : ids) {
                statuses.put(id, requestDeviceOnline(id));
            }
        } else {
            for (String id : ids) {
                statuses.put(id, false);
            }
        }
        runOnUiThread(() -> {
            // The map is replaced as a whole, so an ID that was dropped from both lists also loses
            // its old status.
            onlineStatuses.clear();
            onlineStatuses.putAll(statuses);
            // The idle text is written only when no attempt, session or earlier error is on
            // screen, so the "connecting" and error messages stay in place.
            if (!connecting && sessionId == 0 && !lastCallbackWasError) {
                status.setTextColor(online
                        ? Color.rgb(28, 156, 79) : Color.rgb(211, 52, 62));
                status.setText(online ? "●  Готов к подключению" : "●  Нет сети");
            }
            refreshConnectionTiles();
        });
    }

    /**
     * Reports online when the response body, with spaces removed, contains the exact text
     * "online":true; a body such as {"online": true} matches, while a failed request returns null
     * and counts as offline.
     */
    private boolean requestDeviceOnline(String id) {
        final String body = requestBody(
                "https://relay.example:39443/api/v1/devices/by-numeric-id/" + id);
        return body != null && body.replace(" ", "").contains("\"online\":true");
    }

    /**
     * Any 2xx response whose body could be read counts as reachable; the body itself is ignored.
     */
    private boolean requestOk(String address) {
        return requestBody(address) != null;
    }

    /**
     * Sends a GET with 2.5 s connect and read timeouts and no caching, and returns the body or
     * null for a non-2xx code or any exception. The lines are joined with no separator because
     * readLine drops line endings, and the reader uses the platform default charset.
     */
    private String requestBody(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(2500);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            final int code = connection.getResponseCode();
            // A non-2xx code returns before the input stream is opened, so an error body is never
            // read.
            if (code < 200 || code >= 300) {
                return null;
            }
            final StringBuilder result = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
            }
            return result.toString();
        } catch (Exception ignored) {
            return null;
        } finally {
            // Runs on every path, including early returns and exceptions, so each request releases
            // its connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Groups a valid ID as three blocks of three, so "123456789" becomes "123 456 789"; any other
     * string is returned unchanged. The substring calls need at least six characters, which they
     * get only after ConnectionRepository.isValid accepts the ID.
     */
    private static String formatId(String id) {
        if (!ConnectionRepository.isValid(id)) {
            return id;
        }
        return id.substring(0, 3) + " " + id.substring(3, 6) + " " + id.substring(6);
    }

    /**
     * The desktop view fills the container and the menu button floats on top; pointer mode is read
     * back from the same preference that the session menu writes.
     */
    private FrameLayout buildSession() {
        final FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(Color.rgb(15, 20, 30));
        desktop = new RemoteDesktopView(this);
        desktop.setPointerMode(getPreferences(MODE_PRIVATE).getBoolean("pointer_mode", false));
        container.addView(desktop, matchParent());

        sessionMenuButton = toolbarButton("☰");
        sessionMenuButton.setTextSize(23);
        sessionMenuButton.setContentDescription(
                "Меню удалённого сеанса. Удерживайте для перемещения.");
        // Elevation draws the button above the desktop view that shares the frame.
        sessionMenuButton.setElevation(dp(10));
        sessionMenuButton.setOnClickListener(this::showSessionMenu);
        final FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(dp(58), dp(54));
        menuParams.gravity = Gravity.TOP | Gravity.END;
        menuParams.setMargins(dp(12), dp(16), dp(12), dp(12));
        container.addView(sessionMenuButton, menuParams);
        configureMovableSessionButton(container, sessionMenuButton);
        // Seeds the one default screen entry, so the menu has a screen item before any monitor
        // list arrives.
        resetRemoteMonitors();
        return container;
    }

    /**
     * Position is stored as fractions (0..1) of the free space, so it adapts to size and
     * orientation changes. Example: container 1080 px, button 150 px, free space 930 px; x = 465
     * is saved as 0.5. The defaults 1 and .04 put the button at the right edge near the top.
     * Placement runs after each layout of the container, when the widths are known.
     */
    private void configureMovableSessionButton(FrameLayout container, View button) {
        // Reapplies the saved fractions after every layout of the container, so the button keeps
        // its relative place across resizes and rotations.
        container.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            final float savedX = getPreferences(MODE_PRIVATE).getFloat("session_menu_x", 1f);
            final float savedY = getPreferences(MODE_PRIVATE).getFloat("session_menu_y", .04f);
            // Math.max(0, …) keeps the position at 0 instead of negative when the button is wider
            // or taller than the container.
            button.setX(clamp(savedX, 0f, 1f) * Math.max(0, container.getWidth() - button.getWidth()));
            button.setY(clamp(savedY, 0f, 1f) * Math.max(0, container.getHeight() - button.getHeight()));
        });
        // Stores the raw touch x and y and the view x and y from ACTION_DOWN; arrays let the touch
        // lambda change them.
        final float[] down = new float[4];
        final boolean[] dragging = {false};
        // Dragging starts only after the long-press timeout, with haptic feedback; until then the
        // touch is treated as a possible tap.
        final Runnable startDrag = () -> {
            dragging[0] = true;
            button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        };
        button.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                // Returning true for ACTION_DOWN is what makes the view receive the moves and the
                // release of the same gesture.
                case MotionEvent.ACTION_DOWN:
                    dragging[0] = false;
                    down[0] = event.getRawX();
                    down[1] = event.getRawY();
                    down[2] = view.getX();
                    down[3] = view.getY();
                    // The delayed start is cancelled on release or cancel, so a quick tap never
                    // turns into a drag.
                    view.postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragging[0]) {
                        // The new position is the view's start position plus the finger's raw
                        // movement; with the finger down at raw x 500, the view at x 300 and the
                        // finger now at 560, x becomes 360. Raw coordinates do not shift when the
                        // view itself moves.
                        final float x = down[2] + event.getRawX() - down[0];
                        final float y = down[3] + event.getRawY() - down[1];
                        // The button is kept fully inside the container on both axes.
                        view.setX(clamp(x, 0f, Math.max(0, container.getWidth() - view.getWidth())));
                        view.setY(clamp(y, 0f, Math.max(0, container.getHeight() - view.getHeight())));
                    }
                    return true;
                // A drag saves its spot as fractions of the free space; a tap calls performClick,
                // which runs showSessionMenu through the click listener, since this touch listener
                // consumes the events itself.
                case MotionEvent.ACTION_UP:
                    view.removeCallbacks(startDrag);
                    if (dragging[0]) {
                        // Math.max(1, …) prevents a division by zero when the button fills the
                        // container; the saved fraction is then 0.
                        final float availableX = Math.max(1, container.getWidth() - view.getWidth());
                        final float availableY = Math.max(1, container.getHeight() - view.getHeight());
                        getPreferences(MODE_PRIVATE).edit()
                                .putFloat("session_menu_x", view.getX() / availableX)
                                .putFloat("session_menu_y", view.getY() / availableY)
                                .apply();
                    } else {
                        view.performClick();
                    }
                    dragging[0] = false;
                    return true;
                // A cancelled gesture ends any drag without saving a position and without a click.
                case MotionEvent.ACTION_CANCEL:
                    view.removeCallbacks(startDrag);
                    dragging[0] = false;
                    return true;
                default:
                    return false;
            }
        });
    }

    /**
     * Does nothing while a session handle exists. Otherwise it validates the ID, shows it
     * formatted, stores it, resets all state of the previous attempt and starts the native
     * session; "123-456 789" is accepted as "123456789" and shown as "123 456 789".
     */
    private void beginConnection() {
        if (sessionId != 0) {
            return;
        }
        final String id = normalizeId(remoteId.getText().toString());
        if (id == null) {
            remoteId.setError("Введите девятизначный ID");
            remoteId.requestFocus();
            return;
        }
        remoteId.setText(formatId(id));
        remoteId.setSelection(remoteId.length());
        // The unformatted ID is saved under remote_id for buildHome to restore on the next start.
        getPreferences(MODE_PRIVATE).edit().putString("remote_id", id).apply();
        activeRemoteId = id;
        pendingPassword = null;
        pendingSavePassword = false;
        submittedSavedPassword = false;
        // Clearing the error flag lets the poller and onNativeDisconnected show the ready status
        // again.
        lastCallbackWasError = false;
        // Drops the previous host's screen list so the menu does not offer its monitors.
        resetRemoteMonitors();
        // Marked before nativeStart so that callbacks and the poller already see the attempt in
        // progress.
        connecting = true;
        connectButton.setEnabled(false);
        status.setTextColor(Color.rgb(11, 99, 232));
        status.setText("●  Подключение…");
        sessionId = NativeBridge.nativeStart(this, getFilesDir().getAbsolutePath(), id);
        // A returned handle of 0 ends the attempt at once and re-enables the button; the next poll
        // then replaces the "connecting" text.
        if (sessionId == 0) {
            connecting = false;
            connectButton.setEnabled(true);
        }
    }

    /**
     * Clears sessionId before calling nativeStop, so the clipboard paths stop using the handle;
     * the local copy is what gets stopped.
     */
    private void stopSession() {
        final long id = sessionId;
        sessionId = 0;
        connecting = false;
        desktop.setSessionId(0);
        if (id != 0) {
            NativeBridge.nativeStop(id);
        }
        closePasswordDialog();
        showHome();
    }

    /**
     * Switches to the home screen, re-enables the connect button and has the desktop view release
     * its frame.
     */
    private void showHome() {
        session.setVisibility(View.GONE);
        home.setVisibility(View.VISIBLE);
        connectButton.setEnabled(true);
        desktop.releaseFrame();
    }

    /**
     * Hands the current handle to the desktop view and focuses it, so key input goes to that view.
     */
    private void showSession() {
        home.setVisibility(View.GONE);
        session.setVisibility(View.VISIBLE);
        desktop.setSessionId(sessionId);
        desktop.requestFocus();
    }

    /**
     * Focus comes first because showSoftInput opens the keyboard for the view that has focus.
     */
    private void showKeyboard() {
        desktop.requestFocus();
        final InputMethodManager input =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        input.showSoftInput(desktop, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Builds a fresh popup on every open, so it shows the current monitor list and pointer mode.
     * Item ids are 1 disconnect, 2 keyboard, 3 and 4 mouse modes, 5 zoom reset, 6 Ctrl+Alt+Delete,
     * 7 stored logins, and 1000 and up for screens.
     */
    private void showSessionMenu(View anchor) {
        final PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, "Отключить");
        final Menu monitors = menu.getMenu().addSubMenu("Экран");
        // With indices [0, 2] and active monitor 2, the second item, id 1001, is the one checked.
        for (int i = 0; i < monitorIndices.size(); i++) {
            final MenuItem item = monitors.add(20, 1000 + i, i, monitorNames.get(i));
            item.setCheckable(true);
            item.setChecked(monitorIndices.get(i) == activeMonitorIndex);
        }
        // Makes the screen items an exclusive group, so only one of them shows as checked.
        monitors.setGroupCheckable(20, true, true);
        menu.getMenu().add(0, 2, 2, "Открыть клавиатуру");
        final Menu mouse = menu.getMenu().addSubMenu("Режим мыши");
        mouse.add(10, 3, 0, "Касание").setCheckable(true).setChecked(!desktop.isPointerMode());
        mouse.add(10, 4, 1, "Указатель").setCheckable(true).setChecked(desktop.isPointerMode());
        mouse.setGroupCheckable(10, true, true);
        menu.getMenu().add(0, 5, 4, "Сбросить масштаб");
        menu.getMenu().add(0, 6, 5, "Отправить Ctrl+Alt+Delete");
        menu.getMenu().add(0, 7, 6, "Логины и пароли Windows");
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                stopSession();
            } else if (item.getItemId() == 2) {
                showKeyboard();
            } else if (item.getItemId() >= 1000
                    && item.getItemId() < 1000 + monitorIndices.size()) {
                activeMonitorIndex = monitorIndices.get(item.getItemId() - 1000);
                NativeBridge.nativeSelectMonitor(sessionId, activeMonitorIndex);
            } else if (item.getItemId() == 3 || item.getItemId() == 4) {
                // Id 4 turns pointer mode on and id 3 turns it off; the choice is saved for
                // buildSession to read on the next start.
                final boolean pointerMode = item.getItemId() == 4;
                desktop.setPointerMode(pointerMode);
                getPreferences(MODE_PRIVATE).edit()
                        .putBoolean("pointer_mode", pointerMode).apply();
                Toast.makeText(this, pointerMode
                        ? "Режим указателя: движение пальцем перемещает курсор"
                        : "Режим касания: курсор следует за пальцем", Toast.LENGTH_SHORT).show();
            } else if (item.getItemId() == 5) {
                desktop.resetZoom();
            } else if (item.getItemId() == 6) {
                // Sends the request only when a session handle exists.
                final long id = sessionId;
                if (id != 0) {
                    NativeBridge.nativeSecureAttention(id);
                }
            } else if (item.getItemId() == 7) {
                showWindowsCredentials();
            }
            // Returning true marks every item click as handled.
            return true;
        });
        menu.show();
    }

    /**
     * Shows the message in the home status line; while the session screen is visible that line is
     * hidden, so a toast repeats the message.
     */
    public void onNativeStatus(final String message) {
        runOnUiThread(() -> {
            status.setTextColor(Color.rgb(11, 99, 232));
            status.setText("●  " + message);
            if (session.getVisibility() == View.VISIBLE) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs from clipboardListener on each local clipboard change and sends the first item's text
     * to the remote side. It returns without sending while a remote write is in progress, without
     * a session, or when the clipboard is empty.
     */
    private void sendLocalClipboard() {
        if (applyingRemoteClipboard || sessionId == 0 || clipboardManager == null
                || !clipboardManager.hasPrimaryClip()) {
            return;
        }
        final ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return;
        }
        // coerceToText also turns non-text items such as URIs into text.
        final CharSequence value = clip.getItemAt(0).coerceToText(this);
        if (value == null) {
            return;
        }
        final String text = value.toString();
        // Skips text that was already sent or just received, which also covers remote text this
        // app has just placed in the clipboard.
        if (text.equals(lastClipboardText)) {
            return;
        }
        lastClipboardText = text;
        NativeBridge.nativeSetClipboard(sessionId, text);
    }

    /**
     * Places remote text into the local clipboard, ignoring null and text equal to the last one.
     * lastClipboardText is set before setPrimaryClip, so the listener's sendLocalClipboard sees
     * the same text and does not send it back.
     */
    public void onNativeClipboard(final String text) {
        runOnUiThread(() -> {
            if (clipboardManager == null || text == null || text.equals(lastClipboardText)) {
                return;
            }
            applyingRemoteClipboard = true;
            try {
                lastClipboardText = text;
                clipboardManager.setPrimaryClip(ClipData.newPlainText("Coxo Viewer", text));
            } finally {
                // The finally block lowers the flag even if setPrimaryClip throws, so local
                // changes are not ignored afterwards.
                applyingRemoteClipboard = false;
            }
        });
    }

    /**
     * Shows every stored login entry as a card with insert and delete buttons; the dialog's
     * positive button opens the form for a new entry.
     */
    private void showWindowsCredentials() {
        final LinearLayout list = vertical();
        list.setPadding(dp(16), dp(8), dp(16), dp(8));
        final List<SecureCredentialStore.WindowsCredential> entries =
                credentials.listWindowsCredentials();
        // With no entries a placeholder line is shown, and the loop below adds nothing.
        if (entries.isEmpty()) {
            final TextView empty = text("Сохранённых учётных данных пока нет.", 15,
                    Color.rgb(91, 105, 130));
            list.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        for (SecureCredentialStore.WindowsCredential entry : entries) {
            final LinearLayout card = vertical();
            card.setPadding(dp(12), dp(10), dp(12), dp(10));
            card.setBackgroundResource(R.drawable.panel_background);
            final TextView label = text(entry.label, 17, Color.rgb(26, 41, 73));
            label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            card.addView(label, wrap());
            final TextView username = text(entry.username, 14, Color.rgb(91, 105, 130));
            card.addView(username, wrap());
            final LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setGravity(Gravity.CENTER_VERTICAL);
            final Button insert = toolbarButton("Вставить логин и пароль");
            insert.setOnClickListener(v -> insertWindowsCredential(entry));
            actions.addView(insert, new LinearLayout.LayoutParams(0, dp(44), 1));
            final Button remove = toolbarButton("Удалить");
            // Deleting removes the entry from the store and its card from the open dialog without
            // rebuilding the rest of the list.
            remove.setOnClickListener(v -> {
                credentials.removeWindowsCredential(entry.id);
                list.removeView(card);
                Toast.makeText(this, "Учётные данные удалены", Toast.LENGTH_SHORT).show();
            });
            final LinearLayout.LayoutParams removeParams =
                    new LinearLayout.LayoutParams(dp(104), dp(44));
            removeParams.leftMargin = dp(8);
            actions.addView(remove, removeParams);
            final LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionParams.topMargin = dp(8);
            card.addView(actions, actionParams);
            final LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cardParams.bottomMargin = dp(10);
            list.addView(card, cardParams);
        }
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Логины и пароли Windows")
                .setView(scroll)
                .setPositiveButton("Добавить", null)
                .setNegativeButton("Закрыть", null)
                .create();
        // The click listener is set in the show listener, after the button exists, and replaces
        // the default one; this one closes the list and opens the add form.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    dialog.dismiss();
                    showAddWindowsCredential();
                }));
        dialog.show();
    }

    /**
     * All three fields are required; only the name is trimmed, so spaces around the login and
     * password are kept.
     */
    private void showAddWindowsCredential() {
        final LinearLayout form = vertical();
        form.setPadding(dp(22), dp(8), dp(22), 0);
        final EditText label = new EditText(this);
        label.setHint("Название, например Бухгалтерия");
        final EditText username = new EditText(this);
        username.setHint("Логин Windows");
        final EditText password = new EditText(this);
        password.setHint("Пароль Windows");
        password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_CLASS_TEXT);
        for (EditText field : new EditText[]{label, username, password}) {
            field.setSingleLine(true);
            form.addView(field, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        }
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Новая учётная запись")
                .setView(form)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null)
                .create();
        // Setting the listener in onShow keeps the dialog open when validation fails, which the
        // default button handler would not do.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    final String labelValue = label.getText().toString().trim();
                    final String usernameValue = username.getText().toString();
                    final String passwordValue = password.getText().toString();
                    if (labelValue.isEmpty() || usernameValue.isEmpty() || passwordValue.isEmpty()) {
                        Toast.makeText(this, "Заполните название, логин и пароль",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        // If storing throws, a toast shows the error message and the dialog stays
                        // open with the typed values; on success the password field is cleared,
                        // the form closes and the refreshed list opens.
                        credentials.putWindowsCredential(labelValue, usernameValue, passwordValue);
                        password.setText("");
                        dialog.dismiss();
                        showWindowsCredentials();
                    } catch (Exception error) {
                        Toast.makeText(this, "Не удалось защитить пароль: "
                                + error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }));
        dialog.show();
    }

    /**
     * Does nothing without a session. Otherwise it types the login, sends a press and release of
     * key 9, then types the password.
     */
    private void insertWindowsCredential(SecureCredentialStore.WindowsCredential entry) {
        final long id = sessionId;
        if (id == 0) {
            return;
        }
        NativeBridge.nativeText(id, entry.username);
        NativeBridge.nativeKey(id, 9, true);
        NativeBridge.nativeKey(id, 9, false);
        NativeBridge.nativeText(id, entry.password);
        Toast.makeText(this, "Логин и пароль отправлены", Toast.LENGTH_SHORT).show();
    }

    /**
     * Chooses between sending the stored password on its own and asking the user. A rejected
     * stored password is deleted from the store and the tiles are rebuilt before the dialog is
     * shown. On a first prompt, a stored password that is not empty is sent at once and flagged,
     * so a later rejection can be traced back to it.
     */
    public void onNativePasswordRequired(final boolean invalidPassword) {
        runOnUiThread(() -> {
            if (invalidPassword && submittedSavedPassword && activeRemoteId != null) {
                credentials.remove(activeRemoteId);
                submittedSavedPassword = false;
                pendingPassword = null;
                pendingSavePassword = false;
                refreshConnectionTiles();
            }
            if (!invalidPassword && activeRemoteId != null) {
                final String saved = credentials.get(activeRemoteId);
                if (saved != null && !saved.isEmpty()) {
                    submittedSavedPassword = true;
                    pendingPassword = saved;
                    // Set true so that a stored password accepted again is written back and keeps
                    // the ID in favorites.
                    pendingSavePassword = true;
                    NativeBridge.nativeSubmitPassword(sessionId, saved);
                    return;
                }
            }
            // Reached on every rejection and on a first prompt with no stored password; the dialog
            // title reflects which case applies.
            showPasswordDialog(invalidPassword);
        });
    }

    /**
     * Ends the attempt, records the ID as recent, may store the password, clears the per-attempt
     * password state and switches to the session screen.
     */
    public void onNativeConnected(final String remoteName, final int authenticationMethod) {
        runOnUiThread(() -> {
            connecting = false;
            closePasswordDialog();
            if (activeRemoteId != null) {
                connections.addRecent(activeRemoteId);
                // The password is stored and the ID made a favorite only when saving was requested
                // and authenticationMethod is 1 or 2; with 0 and saving requested, a notice is
                // shown and nothing is stored.
                if (pendingSavePassword && pendingPassword != null
                        && (authenticationMethod == 1 || authenticationMethod == 2)) {
                    try {
                        credentials.put(activeRemoteId, pendingPassword);
                        connections.addFavorite(activeRemoteId);
                    } catch (Exception error) {
                        Toast.makeText(this, "Не удалось защитить сохранённый пароль",
                                Toast.LENGTH_LONG).show();
                    }
                } else if (pendingSavePassword && authenticationMethod == 0) {
                    Toast.makeText(this,
                            "Подключение подтверждено владельцем — введённый пароль не сохранён",
                            Toast.LENGTH_LONG).show();
                }
            }
            pendingPassword = null;
            pendingSavePassword = false;
            submittedSavedPassword = false;
            // Rebuilt so the tile's detail line and favorite icon reflect a newly stored password.
            refreshConnectionTiles();
            showSession();
            Toast.makeText(this, "Подключено: " + remoteName, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Stores only the newest JPEG and starts the decoder when none is running; if frames A, B and
     * C arrive while A is still decoding, B is replaced by C and never decoded.
     */
    public void onNativeFrame(final byte[] jpeg, final int width, final int height) {
        pendingFrame.set(jpeg);
        if (decoderRunning.compareAndSet(false, true)) {
            frameDecoder.execute(this::decodePendingFrames);
        }
    }

    // Only the newest pending frame is decoded; older ones are dropped.
    private void decodePendingFrames() {
        // Keeps decoding until no frame is waiting; getAndSet(null) takes and clears the slot in
        // one step, so a frame set at the same moment is either taken now or left for the next
        // pass.
        try {
            byte[] jpeg;
            while ((jpeg = pendingFrame.getAndSet(null)) != null) {
                final Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                // A frame that fails to decode yields null and is skipped without an error.
                if (bitmap != null) {
                    // Each decoded bitmap is posted separately, so the UI thread can receive
                    // several of them back to back.
                    runOnUiThread(() -> desktop.setFrame(bitmap));
                }
            }
        } finally {
            // A frame can arrive after the loop finds the slot empty but while the flag is still
            // true, so onNativeFrame's compareAndSet fails. The recheck after clearing the flag
            // submits a new task for it, and compareAndSet allows only one such task even if
            // onNativeFrame submits at the same time.
            decoderRunning.set(false);
            if (pendingFrame.get() != null && decoderRunning.compareAndSet(false, true)) {
                frameDecoder.execute(this::decodePendingFrames);
            }
        }
    }

    /**
     * Each line of the list is tab-separated and needs at least four fields: field 0 is the
     * integer index, and fields 1 and 2 form the label. The split limit of 5 leaves any extra tabs
     * inside the fifth field, which is never read. The line "1\tA\tB\tC" gives index 1 and label
     * "A  •  B".
     */
    public void onNativeMonitors(final String serialized, final int activeMonitor) {
        runOnUiThread(() -> {
            monitorIndices.clear();
            monitorNames.clear();
            activeMonitorIndex = activeMonitor;
            if (serialized != null && !serialized.isEmpty()) {
                for (String line : serialized.split("\\n")) {
                    final String[] fields = line.split("\\t", 5);
                    if (fields.length >= 4) {
                        try {
                            final int index = Integer.parseInt(fields[0]);
                            monitorIndices.add(index);
                            monitorNames.add(fields[1] + "  •  " + fields[2]);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            // When no line is usable, the single default entry replaces the list and the active
            // index passed in is overridden with 0.
            if (monitorNames.isEmpty()) {
                monitorNames.add("Удалённый экран");
                monitorIndices.add(0);
                activeMonitorIndex = 0;
            }
        });
    }

    /**
     * Leaves exactly one entry, index 0, as the selected screen until the remote side sends its
     * list.
     */
    private void resetRemoteMonitors() {
        monitorIndices.clear();
        monitorNames.clear();
        monitorIndices.add(0);
        monitorNames.add("Удалённый экран");
        activeMonitorIndex = 0;
    }

    /**
     * Ends the attempt on the UI thread: drops the pending password, closes the dialog, returns
     * home, shows the red error status and the message in a dialog.
     */
    public void onNativeError(final String message) {
        lastCallbackWasError = true;
        runOnUiThread(() -> {
            connecting = false;
            pendingPassword = null;
            pendingSavePassword = false;
            submittedSavedPassword = false;
            closePasswordDialog();
            showHome();
            status.setTextColor(Color.rgb(211, 52, 62));
            status.setText("●  Ошибка подключения");
            new AlertDialog.Builder(this)
                    .setTitle("Coxo Viewer")
                    .setMessage(message)
                    .setPositiveButton("Закрыть", null)
                    .show();
        });
    }

    /**
     * Keeps an error status shown by a previous callback. The flag stays until the next attempt,
     * so later polls leave that status too.
     */
    public void onNativeDisconnected() {
        runOnUiThread(() -> {
            // Clears the handle on the UI thread, so later menu actions and clipboard sends see no
            // session.
            sessionId = 0;
            connecting = false;
            desktop.setSessionId(0);
            closePasswordDialog();
            showHome();
            // Shows the green ready text only when no error was reported since the last attempt
            // began.
            if (!lastCallbackWasError) {
                status.setTextColor(Color.rgb(28, 156, 79));
                status.setText("●  Готов к подключению");
            }
            // Resets the password state in case the session ended while a prompt or submission was
            // still open.
            pendingPassword = null;
            pendingSavePassword = false;
            submittedSavedPassword = false;
        });
    }

    /**
     * Closes any earlier dialog first, so only one password dialog is open at a time. The save
     * checkbox starts from pendingSavePassword, so a retry after a rejection keeps the earlier
     * choice.
     */
    private void showPasswordDialog(boolean invalidPassword) {
        closePasswordDialog();
        final EditText password = new EditText(this);
        password.setSingleLine(true);
        password.setTextSize(22);
        password.setGravity(Gravity.CENTER);
        password.setIncludeFontPadding(false);
        password.setPadding(dp(14), 0, dp(14), 0);
        password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_CLASS_TEXT);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        password.setHint("Временный или постоянный пароль");
        final LinearLayout inputRow = new LinearLayout(this);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.addView(password, new LinearLayout.LayoutParams(0, dp(58), 1));
        final PasswordEyeView eye = new PasswordEyeView(this);
        eye.setTarget(password);
        final LinearLayout.LayoutParams eyeParams = new LinearLayout.LayoutParams(dp(58), dp(54));
        eyeParams.leftMargin = dp(8);
        inputRow.addView(eye, eyeParams);
        final CheckBox savePassword = new CheckBox(this);
        savePassword.setText("Сохранить пароль и добавить в избранное");
        savePassword.setTextSize(15);
        savePassword.setChecked(pendingSavePassword);
        final LinearLayout content = vertical();
        final int inset = dp(22);
        content.setPadding(inset, dp(8), inset, 0);
        content.addView(inputRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        saveParams.topMargin = dp(8);
        content.addView(savePassword, saveParams);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(invalidPassword ? "Неверный пароль" : "Авторизация")
                .setMessage("Введите пароль либо дождитесь, пока владелец Windows-компьютера нажмёт «Принять».")
                .setView(content)
                .setPositiveButton("Подключиться", null)
                .setNegativeButton("Скрыть", null)
                .create();
        dialog.setOnShowListener(d -> {
            // Empty input only shows a field error and the dialog stays open. A submitted password
            // is kept with the save choice for onNativeConnected, marked as typed rather than
            // stored, sent, and then cleared from the field.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                final String value = password.getText().toString();
                if (value.isEmpty()) {
                    password.setError("Введите пароль");
                } else {
                    pendingPassword = value;
                    pendingSavePassword = savePassword.isChecked();
                    submittedSavedPassword = false;
                    NativeBridge.nativeSubmitPassword(sessionId, value);
                    password.setText("");
                    dialog.dismiss();
                }
            });
            password.requestFocus();
            // Forces the soft keyboard to open together with the dialog.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        });
        // The Done key runs the same path as the positive button; the button exists by then
        // because the key can only be pressed once the dialog is shown.
        password.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return true;
            }
            return false;
        });
        // Kept so that any callback can close the dialog through closePasswordDialog.
        passwordDialog = dialog;
        dialog.show();
    }

    /**
     * Does nothing when no dialog is open; clearing the field means a second call also does
     * nothing.
     */
    private void closePasswordDialog() {
        if (passwordDialog != null) {
            passwordDialog.dismiss();
            passwordDialog = null;
        }
    }

    /**
     * During a session, Back ends it and returns home instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (sessionId != 0) {
            stopSession();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stops any native session first, with sessionId cleared beforehand, then shuts down both
     * executors, which interrupts a running poll or decode. It then removes the clipboard listener
     * added in onCreate, closes the dialog and releases the frame.
     */
    @Override
    protected void onDestroy() {
        final long id = sessionId;
        sessionId = 0;
        if (id != 0) {
            NativeBridge.nativeStop(id);
        }
        frameDecoder.shutdownNow();
        statusPoller.shutdownNow();
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
        }
        closePasswordDialog();
        desktop.releaseFrame();
        super.onDestroy();
    }

    private LinearLayout vertical() {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int sizeSp, int color) {
        final TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        return view;
    }

    private Button toolbarButton(String value) {
        final Button button = new Button(this);
        button.setText(value);
        button.setTextSize(14);
        button.setTextColor(Color.rgb(26, 65, 130));
        button.setAllCaps(false);
        button.setPadding(dp(5), 0, dp(5), 0);
        button.setBackgroundResource(R.drawable.secondary_button);
        return button;
    }

    private ImageButton iconButton(int drawable, String description) {
        final ImageButton button = new ImageButton(this);
        button.setImageResource(drawable);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(5), dp(5), dp(5), dp(5));
        button.setBackgroundResource(R.drawable.secondary_button);
        button.setContentDescription(description);
        return button;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(24) gives 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns versionName with "-debug" removed, or a fixed fallback string when the name is null
     * or the package lookup fails.
     */
    private String applicationVersion() {
        try {
            final String version = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            return version == null ? "1.0.93" : version.replace("-debug", "");
        } catch (PackageManager.NameNotFoundException ignored) {
            return "1.0.93";
        }
    }

    /**
     * Removes spaces and hyphens, trims other whitespace at the ends, and returns the result only
     * if it is a valid ID; "123-456-789" becomes "123456789", and anything invalid, or null input,
     * gives null.
     */
    private static String normalizeId(String value) {
        if (value == null) {
            return null;
        }
        final String normalized = value.replace(" ", "").replace("-", "").trim();
        return ConnectionRepository.isValid(normalized) ? normalized : null;
    }

    /**
     * The minimum wins when it exceeds the maximum; the callers pass Math.max(0, …) as the
     * maximum, so that case does not arise with a minimum of 0.
     */
    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static FrameLayout.LayoutParams matchParentWrap() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Wrap-content size on both axes; callers adjust the margins or gravity on the returned
     * object.
     */
    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
