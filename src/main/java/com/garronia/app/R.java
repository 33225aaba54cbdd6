package com.garronia.app;

public final class R {

	private R() {}

	public static final class color {

		private color() {}

		public static int colorAccent = 2131034155;

		public static int colorPrimary = 2131034156;

		public static int colorPrimaryDark = 2131034157;

		public static int ic_launcher_background = 2131034179;

		public static int notification_color = 2131034193;

		public static int splash_background = 2131034209;
	}

	public static final class drawable {

		private drawable() {}

		public static int ic_launcher_background = 2131165301;

		public static int ic_launcher_foreground = 2131165302;

		public static int ic_nav_account = 2131165303;

		public static int ic_nav_home = 2131165304;

		public static int ic_nav_price = 2131165305;

		public static int ic_nav_products = 2131165306;

		public static int ic_shortcut_call = 2131165307;

		public static int ic_shortcut_price = 2131165308;

		public static int ic_shortcut_ticket = 2131165309;

		public static int ic_stat_notify = 2131165310;

		public static int ic_widget_refresh = 2131165311;

		public static int splash = 2131165326;

		public static int widget_bg = 2131165330;

		public static int widget_cta_bg = 2131165331;
	}

	public static final class id {

		private id() {}

		public static int cart_body = 2131230790;

		public static int cart_count = 2131230791;

		public static int cart_cta = 2131230792;

		public static int cart_empty = 2131230793;

		public static int cart_items = 2131230794;

		public static int cart_root = 2131230795;

		public static int cart_total = 2131230796;

		public static int row_0 = 2131230861;

		public static int row_0_change = 2131230862;

		public static int row_0_label = 2131230863;

		public static int row_0_price = 2131230864;

		public static int row_1 = 2131230865;

		public static int row_1_change = 2131230866;

		public static int row_1_label = 2131230867;

		public static int row_1_price = 2131230868;

		public static int row_2 = 2131230869;

		public static int row_2_change = 2131230870;

		public static int row_2_label = 2131230871;

		public static int row_2_price = 2131230872;

		public static int widget_empty = 2131230942;

		public static int widget_refresh = 2131230943;

		public static int widget_root = 2131230944;

		public static int widget_updated = 2131230945;
	}

	public static final class layout {

		private layout() {}

		public static int activity_main = 2131427356;

		public static int widget_cart = 2131427373;

		public static int widget_sheet_price = 2131427374;
	}

	public static final class mipmap {

		private mipmap() {}

		public static int ic_launcher = 2131492864;

		public static int ic_launcher_background = 2131492865;

		public static int ic_launcher_foreground = 2131492866;

		public static int ic_launcher_round = 2131492867;
	}

	public static final class string {

		private string() {}

		public static int app_name = 2131623964;

		public static int cart_widget_desc = 2131623972;

		public static int custom_url_scheme = 2131623991;

		public static int gcm_defaultSenderId = 2131623993;

		public static int google_api_key = 2131623994;

		public static int google_app_id = 2131623995;

		public static int google_crash_reporting_api_key = 2131623996;

		public static int google_storage_bucket = 2131623997;

		public static int package_name = 2131623999;

		public static int project_id = 2131624000;

		public static int sheet_price_tile_label = 2131624002;

		public static int sheet_price_widget_desc = 2131624003;

		public static int shortcut_call_long = 2131624004;

		public static int shortcut_call_short = 2131624005;

		public static int shortcut_price_long = 2131624006;

		public static int shortcut_price_short = 2131624007;

		public static int shortcut_ticket_long = 2131624008;

		public static int shortcut_ticket_short = 2131624009;

		public static int title_activity_main = 2131624011;
	}

	public static final class style {

		private style() {}

		public static int AppTheme = 2131689477;

		public static int AppTheme_NoActionBar = 2131689478;

		public static int AppTheme_NoActionBarLaunch = 2131689479;

		public static int WidgetRow = 2131689836;

		public static int WidgetRowChange = 2131689837;

		public static int WidgetRowLabel = 2131689838;

		public static int WidgetRowPrice = 2131689839;
	}

	public static final class xml {

		private xml() {}

		public static int cart_widget_info = 2131820544;

		public static int config = 2131820545;

		public static int file_paths = 2131820546;

		public static int sheet_price_widget_info = 2131820547;

		public static int shortcuts = 2131820548;
	}
}
