package com.daldavel.storypick.android.google.global.normal.storypick12;

public final class R {

	private R() {
	}

	public static final class drawable {

		/**
		 * Drawable Resource ID
		 */
		public static int unity_static_splash = 0x7F080329;

		private drawable() {
		}
	}

	public static final class mipmap {

		/**
		 * Mip-map Resource ID
		 */
		public static int app_icon = 0x7F0F0000;

		public static int app_icon_round = 0x7F0F0001;

		public static int ic_launcher_background = 0x7F0F0003;

		public static int ic_launcher_foreground = 0x7F0F0004;

		private mipmap() {
		}
	}

	public static final class string {

		/**
		 * String Resource ID
		 */
		public static int app_name = 0x7F120222;

		private string() {
		}
	}
}
