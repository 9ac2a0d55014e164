/*
 * Shows a bottom sheet holding a one-row list whose only item is the MediaPlaybackController
 * singleton. The row's SeekBar runs from 0 to 15, mapping to speeds of 0.5x to 2.0x in 0.1 steps.
 * User drags and the reset button both go through applySpeed, which moves the bar, sets the
 * controller's speed, and repositions the floating speed label over the thumb. The bar and thumb
 * take the brand palette's primary color, with a fixed fallback when that color is missing or
 * contrasts too little with white.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.BaseBottomSheet;

import java.util.Arrays;
import java.util.List;

public class PlaybackSpeedSheet extends BaseBottomSheet
{
	private Context context;
	private SpeedAdapter adapter;

	//-----------------------------------------------------------------------------------------------------------------------
	// private class: SpeedAdapter
	//-----------------------------------------------------------------------------------------------------------------------
	private class SpeedAdapter extends ArrayAdapter<MediaPlaybackController>
	{
		//------------------------------------------------------------------------------------------
		// initializer
		//------------------------------------------------------------------------------------------
		public SpeedAdapter(Context context, List<MediaPlaybackController> items)
		{
			super(context, R.layout.media_speed_control, items);
		}

		//------------------------------------------------------------------------------------------
		// private methods
		//------------------------------------------------------------------------------------------

		private float progressToSpeed(float progress)
		{
			// Takes a fraction of the bar (0 to 1). For example, 5 out of 15 gives 0.333, so 0.333
			// × 15 × 0.1 + 0.5 = 1.0x. Results are capped at 2.0x, and negative input gives 0.5x.
			if (progress < 0) return 0.5f;

			return Math.min(2f, progress * 15 * 0.1f + 0.5f);
		}

		/**
		 * Updates the label text and reset button from the bar's current position. The label's x
		 * position is deferred to the next pre-draw, because the bar and label widths are only
		 * known after layout.
		 */
		private void updateIndicator(View rootView)
		{
			if (rootView == null) return;

			SeekBar seekBar = rootView.findViewById(R.id.seek);

			if (seekBar == null) return;

			float progress = (float)seekBar.getProgress() / (float)seekBar.getMax();
			float speed = progressToSpeed(progress);
			ViewUtil.setVisible(rootView.findViewById(R.id.reset), speed != 1);
			final TextView indicator = rootView.findViewById(R.id.indicator_text);

			if (indicator != null)
			{
				indicator.setText(FormatUtil.formatZoom(speed));

				seekBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
				{
					@Override
					public boolean onPreDraw()
					{
						if (seekBar.getWidth() > 0)
						{
							// Places the label's center over the thumb. For example, left 0,
							// padding 16 each side and width 332 give a 300 px track; at progress
							// 0.5 that is 16 + 150 = 166, minus half of a 40 px label gives 146.
							int visualProgress = (int)(seekBar.getLeft() + seekBar.getPaddingLeft() +
									((seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * progress)) - indicator.getWidth() / 2;

							indicator.setX(visualProgress);

							if(seekBar.getViewTreeObserver().isAlive()) seekBar.getViewTreeObserver().removeOnPreDrawListener(this);
						}

						return true;
					}
				});
			}
		}

		/**
		 * Moves the bar before telling the controller, so that updateIndicator reads the new
		 * position.
		 */
		private void applySpeed(MediaPlaybackController controller, View rootView, float speed)
		{
			if (controller == null) return;

			SeekBar seekBar = rootView.findViewById(R.id.seek);

			if (seekBar != null) seekBar.setProgress(speedToProgress(speed));

			controller.setPlaybackSpeed(speed);
			updateIndicator(rootView);
		}

		/**
		 * The inverse of progressToSpeed, clamped to 0–15. For example, 1.0x → (1.0 − 0.5) / 0.1 =
		 * 5.
		 */
		private int speedToProgress(float speed)
		{
			if (speed > 2f) return 15;
			if (speed < 0.5f) return 0;

			return Math.round((speed - 0.5f) / 0.1f);
		}

		//------------------------------------------------------------------------------------------
		// ArrayAdapter overrides
		//------------------------------------------------------------------------------------------
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (position >= getCount()) return null;

			View layout = convertView;

			if(layout == null)
			{
				// Only a newly inflated row has its top and bottom padding reduced by the sheet's
				// vertical padding, so a recycled row is not reduced twice.
				layout = ViewUtil.inflateLayout(R.layout.media_speed_control, null, getContext());

				int paddingV = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_vertical_padding);
				layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop() - paddingV, layout.getPaddingRight(), layout.getPaddingBottom() - paddingV);
			}

			final MediaPlaybackController controller = getItem(position);
			final View finalLayout = layout;
			Button reset = layout.findViewById(R.id.reset);

			if (reset != null)
			{
				reset.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						applySpeed(controller, finalLayout, 1);
					}
				});
			}

			ViewUtil.setTextOrHide((TextView)layout.findViewById(R.id.min_value), FormatUtil.formatZoom(0.5f), false);
			ViewUtil.setTextOrHide((TextView)layout.findViewById(R.id.max_value), FormatUtil.formatZoom(2), false);
			SeekBar seekBar = layout.findViewById(R.id.seek);

			if (seekBar != null)
			{
				seekBar.setMax(15);
				// The max must be set before the progress, so that a value up to 15 is not clamped
				// by an older max.
				seekBar.setProgress(speedToProgress(controller.getPlaybackSpeed()));
				updateIndicator(layout);

				ColorPalette palette = ApplicationInstance.getCurrentInstance().displayOptions.getPalette("brand");
				// A color of 0 means there is no usable brand color, and the fallback is taken.
				int color = 0;

				if (palette == null || palette.primary == null)
				{
					color = 0;
				}
				else
				{
					color = ColorUtil.parseColorOrDefault(palette.primary);
				}

				if (color == 0 || !ColorUtil.hasSufficientContrast(color, Color.WHITE)) color = ColorUtil.parseColorOrDefault("#323233");

				ViewUtil.setSeekBarProgressTint(seekBar, color);
				ViewUtil.setSeekBarThumbTint(seekBar, color);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags apply a speed; programmatic setProgress calls from
						// applySpeed are ignored, which prevents a feedback loop.
						if (fromUser)
						{
							float speed = progressToSpeed((float)progress / seekBar.getMax());
							applySpeed(controller, finalLayout, speed);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
				});
			}

			return layout;
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------
	// initializers
	//-----------------------------------------------------------------------------------------------------------------------

	/**
	 * Create a PlaybackSpeedSheet Object.
	 *
	 * @param context for building the sheet.
	 */
	public PlaybackSpeedSheet(Context context)
	{
		super(context);

		this.context = context;

		// inflate the view
		setContentView(R.layout.bottom_sheet);

		// load up the list
		ListView list = findViewById(android.R.id.list);

		if (list != null) list.setAdapter(getAdapter());
	}

	//-----------------------------------------------------------------------------------------------------------------------
	// private methods
	//-----------------------------------------------------------------------------------------------------------------------

	private SpeedAdapter getAdapter()
	{
		// Created lazily and kept, so the list and later calls share one adapter.
		if (adapter == null) adapter = new SpeedAdapter(context, Arrays.asList(MediaPlaybackController.getInstance()));

		return adapter;
	}
}
