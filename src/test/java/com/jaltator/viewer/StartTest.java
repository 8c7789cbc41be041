package com.jaltator.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

public class StartTest extends AppHarness {
	@Test
	public void appStartsIntoTheHomeScreen() throws Exception {
		for (String text : new String[]{"Coxo Viewer", "●  Готов к подключению", "Подключения",
				"Здесь появятся последние подключения", "Android Viewer • Версия 1.0.93"}) {
			assertTrue(text, find(screen(), TextView.class, text).isShown());
		}
		assertEquals("123 456 789", find(screen(), EditText.class, null).getHint().toString());
		assertTrue(find(screen(), Button.class, "Подключиться").isEnabled());
		assertFalse(find(screen(), Button.class, "Последние сеансы").isEnabled());
		assertTrue(find(screen(), Button.class, "Избранное").isEnabled());
	}

	@Test
	public void credentialStoreEncryptsRoundTripsAndForgets() throws Exception {
		final SecureCredentialStore store = new SecureCredentialStore(activity);
		store.put("123456789", "secret42");
		store.putWindowsCredential("Бухгалтерия", "ivanov", "P@ssw0rd");
		final String stored = activity.getSharedPreferences("credentials", 0).getAll().toString();
		assertFalse(stored.contains("secret42") || stored.contains("P@ssw0rd"));
		final SecureCredentialStore reopened = new SecureCredentialStore(activity);
		assertEquals("secret42", reopened.get("123456789"));
		final List<SecureCredentialStore.WindowsCredential> logins = reopened.listWindowsCredentials();
		assertEquals(1, logins.size());
		assertEquals("Бухгалтерия ivanov P@ssw0rd", logins.get(0).label + " " + logins.get(0).username + " " + logins.get(0).password);
		reopened.remove("123456789");
		reopened.removeWindowsCredential(logins.get(0).id);
		assertNull(store.get("123456789"));
		assertFalse(store.contains("123456789"));
		assertTrue(store.listWindowsCredentials().isEmpty());
	}
}
