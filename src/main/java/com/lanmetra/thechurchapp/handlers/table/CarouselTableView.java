/*
 * Displays a table's rows as a full-screen paged carousel, with a strip of thumbnails, a
 * description text and an indicator under the selected thumbnail. onCreateView measures the
 * display and attaches the page-change listener, and onDataRefreshed then builds the pager
 * adapter, fills the thumbnail strip and shows the chrome. Selecting a page loads that row's
 * content into the description and recenters the strip. Starting a drag hides the chrome, and
 * tapping a page toggles it. The chromeVisible flag and the screen size fields are shared state
 * read by these paths.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtil;

public class CarouselTableView extends HandlerFragment {
	/**
	 * Last state passed to setChromeVisible, which toggleChrome inverts; starts true to match the
	 * initial layout.
	 */
	private boolean chromeVisible = true;
	/**
	 * Filled in onCreateView and zero before it, so the thumbnail layout and the pager adapter
	 * depend on onCreateView having run first.
	 */
	private int screenHeight;
	private int screenWidth;

	public CarouselTableView() {
		super();
	}

	@SuppressLint("ValidFragment")
	public CarouselTableView(CarouselTableHandler handler) {
		super(handler);
	}
	
	/**
	 * Jumps without animation; because the page changes, the pager's onPageSelected still runs, so
	 * a thumbnail tap also updates the description and recenters the strip.
	 */
	private View.OnClickListener createPageClickListener(final ViewPager pager, final int index) {
		return new View.OnClickListener() {
			public void onClick(View view) {
				pager.setCurrentItem(index, false);
			}
		};
	}
	
	/**
	 * The frame carries the border drawable and is exactly thumbnail-sized; margins are horizontal
	 * only, so they control spacing and centering in the strip.
	 */
	private ViewGroup createThumbnailFrame(int thumbnailWidth, int thumbnailHeight, int leftMargin, int rightMargin) {
		ViewGroup frame = new LinearLayout(getActivity());
		frame.setBackgroundResource(R.drawable.small_carousel_image_border);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
		params.setMargins(leftMargin, 0, rightMargin, 0);
		frame.setLayoutParams(params);
		return frame;
	}
	
	private ImageView createThumbnailImage(int imageWidth, int imageHeight, int marginLeft, int marginTop, int marginRight, int marginBottom) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
		params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
		ImageView imageView = new ImageView(getActivity());
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(params);
		return imageView;
	}
	
	private ViewPager.OnPageChangeListener createPageChangeListener() {
		return new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// The description loads asynchronously through the handler, while the strip scrolls at
			// once.
			public void onPageSelected(int position) {
				showItemDetails(position);
				scrollThumbnailsTo(position);
			}

			// Only the start of a drag hides the chrome; settling or going idle never restores it,
			// so it stays hidden until a page tap toggles it back.
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_DRAGGING)
					setChromeVisible(false);
			}			
		};
	}
	
	/**
	 * The flag is stored before animating so that toggleChrome reads the new state even while the
	 * animation runs; the activity's own controls follow only when it is a
	 * FullscreenFragmentActivity.
	 */
	private void setChromeVisible(boolean visible) {
		chromeVisible = visible;
		
		FragmentActivity activity = getActivity();
		View view;
		
		view = findContentView(R.id.description);
		ViewUtil.animateVisibility(view, visible, activity);
		
		view = findContentView(R.id.small_carousel_container);
		ViewUtil.animateVisibility(view, visible, activity);
		
		if (activity instanceof FullscreenFragmentActivity) {
			((FullscreenFragmentActivity)activity).setControlsVisible(visible);
		}
	}
	
	private void toggleChrome() {
		setChromeVisible(!chromeVisible);
	}
	
	private void showItemDetails(final int position) {
		// contentView is captured now because the listener fires later, after the content has
		// loaded.
		final View view = contentView;
		CarouselTableHandler handler = (CarouselTableHandler)navigationHandler;
		handler.loadItemContent(position, new ContentHandler.ContentLoadedListener() {
			@Override
			public void onContentLoaded(ContentHandler contentHandler) {
				ViewUtil.setChildText(view, R.id.description, ((CarouselContentHandler)contentHandler).body, false);
				
				ViewPager pager = (ViewPager)view.findViewById(R.id.large_carousel);
				CarouselPagerAdapter adapter = (CarouselPagerAdapter)pager.getAdapter();
				if (adapter != null) {
					adapter.onItemContentLoaded(position);
				}
			}
		});
	}
	
	/**
	 * The indicator is placed by its left margin, which assumes RelativeLayout parameters.
	 */
	private void setIndicatorOffset(int offset) {
		ImageView indicator = (ImageView)findContentView(R.id.small_carousel_indicator);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)indicator.getLayoutParams();
		params.leftMargin = offset;
		indicator.setLayoutParams(params);
	}
	
	private void scrollThumbnailsTo(int position) {
		HorizontalScrollView scrollView = (HorizontalScrollView)findContentView(R.id.small_carousel_container);
		
		View pager = findContentView(R.id.large_carousel);
		
		int thumbnailWidth = (int)getResources().getDimension(R.dimen.small_carousel_thumbnail_width);
		int thumbnailIndicatorWidth = (int)getResources().getDimension(R.dimen.small_carousel_indicator_width);
		int thumbnailHeight = (int)getResources().getDimension(R.dimen.small_carousel_thumbnail_height);
		int thumbnailSpacing = (int)getResources().getDimension(R.dimen.small_carousel_thumbnail_left_margin);
		
		// Center the selected thumbnail on screen and place the indicator under it
		int containerWidth = screenWidth / 2;
		int indicatorOffset;
		int thumbnailOffset = containerWidth - (thumbnailWidth / 2) + (thumbnailSpacing * position) + ((thumbnailWidth * position) + (thumbnailWidth / 2));
		indicatorOffset = thumbnailOffset - (thumbnailWidth / 2) - ((thumbnailIndicatorWidth - thumbnailWidth) / 2);
		
		scrollView.smoothScrollTo(thumbnailOffset - containerWidth, 0);
		setIndicatorOffset(indicatorOffset);
	}

	private void setupLargeCarousel() {
		ViewPager pager = (ViewPager)findContentView(R.id.large_carousel);
		CarouselPagerAdapter pagerAdapter = new CarouselPagerAdapter(getActivity(), (CarouselTableHandler)navigationHandler, screenWidth, screenHeight);
		pagerAdapter.setOnPageClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleChrome();
			}
		});
		
		pager.setAdapter(pagerAdapter);
	}
	
	/**
	 * Rebuilds one bordered, clickable thumbnail per table row, in row order, so the thumbnail
	 * index matches the pager page index.
	 */
	private void populateThumbnails() {
		TableHandler handler = (TableHandler)navigationHandler;
		ViewGroup container = (ViewGroup)findContentView(R.id.small_carousel);
		ViewPager pager = (ViewPager)findContentView(R.id.large_carousel);
		
		int thumbnailWidth = (int)getResources().getDimension(R.dimen.small_carousel_thumbnail_width);
		int thumbnailHeight = (int)getResources().getDimension(R.dimen.small_carousel_thumbnail_height);
		int firstMargin = (screenWidth / 2) - (thumbnailWidth / 2);
		int thumbnailSpacing = (int)getResources().getDimension(R.dimen.small_carousel_thumbnail_left_margin);
		
		ViewGroup thumbnailFrame;
		ImageView thumbnailImage;
		int index = 0;
		int leftMargin = firstMargin;
		int rightMargin = 0;
		
		// Clearing first keeps a repeated refresh from duplicating thumbnails.
		container.removeAllViews();
		for (TableRow row : handler.tableRows) {			
			// The first and last thumbnails get a half-screen-minus-half-thumbnail margin so that
			// either end can be scrolled to the center; with a single row, that thumbnail gets
			// both.
			leftMargin = index == 0 ? firstMargin : thumbnailSpacing;
			rightMargin = index == (handler.tableRows.size() - 1) ? firstMargin : 0;
			
			thumbnailFrame = createThumbnailFrame(thumbnailWidth, thumbnailHeight, leftMargin, rightMargin);
			// Two pixels smaller and offset by one pixel so that the frame's border stays visible
			// at the top and left.
			thumbnailImage = createThumbnailImage(thumbnailWidth - 2, thumbnailHeight - 2, 1, 1, 0, 0);
			thumbnailImage.setOnClickListener(createPageClickListener(pager, index));
			
			thumbnailFrame.addView(thumbnailImage);
			container.addView(thumbnailFrame);
			java.net.URL imageUrl = row.getOptimalUrl(thumbnailWidth, 0, null);
			ImageLoader.loadImage(thumbnailImage, imageUrl != null ? imageUrl.toString() : null, true);
			
			index++;
		}
		
		// The new adapter starts on page 0 without an onPageSelected call, so item 0 is centered
		// and loaded here explicitly.
		scrollThumbnailsTo(0);
		showItemDetails(0);
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.table_carousel;
	}

	@Override
	public int getBackgroundColorResId() {
		return R.color.carousel_background;
	}

	@Override
	public void onDataRefreshed() {
		// The adapter is set before the thumbnails so that the content loaded for item 0 can be
		// reported to it.
		setupLargeCarousel();
		populateThumbnails();
		setChromeVisible(true);
		showContent();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must be inflated by the superclass before findContentView can find the pager
		// below.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setContainerBackground(getBackgroundColorResId());
		
		FragmentActivity activity = getActivity();		
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
		
		ViewPager pager = (ViewPager)findContentView(R.id.large_carousel);
		pager.addOnPageChangeListener(createPageChangeListener());
		return view;
	}
	
	@Override
    public void onDestroyView() {
		// The views are looked up and released before super.onDestroyView tears the view down; the
		// adapter is released after its pager.
		ViewPager pager = (ViewPager)findContentView(R.id.large_carousel);
		View smallCarousel = findContentView(R.id.small_carousel);
		View smallCarouselContainer = findContentView(R.id.small_carousel_container);
		
		ViewUtil.releaseView(pager);
		ViewUtil.releaseView(smallCarousel);
		ViewUtil.releaseView(smallCarouselContainer);
		
		CarouselPagerAdapter adapter = (CarouselPagerAdapter)pager.getAdapter();
		if (adapter != null)
			adapter.release();
		
        super.onDestroyView();
    }
}
