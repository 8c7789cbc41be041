package com.jaltator.viewer;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

public class OnlineStatusTest extends AppHarness {
	private static final int GREEN = Color.rgb(28, 156, 79);
	private static final int RED = Color.rgb(211, 52, 62);

	private int dot(String id) {
		final TextView label = find(screen(), TextView.class, id);
		return label == null ? 0 : ((TextView) ((ViewGroup) label.getParent().getParent()).getChildAt(1)).getCurrentTextColor();
	}

	/** Lets the status polls, every 2 s on their own thread, land until the dot has that colour. */
	private void awaitDot(String id, int color) throws Exception {
		for (int i = 0; i < 80 && dot(id) != color; i++) {
			Thread.sleep(100);
			settle();
		}
		assertEquals(color, dot(id));
	}

	@Test
	public void relayUpAndDownSetTheIdleStatusAndEachDevicesDot() throws Exception {
		final ConnectionRepository connections = new ConnectionRepository(activity);
		connections.addRecent("456789123");
		connections.addRecent("123456789");
		RelayServer.start();
		awaitDot("123 456 789", GREEN);
		assertEquals("●  Готов к подключению", status().getText().toString());
		assertEquals(GREEN, status().getCurrentTextColor());
		assertEquals(RED, dot("456 789 123"));
		RelayServer.stop();
		awaitDot("123 456 789", RED);
		assertEquals("●  Нет сети", status().getText().toString());
		assertEquals(RED, status().getCurrentTextColor());
		assertEquals(RED, dot("456 789 123"));
		connect("456789123");
		Thread.sleep(2500);
		settle();
		assertEquals("●  Ошибка подключения", status().getText().toString());
	}
}
