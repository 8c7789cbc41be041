package com.jaltator.viewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the remote Windows computers that the engine and the relay reach: each is read from
 * remotes.tsv and keeps the state that the viewer's input changes, which a run or a test can read.
 * The engine's stand-in (ShadowNativeBridge) and the relay's (RelayServer) share them.
 */
public final class RemoteComputer {
	private static Map<String, RemoteComputer> computers;

	public final String id;
	public final String name;
	/** 0 when the owner accepts without a password, 1 for a temporary and 2 for a permanent one. */
	public final int method;
	public final String password;
	public final boolean online;
	public final List<int[]> monitors = new ArrayList<>();
	public final List<String> monitorNames = new ArrayList<>();

	public String clipboard;
	/** The selected monitor's own index. */
	public int monitor;
	public int cursorX;
	public int cursorY;
	/** Each pointer event as "phase x,y" in the selected monitor's pixels. */
	public final List<String> pointerEvents = new ArrayList<>();
	/** Each button event as "button down" or "button up". */
	public final List<String> clicks = new ArrayList<>();
	public int scrolledRows;
	/** Each key event as "virtualKey down" or "virtualKey up". */
	public final List<String> keys = new ArrayList<>();
	/** What the focused field holds: typed text, Tab and Enter; Backspace deletes. */
	public final StringBuilder typed = new StringBuilder();
	public int secureAttentions;

	private RemoteComputer(String[] fields) {
		id = fields[0];
		name = fields[1];
		method = Integer.parseInt(fields[2]);
		password = fields[3];
		online = Boolean.parseBoolean(fields[4]);
		for (String entry : fields[5].split(";")) {
			final String[] parts = entry.split(":");
			final String[] size = parts[2].split("x");
			monitors.add(new int[]{Integer.parseInt(parts[0]), Integer.parseInt(size[0]), Integer.parseInt(size[1])});
			monitorNames.add(parts[1]);
		}
		clipboard = fields[6];
		selectMonitor(monitors.get(0)[0]);
	}

	/**
	 * The computer with that ID, or null when remotes.tsv does not list it.
	 */
	public static synchronized RemoteComputer find(String id) {
		if (computers == null) {
			computers = new LinkedHashMap<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					RemoteComputer.class.getResourceAsStream("/remotes.tsv"), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("#") || line.isEmpty()) continue;
					final RemoteComputer computer = new RemoteComputer(line.split("\t", -1));
					computers.put(computer.id, computer);
				}
			} catch (IOException error) {
				throw new UncheckedIOException(error);
			}
		}
		return computers.get(id);
	}

	/**
	 * Forgets every computer's state; the next find reads remotes.tsv again.
	 */
	static synchronized void reset() {
		computers = null;
	}

	/**
	 * One line a monitor in the engine's form: index, name, size, and 1 for the selected one.
	 */
	String monitorList() {
		final StringBuilder result = new StringBuilder();
		for (int i = 0; i < monitors.size(); i++) {
			final int[] entry = monitors.get(i);
			result.append(entry[0]).append('\t').append(monitorNames.get(i)).append('\t')
					.append(entry[1]).append('×').append(entry[2]).append('\t')
					.append(entry[0] == monitor ? 1 : 0).append('\n');
		}
		return result.toString();
	}

	/**
	 * Selects the monitor with that own index; an unknown index changes nothing.
	 */
	boolean selectMonitor(int index) {
		if (monitorEntry(index) == null) return false;
		monitor = index;
		cursorX = width() / 2;
		cursorY = height() / 2;
		return true;
	}

	int width() {
		return monitorEntry(monitor)[1];
	}

	int height() {
		return monitorEntry(monitor)[2];
	}

	private int[] monitorEntry(int index) {
		for (int[] entry : monitors) if (entry[0] == index) return entry;
		return null;
	}

	/**
	 * Records the key; returns true when it changed the focused field, and so the screen.
	 */
	boolean key(int virtualKey, boolean down) {
		keys.add(virtualKey + (down ? " down" : " up"));
		final int length = typed.length();
		if (down && virtualKey == 0x08) {
			if (length > 0) typed.setLength(length - 1);
		} else if (down && virtualKey == 0x09) {
			typed.append('\t');
		} else if (down && virtualKey == 0x0d) {
			typed.append('\n');
		}
		return typed.length() != length;
	}

	/**
	 * The selected monitor's screen as JPEG: a desktop in the monitor's colour with a text field
	 * that fills as text is typed, and the blue secure screen after Ctrl+Alt+Delete.
	 */
	byte[] screenJpeg() {
		final BufferedImage image = new BufferedImage(width(), height(), BufferedImage.TYPE_INT_RGB);
		final Graphics2D graphics = image.createGraphics();
		graphics.setColor(secureAttentions > 0 ? new Color(0, 90, 158)
				: monitor % 2 == 0 ? new Color(40, 110, 70) : new Color(30, 60, 120));
		graphics.fillRect(0, 0, width(), height());
		graphics.setColor(Color.WHITE);
		graphics.fillRect(width() / 8, height() / 3, width() * 3 / 4, 24);
		graphics.setColor(Color.BLACK);
		graphics.fillRect(width() / 8 + 4, height() / 3 + 6,
				Math.min(width() * 3 / 4 - 8, typed.length() * 6), 12);
		graphics.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException error) {
			throw new UncheckedIOException(error);
		}
		return out.toByteArray();
	}
}
