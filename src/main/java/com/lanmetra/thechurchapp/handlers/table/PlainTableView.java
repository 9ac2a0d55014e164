/*
 * Shows a table's rows as a list, optionally topped by a header chosen from the handler's header
 * style: a banner image or a swipeable carousel of featured header items. onDataRefreshed applies
 * the background and message, rebuilds the header, refreshes the row adapter, restores scrolling
 * and then shows the content. The featured carousel pads its pager so that neighbouring pages peek
 * in, uses a page transformer for parallax and fading, and wraps four or more items in an infinite
 * adapter. The current featured page survives recreation through featuredIndex and the saved
 * state. List positions are mapped back to rows by subtracting the header count.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageSizer;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.widgets.DotIndicator;
import com.lanmetra.widgets.dotViewPager.InfinitePagerAdapter;
import com.lanmetra.widgets.dotViewPager.ViewListPagerAdapter;

import java.net.URL;
import java.util.ArrayList;

public class PlainTableView extends ListHandlerFragment {
	protected ViewGroup container;
	/**
	 * Time of the last accepted click, read and updated only by acceptClick.
	 */
	protected long lastClickTime = 0;
	private ViewPager featuredPager;
	private ArrayList<View> featuredViews;
	private View headerView = null;
    private ListAdapter2 tableAdapter = null;
	/**
	 * Both ratios are height divided by width, e.g. a 1000 px wide banner is 353 px tall and a
	 * featured item is 562 px tall.
	 */
	protected static double BANNER_ASPECT_RATIO = 0.353125;
	protected static double FEATURED_ASPECT_RATIO = 0.5625;
	/**
	 * Restored in onCreateView, written in onSaveInstanceState and applied when the featured
	 * header is built, unless it is 0, which is already the pager's default page.
	 */
	private int featuredIndex;

	public PlainTableView() {
		super();
	}

	@SuppressLint("ValidFragment")
	public PlainTableView(NavigationHandler handler) {
		super(handler);
	}

	private void setupFeaturedPageTransformer() {
		featuredPager.setPageTransformer(false, new ViewPager.PageTransformer() {
			// Evaluated once, when the transformer is created.
			final boolean landscape = DeviceUtil.isTablet() && DeviceUtil.getDisplayMetrics().widthPixels > DeviceUtil.getDisplayMetrics().heightPixels;

			// Maps a position in (-1, 1] to 1-|position| raised to alphaPower, e.g. 0.1 away gives
			// 0.9^10 ≈ 0.35 for the title but 0.9^14 ≈ 0.23 for the subtitle, so the subtitle
			// appears later.
			public float computeAlpha(float position, int alphaPower) {
				float verticalPosition = position <= 0 ? position + 1 : 1 - position;
				return (float) Math.pow(verticalPosition, alphaPower);
			}

			@Override
			public void transformPage(View page, float position) {
				int pageWidth = page.getWidth();
				int offset = getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin);
				// The pager's left padding shifts every page's reported position by
				// margin/pageWidth (e.g. 40/1000 = 0.04); subtracting it puts the centered page at
				// 0.
				float adjustedPosition = position - (float) offset / pageWidth;

				View title = page.findViewById(android.support.v4.R.id.title);
				View subtitle = page.findViewById(R.id.subtitle);
				ImageView featuredImage = (ImageView) page.findViewById(R.id.featured_image);

				// Pages one full width or more away are hidden; the negated test also hides NaN or
				// infinite positions, which a zero pageWidth produces before layout.
				if (adjustedPosition <= -1 || !(adjustedPosition <= 1)) {
					title.setAlpha(0);
					subtitle.setAlpha(0);

				} else {
					// Parallax adjustment
					title.setTranslationX((pageWidth + title.getWidth())
							* adjustedPosition / 2);
					// The subtitle moves at a third of the rate at which the title moves, and the
					// image moves the opposite way, which gives the parallax; on landscape tablets
					// the image stays still.
					subtitle.setTranslationX(adjustedPosition / 3
							* (pageWidth + title.getWidth()));

					if (!landscape) {
						featuredImage.setTranslationX(-1
								* (pageWidth + title.getWidth())
								* adjustedPosition / 2);
					} else {
						featuredImage.setTranslationX(0);
					}

					// Progressively fade-in title and subtitle when showing new
					// featured item
					title.setAlpha(computeAlpha(adjustedPosition, 10)); // rate 10
					subtitle.setAlpha(computeAlpha(adjustedPosition, 14)); // rate
																			// 14
				}
			}
		});
	}

	/**
	 * Builds one view per header item, skipping positions for which getHeaderItem returns null;
	 * the list is reused and cleared so that rebuilding never accumulates views.
	 */
	private void buildFeaturedViews() {
		if (featuredViews == null)
			featuredViews = new ArrayList<View>();
		else
			featuredViews.clear();

		TableHandler handler = (TableHandler) navigationHandler;
		View featuredItem = null;
		HeaderItem item;

		for (int i = 0; i < handler.header.items.size(); i++) {
			item = handler.getHeaderItem(i);
			if (item == null)
				continue;

			featuredItem = getActivity().getLayoutInflater().inflate(
					R.layout.featured_item, null);
			featuredItem.setBackgroundColor(ColorUtil.parseColorOrDefault(getBlockColor()));
			int contentWidth = getContentWidth();
			ImageSizer.applySizeScaled(GlideHelper.with(this), featuredItem, contentWidth, (int) (getContentWidth() * FEATURED_ASPECT_RATIO), ColorUtil.parseColorOrDefault(getBlockAccentColor()), 0.55f);

			// Event handling
			final Context context = getActivity();
			final HeaderItem _item = item;
			// Navigates only when the item has a handler, using the activity captured while
			// building.
			featuredItem.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NavigationHandler navHandler = _item.getNavigationHandler();
					if (navHandler != null)
						navHandler.navigate(context);
				}
			});

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				TextView subtitleView = (TextView) featuredItem.findViewById(R.id.subtitle);
				subtitleView.setLetterSpacing(0.05f);
			}


			ViewUtil.setChildText(featuredItem, android.support.v4.R.id.title, item.getName(), true);
			ViewUtil.setChildText(featuredItem, R.id.subtitle, item.subtitle, true);

			// With neither a title nor a subtitle, the title gradients give way to the plain
			// bottom gradient.
			if (!StringUtil.isNotEmpty(item.getName()) && !StringUtil.isNotEmpty(item.subtitle)) {
				View title_gradient = featuredItem.findViewById(R.id.gradient_top);
				title_gradient.setVisibility(View.GONE);
				View title_gradient_bottom = featuredItem.findViewById(R.id.gradient_bottom_title);
				title_gradient_bottom.setVisibility(View.GONE);
				View no_title_gradient = featuredItem.findViewById(R.id.gradient_bottom_no_title);
				no_title_gradient.setVisibility(View.VISIBLE);
			}


			// Image loading
			URL bannerUrl = item.getImageUrl(getContentWidth());
			// Without a URL the image view keeps only the sizing applied above.
			if (bannerUrl != null) {
				ImageView bannerImageView = (ImageView) featuredItem
						.findViewById(R.id.featured_image);

				GlideImages.load(bannerUrl.toString(), GlideHelper.with(this)).into(bannerImageView);
			}

			featuredViews.add(featuredItem);
		}
	}
	
	private void applyHeaderBackground(View header) {
		if (header != null) {
			View view = header.findViewById(R.id.table_header_background);
			if (view != null)
				view.setBackgroundColor(ColorUtil.parseColorOrDefault(getBlockColor()));
		}
	}

	protected View createFeaturedHeader() {
		View featuredView = ViewUtil.inflateLayout(R.layout.featured_view,
				container, getActivity());

		featuredPager = (ViewPager) featuredView
				.findViewById(R.id.featured_pager);
		// Keeps the list from intercepting horizontal swipes; returning false lets the pager still
		// handle the touch.
		featuredPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		featuredPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
				featuredPager.getParent().requestDisallowInterceptTouchEvent(true);
			}
		});

		// Featured view size adjustment
		ViewGroup.LayoutParams lpFeatured = featuredPager.getLayoutParams();
		// The pager spans the full screen while its height follows the content width; the padding
		// of pageMargin on each side, together with setClipToPadding(false), lets the neighbouring
		// pages show at the edges.
		lpFeatured.width = getScreenWidth();
		lpFeatured.height = (int) (getContentWidth() * PlainTableView.FEATURED_ASPECT_RATIO);

		int pageMargin = getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin);

		featuredPager.setClipToPadding(false);
		featuredPager.setPadding(pageMargin, 0, pageMargin, 0);
		featuredPager.setPageMargin(0);

		ViewListPagerAdapter featuredAdapter = new ViewListPagerAdapter();

		buildFeaturedViews();
		for (int i = 0; i < featuredViews.size(); i++) {
			featuredAdapter.addView(featuredViews.get(i), i);
		}

		// Animation for position
		setupFeaturedPageTransformer();

		// Fewer than four items use the plain adapter, and four or more are wrapped for endless
		// swiping.
		if (featuredAdapter.getCount() < 4) {
			featuredPager.setAdapter(featuredAdapter);

		} else {
			InfinitePagerAdapter infiniteFeaturedAdapter = new InfinitePagerAdapter(featuredAdapter);
			featuredPager.setAdapter(infiniteFeaturedAdapter);
		}

		// Dot visualization of current page position
		DotIndicator indicator = (DotIndicator) featuredView.findViewById(R.id.indicator);
		// The dots follow the adapter actually set and are hidden when it reports a single page or
		// none.
		if (featuredPager.getAdapter().getCount() > 1)
			indicator.setViewPager(featuredPager);
		else
			indicator.setVisibility(View.INVISIBLE);

		if (featuredIndex!=0)
			featuredPager.setCurrentItem(featuredIndex);

		return featuredView;
	}

	/**
	 * No header by default, for header styles other than banner and featured.
	 */
	protected View createDefaultHeader() {
		return null;
	}
	
	protected void updateHeader() {
		if (getListView() == null)
			return;
		
		// The previous header is removed first so that repeated refreshes do not stack headers;
		// headerView is overwritten even with null.
		if (getListView().getHeaderViewsCount() > 0 && headerView != null)
			getListView().removeHeaderView(headerView);

		if (navigationHandler == null)
			return;

		View header = null;
		switch (navigationHandler.getHeaderStyle()) {
		case BANNER:
			header = createBannerHeader();
			break;
		case FEATURED:
			header = createFeaturedHeader();
			break;
		default:
			header = createDefaultHeader();
			break;
		}

		// The header is added as non-selectable, so taps on it never reach onItemClick.
		if (header != null)
			getListView().addHeaderView(header, null, false);

		headerView = header;
	}
	
	protected int getScreenWidth() {		
		return DeviceUtil.getDisplayMetrics().widthPixels;
	}

	/**
	 * Screen width minus the featured margin on each side, e.g. 1080 - 2*40 = 1000.
	 */
	protected int getContentWidth() {
		int pageMargin = getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin);
		return getScreenWidth() - (2 * pageMargin);
	}

	@Override
	public int getLayoutId() {
		return R.layout.table_plain;
	}

	@Override
	public int getBackgroundColorResId() {
		return R.color.plain_background;
	}

	/**
	 * Accepts only tagged views, and at most one click per 1500 ms across all views; e.g. clicks
	 * at 0 and 1000 ms reject the second, and since only accepted clicks update the time, a third
	 * at 1600 ms is accepted.
	 */
	public boolean acceptClick(View v) {
		if (v.getTag() != null &&
				System.currentTimeMillis() > lastClickTime+ 500*3) {
			lastClickTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	@Override
	public int getRowLayoutId() {
		return R.layout.table_row_plain;
	}

	@Override
	public void onDataRefreshed() {
		if (navigationHandler != null) { 
			TableHandler handler = (TableHandler)navigationHandler;

			applyBackground();
			showMessage(handler.getHeaderTitle());
			updateHeader();
			updateTableAdapter();
			// This runs after the adapter is set so that there are rows to scroll to.
			restoreScrollPosition();
			showContent();
		}
	}

	public String getBlockColor() {
		return ApplicationInstance.getThemePalette().block;
	}

	@Override
	protected int adjustPosition(int position) {
		// For example, with one header, list position 3 is row 2.
		return position - getListView().getHeaderViewsCount();
	}

	public String getBlockAccentColor() {
		return ApplicationInstance.getThemePalette().blockAccent;
	}

	protected void updateTableAdapter() {
		TableHandler tableHandler = (TableHandler)navigationHandler;

		if (tableHandler.tableRows == null)
			return;

		// A configuration change discards the adapter so that rows are inflated anew instead of
		// only being given the new items.
		if (DeviceUtil.hasConfigurationChanged(getActivity()))
			tableAdapter = null; // force the adapter to be rebuilt
		
		if (tableAdapter != null)
			tableAdapter.setItems(tableHandler.tableRows);
		else 
			tableAdapter = new ListAdapter2(getActivity(), GlideHelper
					.with(this), getRowLayoutId(), tableHandler.tableRows);

		setListAdapter(tableAdapter);
	}

	protected View createBannerHeader() {
		TableHandler handler = (TableHandler) navigationHandler;
		URL bannerUrl = handler.getBannerUrl();
		View header;

		// With no banner URL there is no header at all.
		if (bannerUrl == null) {
			header = null;

		} else {
			header = ViewUtil.inflateLayout(R.layout.table_header, container, getActivity());

			int width = getContentWidth();
			int height = (int) (width * BANNER_ASPECT_RATIO);
			applyHeaderBackground(header);
			ImageSizer.applySize(GlideHelper.with(this), header, width, height, ColorUtil.parseColorOrDefault(getBlockAccentColor()));

			ImageView bannerImageView = (ImageView) header.findViewById(R.id.table_banner);

			// classic fixed size
			ViewGroup.LayoutParams lp = bannerImageView.getLayoutParams();
			lp.width = width;
			lp.height = height;
			bannerImageView.setLayoutParams(lp);

			GlideImages.load(bannerUrl.toString(), GlideHelper.with(this)).into(bannerImageView);
		}

		return header;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState!=null)
			featuredIndex = savedInstanceState.getInt("featuredIndex");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The position includes the headers, so it is adjusted before indexing tableRows.
		int index = adjustPosition(position);
		TableHandler tableHandler = (TableHandler)navigationHandler;
		NavigationHandler.navigate(tableHandler.tableRows.get(index), getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Without a featured header, nothing is stored.
	    // The field keeps it too: after a rotation FragmentHostActivity shows this same fragment.
	    if (featuredPager!=null)
	        savedInstanceState.putInt("featuredIndex", featuredIndex = featuredPager.getCurrentItem());
		super.onSaveInstanceState(savedInstanceState);
	}
}
