package com.jaltator.viewer;

public final class R {
	private R() {}

	public static final class drawable {
		private drawable() {}

		public static int coxo_viewer_icon = 0x7f010000;
		public static int icon_favorite_off = 0x7f010001;
		public static int icon_favorite_on = 0x7f010002;
		public static int icon_password_hidden = 0x7f010003;
		public static int icon_password_refresh = 0x7f010004;
		public static int icon_password_visible = 0x7f010005;
		public static int icon_settings = 0x7f010006;
		public static int panel_background = 0x7f010007;
		public static int primary_button = 0x7f010008;
		public static int secondary_button = 0x7f010009;
	}

	public static final class style {
		private style() {}

		public static int AppTheme = 0x7f020000;
	}
}
