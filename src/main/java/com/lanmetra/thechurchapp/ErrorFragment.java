/*
 * Fills an error layout with a themed background, an optional image, a title, a message and an
 * optional action button. onCreateView inflates that layout and hands the fragment arguments to
 * showErrorView, which does all the filling. Colours come from the "theme" palette of
 * ApplicationInstance.getInstanceForTheming's display options; when that palette is missing, text
 * and images are still set but no colour is applied.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewUtil;

public class ErrorFragment extends HandlerFragment {

	/**
	 * Passes a null listener, so the button view is left exactly as the layout defines it.
	 */
	public static void showErrorView(View root, int backgroundImageResId, int titleResId, int textResId){
		showErrorView(root, backgroundImageResId, titleResId, textResId, null);
	}

	/**
	 * Each part is applied only when its resource id is positive, so passing 0 for the image,
	 * title or text leaves that view as inflated.
	 */
	public static void showErrorView(View root, int backgroundImageResId, int titleResId, int textResId, OnClickListener onClickListener) {

		ColorPalette palette = null;

		ApplicationInstance currentInstance = ApplicationInstance.getInstanceForTheming();
		if (currentInstance != null && currentInstance.displayOptions != null)
			palette = currentInstance.displayOptions.getPalette("theme");

		if (palette != null)
			root.setBackgroundColor(palette.getPrimaryColor());

		// Background image
		ImageView errorBackgroundImage = (ImageView) root.findViewById(R.id.error_background_image);
		// findViewById returns null when the root has no such view; in that case the image is
		// skipped rather than failing.
		if ((backgroundImageResId > 0) && (errorBackgroundImage != null)) {
			errorBackgroundImage.setImageResource(backgroundImageResId);
			errorBackgroundImage.setVisibility(View.VISIBLE);
			if (palette != null) {
				// The accent is stored as a string, so it is parsed and sanitized before being
				// used as the image tint.
				ViewUtil.setImageTint(errorBackgroundImage, ColorUtil.sanitizeColor(ColorUtil.parseColorOrDefault(palette.primaryAccent)));
			}
		}

		// Title
		if (titleResId > 0) {
			ViewUtil.setChildText(root, R.id.error_title, TheChurchApp.getAppContext().getResources().getString(titleResId), true);
			if (palette != null)
				ViewUtil.setChildTextColor(root, R.id.error_title, palette.getPrimaryAccentColor());
		}

		// Text
		if (textResId > 0) {
			ViewUtil.setChildText(root, R.id.error_text, TheChurchApp.getAppContext().getResources().getString(textResId), true);
			if (palette != null)
				ViewUtil.setChildTextColor(root, R.id.error_text, palette.getSecondaryAccentColor());
		}

		// Button
		if (onClickListener != null) {
			// When a listener is given, the root must contain a view with this id, since it is
			// used without a null check.
			View button = root.findViewById(R.id.button);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(onClickListener);

			if (palette != null)
			{
				ViewUtil.setBackgroundTint(button, palette.getBlockColor());
				ViewUtil.setTextColor(button, palette.getPrimaryAccentColor());
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.error, null);
		Bundle args = getArguments();
		if (args != null) {
			boolean showDefaultRetryAction = args.getBoolean("showDefaultRetryAction", false);
			OnClickListener onClickListener = null;
			if (showDefaultRetryAction)
				onClickListener = new OnClickListener() {
					@Override public void onClick(View v) {
						// Relaunches the current app key in upper case on a fresh task, clearing
						// the existing task.
						MainActivity.launchApp(ApplicationInstance.getCurrentInstance().getAppKey().toUpperCase(), ErrorFragment.this.getContext(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}
				};

			// Missing argument keys fall back to the default lightning image and default title and
			// text. When there are no arguments at all, the layout is returned exactly as
			// inflated.
			showErrorView(view, args.getInt("errorBackgroundImage", R.drawable.graphic_lightning), args.getInt("errorTitleId", R.string.error_default_title), args.getInt("errorTextId", R.string.error_default_text), onClickListener);
			// The options menu is shown unless the arguments explicitly turn it off.
			setHasOptionsMenu(args.getBoolean("showOptionsMenu", true));
		}
		return view;
	}
}
