package com.jaltator.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class ConnectionTest extends AppHarness {
	private String dialogTitle() {
		return shadowOf(dialog()).getTitle().toString();
	}

	private boolean inSession() {
		return desktop().isShown();
	}

	@Test
	public void connectByIdRequiresNineDigitsAndStartsTheSession() throws Exception {
		final EditText field = find(screen(), EditText.class, null);
		for (String bad : new String[]{"12345678", "012345678", "12345678a"}) {
			field.setText(bad);
			find(screen(), Button.class, "Подключиться").performClick();
			assertEquals("Введите девятизначный ID", field.getError().toString());
		}
		field.setText("123-456 789");
		field.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("123 456 789", field.getText().toString());
		assertEquals("●  Подключение…", status().getText().toString());
		assertFalse(find(screen(), Button.class, "Подключиться").isEnabled());
		settle();
		assertEquals("Авторизация", dialogTitle());
		assertEquals("●  Ожидание ответа компьютера Бухгалтерия", status().getText().toString());
		final MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("123456789", find(restarted.getWindow().getDecorView(), EditText.class, null).getText().toString());
	}

	@Test
	public void passwordDialogRejectsConnectsSavesAndReusesThePassword() throws Exception {
		connect("123456789");
		final EditText password = find(dialog().getWindow().getDecorView(), EditText.class, null);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Введите пароль", password.getError().toString());
		final PasswordEyeView eye = find(dialog().getWindow().getDecorView(), PasswordEyeView.class, null);
		eye.performClick();
		assertNull(password.getTransformationMethod());
		eye.performClick();
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		submitPassword("wrong", true);
		assertEquals("Неверный пароль", dialogTitle());
		submitPassword("secret42", true);
		assertTrue(inSession());
		assertEquals("Подключено: Бухгалтерия", ShadowToast.getTextOfLatestToast());
		final SecureCredentialStore store = new SecureCredentialStore(activity);
		assertEquals("secret42", store.get("123456789"));
		final ConnectionRepository connections = new ConnectionRepository(activity);
		assertEquals(Collections.singletonList("123456789"), connections.recent());
		assertEquals(Collections.singletonList("123456789"), connections.favorites());
		menu(1);
		assertTrue(find(screen(), TextView.class, "Пароль сохранён").isShown());
		final AlertDialog passwordDialog = dialog();
		connect("123456789");
		assertTrue(inSession());
		assertEquals(passwordDialog, dialog());
	}

	@Test
	public void storedPasswordRejectedIsDeletedAndOwnerAcceptanceIsNotSaved() throws Exception {
		final SecureCredentialStore store = new SecureCredentialStore(activity);
		store.put("234567891", "outdated");
		connect("234567891");
		assertFalse(store.contains("234567891"));
		assertEquals("Неверный пароль", dialogTitle());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(dialog().isShowing());
		assertFalse(find(screen(), Button.class, "Подключиться").isEnabled());
		activity.onBackPressed();
		settle();
		connect("345678912");
		submitPassword("anything", true);
		assertTrue(inSession());
		assertTrue(ShadowToast.showedToast("Подключение подтверждено владельцем — введённый пароль не сохранён"));
		assertFalse(store.contains("345678912"));
	}

	@Test
	public void tabsListRecentAndFavouritesAndTheStarTogglesAFavourite() throws Exception {
		final Button recent = find(screen(), Button.class, "Последние сеансы");
		final Button favorites = find(screen(), Button.class, "Избранное");
		assertFalse(recent.isEnabled());
		assertTrue(find(screen(), TextView.class, "Здесь появятся последние подключения").isShown());
		favorites.performClick();
		assertFalse(favorites.isEnabled());
		assertTrue(recent.isEnabled());
		assertTrue(find(screen(), TextView.class, "Здесь появятся избранные подключения").isShown());
		login("234567891", "k7m2p9");
		activity.onBackPressed();
		settle();
		recent.performClick();
		find(screen(), ImageButton.class, null).performClick();
		favorites.performClick();
		final View tile = (View) find(screen(), TextView.class, "234 567 891").getParent().getParent();
		final SecureCredentialStore store = new SecureCredentialStore(activity);
		store.put("234567891", "k7m2p9");
		find((View) tile, ImageButton.class, null).performClick();
		assertFalse(store.contains("234567891"));
		assertTrue(find(screen(), TextView.class, "Здесь появятся избранные подключения").isShown());
		recent.performClick();
		((View) find(screen(), TextView.class, "234 567 891").getParent().getParent()).performClick();
		settle();
		assertEquals("●  Ожидание ответа компьютера Склад", status().getText().toString());
	}

	@Test
	public void recentKeepsTheEightNewestWithoutRepeats() {
		final ConnectionRepository connections = new ConnectionRepository(activity);
		for (int i = 1; i <= 10; i++) connections.addRecent(String.valueOf(100000000 + i));
		connections.addRecent("100000005");
		assertEquals(Arrays.asList("100000005", "100000010", "100000009", "100000008", "100000007",
				"100000006", "100000004", "100000003"), connections.recent());
	}

	@Test
	public void sessionEndsByMenuBackRemoteAndEngineError() throws Exception {
		login("234567891", "k7m2p9");
		activity.onNativeStatus("Качество снижено");
		assertEquals("Качество снижено", ShadowToast.getTextOfLatestToast());
		menu(1);
		assertFalse(inSession());
		assertEquals("●  Готов к подключению", status().getText().toString());
		login("234567891", "k7m2p9");
		activity.onBackPressed();
		assertFalse(inSession());
		login("234567891", "k7m2p9");
		final Thread remote = new Thread(activity::onNativeDisconnected);
		remote.start();
		remote.join();
		settle();
		assertFalse(inSession());
		assertTrue(find(screen(), Button.class, "Подключиться").isEnabled());
		connect("456789123");
		assertEquals("Компьютер 456789123 не в сети", shadowOf(dialog()).getMessage().toString());
		assertEquals("●  Ошибка подключения", status().getText().toString());
	}
}
