/*
 * Image button that toggles whether a bound EditText shows its text or masks it with
 * PasswordTransformationMethod, swapping its icon and content description to match. Clicks do
 * nothing until setTarget has supplied a field.
 */
package com.jaltator.viewer;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

final class PasswordEyeView extends ImageButton {
	private EditText target;
	private boolean visible;

	PasswordEyeView(Context context) {
		super(context);
		setClickable(true);
		setFocusable(true);
		setBackgroundResource(R.drawable.secondary_button);
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Five density-independent pixels converted to physical pixels, e.g. 10 at density 2.0.
		final int padding = Math.round(getResources().getDisplayMetrics().density * 5f);
		setPadding(padding, padding, padding, padding);
		setImageResource(R.drawable.icon_password_hidden);
		setContentDescription("Показать пароль");
		setOnClickListener(view -> toggle());
	}

	void setTarget(EditText value) {
		target = value;
	}

	private void toggle() {
		if (target == null) return;
		visible = !visible;
		target.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
		// Puts the cursor back at the end of the text after the transformation changes.
		target.setSelection(target.length());
		setImageResource(visible ? R.drawable.icon_password_visible : R.drawable.icon_password_hidden);
		setContentDescription(visible ? "Скрыть пароль" : "Показать пароль");
	}
}
