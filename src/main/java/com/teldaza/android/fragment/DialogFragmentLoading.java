/*
 * Shows a modal loading indicator with no title bar and a transparent window background. It
 * inflates a layout with two stacked image views, starts the frame animation on the first one and
 * leaves the second one invisible behind its own animation background.
 */
package com.teldaza.android.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.teldaza.android.materialnews.R;

public class DialogFragmentLoading extends DialogFragment {

	public static final String CLASS_NAME = DialogFragmentLoading.class
			.getSimpleName();

	private View rootView;

	private ImageView loadingEndImage;

	private ImageView loadingImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Making this fragment a dialog with no title bar
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The transparent window background means only the inflated layout shows, with no default
		// dialog frame around it.
		getDialog()
				.getWindow()
				.setBackgroundDrawableResource(android.R.color.transparent);

		// Setting the layout of this fragment
		rootView = inflater.inflate(R.layout.dialog_fragment_loading,
				container, false);

		loadingImage = (ImageView) rootView.findViewById(R.id.loading);
		loadingImage.setBackgroundResource(R.drawable.loading_animation);

		loadingEndImage = (ImageView) rootView.findViewById(R.id.loadingEnd);
		loadingEndImage.setBackgroundResource(R.drawable.loading_animation_end);
		// The end image starts out hidden, so only the running loading animation is visible when
		// the dialog opens.
		loadingEndImage.setVisibility(View.INVISIBLE);
		
		// This cast only works if R.drawable.loading_animation is an animation-list drawable; any
		// other drawable type throws ClassCastException here.
		AnimationDrawable frameAnimation = (AnimationDrawable) loadingImage
				.getBackground();
		frameAnimation.start();

		return rootView;
	}
}
