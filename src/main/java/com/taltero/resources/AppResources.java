/*
 * Holds int resource ids as compile-time constants grouped by kind; MainActivity passes
 * Layouts.activity_main to setContentView.
 */
package com.taltero.resources;

public final class AppResources {
	
	public static final class Strings {
		public static final int app_name 		= 2131755045;
		public static final int action_settings = 2131755043;
		public static final int internet_error  = 2131755181;
		public static final int hello_world 	= 2131755169;
	}
	
	public static final class Layouts {
		public static final int activity_main 	= 2131492891;
	}
}
