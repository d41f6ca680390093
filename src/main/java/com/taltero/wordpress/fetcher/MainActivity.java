/*
 * Shows the main screen: on creation it only inflates the layout whose id
 * AppResources.Layouts.activity_main holds.
 */
package com.taltero.wordpress.fetcher;

import android.app.Activity;
import android.os.Bundle;

import com.taltero.resources.AppResources;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.Layouts.activity_main);
	}

}
