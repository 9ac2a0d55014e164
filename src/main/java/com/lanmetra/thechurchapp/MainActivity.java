/*
 * Hosts the main screen of an app: it loads an app instance by key, shows a splash or loading
 * layout until the instance is ready, then builds a ViewPager whose pages come from the
 * structure's navigation items. When the bottom bar option is on, those pages are also shown as
 * action bar tabs. MainPagerAdapter keeps the pager, the tabs and page activation in step: a
 * selection deactivates the old fragment, activates the new one, loads its data and sets whether
 * the title is clickable. The load callbacks lead into initializeContent, which also drains the
 * deep-link handlers queued in TheChurchApp.pendingSapHandlers. The structure is kept across
 * configuration changes, so onCreate can rebuild content without loading the app again.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.databinding.DataBindingUtil;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBar.TabListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationState;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;
import com.lanmetra.util.ActivityTheme;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.GeofenceBroadcastRegistrar;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.cast.CastUtil;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.appMenu.AppMenu;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity
		extends BaseActivity
		implements AppLoadListener
{
	/**
	 * Supplies one fragment per navigation item and listens to both the pager and the tabs, so a
	 * swipe or a tab click can drive selection; both paths end in selectTab.
	 */
	public static class MainPagerAdapter
		extends
			FragmentStatePagerAdapter
		implements
			OnPageChangeListener,
			TabListener
	{

		private final MainActivity activity;
		private final ViewPager viewPager;
		/**
		 * The current list; previousItems holds the replaced list only while setNavigationItems
		 * runs, so destroyItem can look up pages built from it.
		 */
		private List<NavigationItem> navigationItems;
		private List<NavigationItem> previousItems;
		/**
		 * True only around notifyDataSetChanged in setNavigationItems; it makes getItemPosition
		 * drop every page and makes destroyItem read previousItems.
		 */
		private boolean updatingItems = false;
		// The page last selected, -1 while none of the current items is: the pager already reports
		// the new index by the time a swipe is heard.
		private int selectedIndex = -1;
		private final ActionBar actionBar;

		public MainPagerAdapter(MainActivity activity, ViewPager viewPager)
		{
			super(activity.getSupportFragmentManager());
			this.actionBar = activity.getSupportActionBar();
			this.activity = activity;
			this.viewPager = viewPager;

			// The constructor wires itself into the pager as adapter and page listener, so no
			// separate setup call is needed.
			this.viewPager.setAdapter(this);
			this.viewPager.addOnPageChangeListener(this);
		}

		private void loadPageData(int pageIndex)
		{
			// pageIndex must be valid for navigationItems; an item without a handler loads
			// nothing.
			NavigationHandler navHandler = this.navigationItems.get(pageIndex).getNavigationHandler();
			if (navHandler != null)
				navHandler.loadData();
		}

		/**
		 * Deactivation is signalled through onPageActiveChanged(false). selectTab re-activates the
		 * page with true.
		 */
		private void deactivatePage(int pageIndex)
		{
			// Goes through getItem, so the fragment is whatever the item's handler returns now;
			// only HandlerFragment pages are told they are inactive.
			Fragment fragment = getItem(pageIndex);
			if (fragment != null && fragment instanceof HandlerFragment)
				((HandlerFragment) fragment).onPageActiveChanged(false);
		}

		/**
		 * The shared selection step for tab clicks and selectPage: it moves the pager, loads the
		 * page's data, activates its fragment and sets title clickability.
		 */
		private void selectTab(int tabIndex)
		{
			// Returns when no items are set yet, so tab events before setNavigationItems do
			// nothing.
			if (this.navigationItems == null)
				return;

			Log.d("MainActivity", "onTabSelected(" + tabIndex + ")");
			// Set before setCurrentItem, which can call onPageSelected; without the bottom bar
			// that calls selectPage, which then sees the same index, skips deactivation, and its
			// nested setCurrentItem to the current page does not report a change again.
			this.selectedIndex = tabIndex;
			this.viewPager.setCurrentItem(tabIndex);
			loadPageData(tabIndex);

			// update title
			if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar)
				this.activity.setActionBarTitle(ApplicationInstance.getCurrentInstance().getTitle());

			// re-activate
			Fragment fragment = getItem(tabIndex);
			if (fragment != null && fragment instanceof HandlerFragment)
				((HandlerFragment) fragment).onPageActiveChanged(true);

			// set if title is clickable
			NavigationItem navItem = this.navigationItems.get(tabIndex);
			// Items without a handler leave the title's clickability as it was for the previous
			// page.
			NavigationHandler navHandler = navItem.getNavigationHandler();
			if (navHandler != null)
				this.activity.setTitleClickable(navHandler.supportsActionItem(R.id.actionbar_title));
		}

		public ViewPager getViewPager()
		{
			return this.viewPager;
		}

		public void selectPage(int pageIndex)
		{
			// Deactivates only when a page was selected and it differs: with page 2 selected,
			// selectPage(0) deactivates 2, then activates 0; selectPage(2) just re-activates 2.
			int currentIndex = this.selectedIndex;
			if (currentIndex >= 0 && currentIndex != pageIndex)
				deactivatePage(currentIndex);

			selectTab(pageIndex);
		}

		public void setNavigationItems(List<NavigationItem> items)
		{
			// Keeps the old list so destroyItem can still resolve positions of pages built from it
			// during the refresh below.
			this.previousItems = this.navigationItems;
			this.navigationItems = items;
			// Cleared so the first selectPage after a swap does not deactivate an index that
			// belonged to the old list.
			this.selectedIndex = -1;

			if (this.navigationItems != null
					&& ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar)
			{
				// remove prev. tabs
				if (this.previousItems != null)
					this.actionBar.removeAllTabs();

				int tabCount = 0;
				for (NavigationItem item : this.navigationItems)
				{
					// Same cap of 5 as getCount, so tabs and pages stay aligned.
					if (tabCount >= 5)
						break;// max 5 tabs
					String title = item.getName();
					// Names longer than 10 characters go through FormatUtil.wrapText:
					// "Announcements" (13) is wrapped, "Sermons" (7) is not.
					if (title != null && title.length() > 10)
						title = FormatUtil.wrapText(title);

					Tab tab = this.actionBar.newTab().setText(title).setTabListener(this);
					this.actionBar.addTab(tab);
					tabCount++;
				}
			}

			// The flag brackets the refresh so every page is rebuilt; previousItems is cleared
			// afterwards so the old list is not kept.
			this.updatingItems = true;
			notifyDataSetChanged();
			this.updatingItems = false;
			this.previousItems = null;
		}

		public NavigationItem getCurrentNavigationItem()
		{
			// Uses the pager's own index, not selectedIndex, which is -1 right after a list swap.
			int currentIndex = getCurrentPageIndex();
			if (currentIndex >= 0)
				return this.navigationItems.get(currentIndex);

			return null;
		}

		public int getCurrentPageIndex()
		{
			return this.viewPager.getCurrentItem();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// During a refresh the positions being destroyed belong to the old list, so that list
			// is used for the lookup.
			List<NavigationItem> items = (this.updatingItems ? this.previousItems : this.navigationItems);
			if (items == null)
				return;

			NavigationItem item = items.get(position);

			/*
			 * replace the handler with a copy of itself (an item without one shows the error page)
			 */
			if (item.getNavigationHandler() != null)
			{
				// Before the fragment is removed, the item's handler is replaced by its copy(), so
				// later getItem calls for this position ask the new handler instance.
				NavigationHandler newNavHandler = item.getNavigationHandler().copy();
				item.setNavigationHandler(newNavHandler);
			}
			super.destroyItem(container, position, object);
		}

		@Override
		public int getCount()
		{
			// At most 5 pages: 7 items give 5 pages and the last two are never shown; 3 items give
			// 3.
			if (this.navigationItems != null)
				return Math.min(this.navigationItems.size(), 5);

			// no content
			return 0;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Also called directly by deactivatePage, selectTab, onKeyDown and
			// onRequestPermissionsResult, not only by the pager; returns null when no items are
			// set.
			if (this.navigationItems == null)
				return null;

			Log.d("MainActivity", "getItem(" + position + ")");

			NavigationItem navItem = this.navigationItems.get(position);
			NavigationHandler navHandler = navItem.getNavigationHandler();
			if (navHandler != null)
				return navHandler.getFragment();

			else
				return new ErrorFragment();
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE for every page during a refresh forces all pages to be destroyed and
			// rebuilt from the new list, even if a fragment object would be the same.
			if (this.updatingItems)
				return POSITION_NONE;

			return super.getItemPosition(object);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{}

		@Override
		public void onPageScrollStateChanged(int state)
		{}

		@Override
		public void onPageSelected(int position)
		{
			if (this.navigationItems == null)
				return;

			Log.d("MainActivity", "onPageSelected(" + position + ")");

			// With tabs, a swipe selects the matching tab, whose onTabUnselected and onTabSelected
			// do deactivation and activation; without tabs, selectPage does that work itself.
			if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar)
			{
				this.actionBar.setSelectedNavigationItem(position);
				loadPageData(position);
			}
			else
			{
				selectPage(position);
			}
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction transaction)
		{
		// do nothing
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction transaction)
		{
			int tabIndex = tab.getPosition();
			selectTab(tabIndex);
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction transaction)
		{
			int tabIndex = tab.getPosition();
			// Deactivates the page of the tab that loses selection before onTabSelected activates
			// the new one.
			deactivatePage(tabIndex);
		}
	}

	/**
	 * Created once in initializeContent and reused when another app instance is shown.
	 */
	private MainPagerAdapter pagerAdapter = null;
	/**
	 * Returned by onRetainCustomNonConfigurationInstance and read back in onCreate.
	 */
	private ApplicationStructure appStructure = null;
	/**
	 * Built in setupActionBarTitle and attached or removed by setTitleClickable.
	 */
	private OnClickListener titleClickListener = null;

	/**
	 * Set true at the end of initializeContent; showLoadingView does nothing once it is set.
	 */
	public boolean contentLoaded = false;

	/**
	 * Saves the app stack before switching, starts SubAppMainActivity for sub apps and this
	 * activity otherwise, and passes the key as the "appKey" extra that onCreate reads.
	 */
	public static void launchApp(String appKey, Context context, int flags)
	{
		ApplicationInstance.saveStack();

		Class<?> launchClass = (ApplicationInstance.getInstance(appKey).getIsSubApp() ? SubAppMainActivity.class
				: MainActivity.class);

		Intent intent = new Intent(context, launchClass);
		intent.addFlags(flags);
		intent.putExtra("appKey", appKey);
		context.startActivity(intent);

		// no animation
		if (context instanceof Activity)
			((Activity) context).overridePendingTransition(0, 0);
	}

	private void setupActionBarTitle()
	{
		// The bar's own title is cleared and the custom title view shows the app title; it starts
		// unclickable until selectTab enables it.
		FadingTextView titleTextView = (FadingTextView) findViewById(R.id.actionbar_title);
		getSupportActionBar().setTitle(null);

		if (titleTextView != null)
		{
			titleTextView.setText(ApplicationInstance.getCurrentInstance().getTitle());
			titleTextView.setClickable(false);
		}

		this.titleClickListener = new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				NavigationHandler handler = null;

				// A title click goes to the handler of the pager's current item, as the action
				// item with the title's id.
				NavigationItem navItem = (MainActivity.this.pagerAdapter != null ? MainActivity.this.pagerAdapter
						.getCurrentNavigationItem()
						: null);

				if (navItem != null)
					handler = navItem.getNavigationHandler();

				if (handler != null)
					handler.onActionItemClicked(R.id.actionbar_title);
			}
		};
	}

	/*
	 * setup pager and tabs
	 */
	private void initializeContent()
	{
		// Runs when an instance is ready: it sets up pager items, menu, theme and bar, then
		// handles queued deep links and shows the pager.
		Log.i("MainActivity", "initializeContent()");

		this.appStructure = ApplicationInstance.getCurrentInstance().getStructure();
		// The saved stack is dropped before the isActive check, so it is dropped even when setup
		// stops there.
		ApplicationInstance.removeSavedAppStack();

		// ensure active
		if (!isActive())
			return;

		// set the orientation
		if (!DeviceUtil.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		// check pending sap handlers
		for (BaseHandler handler : TheChurchApp.pendingSapHandlers)
		{
			// A queued AppHandler switches to another app: it is removed, its key is loaded, and
			// setup stops here until that load calls back; returning right after the removal also
			// leaves the loop before it walks the changed list.
			if ((handler instanceof AppHandler))
			{
				TheChurchApp.pendingSapHandlers.remove(handler);

				AppHandler appHandler = (AppHandler) handler;
				if (StringUtil.isNotEmpty(appHandler.appKey))
					loadAppByKey(appHandler.appKey);

				return;
			}
		}

		// setup pager adapter
		if (this.pagerAdapter == null)
		{
			// With an offscreen limit of 4 and at most 5 pages, every page stays created: from
			// page 0, pages 1 to 4 are all within range.
			ViewPager viewPager = new ViewPager(this);
			this.pagerAdapter = new MainPagerAdapter(this, viewPager);
			viewPager.setId(R.id.viewPager);
			viewPager.setOffscreenPageLimit(4);
		}
		// Runs on every call, so a new structure replaces the pages and tabs of the previous one.
		this.pagerAdapter.setNavigationItems(this.appStructure.navigationItems);

		if (supportsAppMenu() && (this.appMenu == null))
			this.appMenu = AppMenu.create(this);

		ActionBar actionBar = getSupportActionBar();

		// set the theme
		if (ApplicationInstance.getCurrentInstance().displayOptions.showTopBar)
			ActivityTheme.applyDefaultTheme(this);

		if (actionBar != null)
		{
			// register side menu trigger (if app menu)
			if (this.appMenu != null && this.appMenu.getDrawerToggle() != null)
				ApplicationInstance.getCurrentInstance().getTriggerManager()
						.register(TriggerKey.SIDEMENU, R.id.app_menu_button);
			else
				actionBar.setDisplayHomeAsUpEnabled(false);

			if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar)
			{
				// tabs
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			}
			else
			{
				// A fresh pager reports page 0, so without tabs the first page is selected and
				// activated; a later page that is already current is left alone.
				if (this.pagerAdapter.getCurrentPageIndex() <= 0) // no page
				// already
				// selected
				this.pagerAdapter.selectPage(0);
			}

			// show action bar
			if (ApplicationInstance.getCurrentInstance().displayOptions.showTopBar)
			{
				// When the bar already shows, show() is repeated 100 ms later, posted on the
				// pager.
				if (!actionBar.isShowing())
				{
					actionBar.show();
				}
				else
				{
					this.pagerAdapter.getViewPager().postDelayed(new Runnable() {
						@Override
						public void run()
						{
							actionBar.show();
						}
					}, 100);
				}
			}
		}

		// process pending handlers
		processPendingHandlers();

		// content view
		setContentView(this.pagerAdapter.getViewPager());

		// Reached only when setup ran to the end; the flag below then stops the loading view from
		// replacing the pager.
		CastUtil.initialize();

		this.contentLoaded = true;
	}

	private void logDebugMode()
	{
		AppUtil.noOpMessage("Debug mode is ON");
	}

	/*
	 * execute: handler sent by sap deep linking
	 */
	public void showHandler(BaseHandler handler)
	{
		// Only navigation handlers are handled; a handler equal to one in the structure selects
		// that page, any other is opened with navigateOrShowError.
		if (handler == null || !(handler instanceof NavigationHandler))
			return;

		NavigationHandler navHandler = (NavigationHandler) handler;

		// find the appropriate nav handler
		int selectedIndex = -1;
		if (this.appStructure != null && this.appStructure.navigationItems != null)
		{
			List<NavigationItem> navItems = this.appStructure.navigationItems;
			for (int i = 0; i < navItems.size(); i++)
			{
				NavigationHandler h = navItems.get(i).getNavigationHandler();
				if (navHandler.equals(h))
				{
					selectedIndex = i;
					break;
				}
			}
		}

		if (selectedIndex >= 0)
		{
			// select
			ActionBar bar = getSupportActionBar();
			if (bar != null
					&& ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar)
			{
				// Selecting the tab calls onTabSelected, which runs selectTab for that page.
				bar.setSelectedNavigationItem(selectedIndex);
			}
			else
			// use pager
			if (this.pagerAdapter != null)
			{
				this.pagerAdapter.selectPage(selectedIndex);
			}
		}

		// use same handler (open with controller)
		else
		{
			// The current time is stored as the "sapTimestamp" extra on the handler before it is
			// opened.
			navHandler.setExtra("sapTimestamp", String.valueOf(System.currentTimeMillis()));
			NavigationHandler.navigateOrShowError(navHandler,
					this,
					R.string.error_content_is_unavailable,
					0);
		}
	}

	@Override
	public void onAppInstanceReady(ApplicationInstance appInstance)
	{
		// Callbacks for an instance that is no longer current are ignored.
		if (appInstance != ApplicationInstance.getCurrentInstance())
			return;

		initializeContent();
		// Runs after the content is set up, for the newly current instance.
		com.lanmetra.util.ServiceLocator.INSTANCE.getHolder().refreshAll(); // sign-ins and favorites of the new session
	}

	@Override
	public void onAppLoadFailed(ApplicationInstance appInstance, AppLoadContext ctx, Exception ex)
	{
		// Logged before the checks, so every failure is logged even when no error is shown.
		Log.e("MainActivity", "App Key Resolver Error: " + (ex != null ? ex.toString() : "unknown"));

		if (!isActive())
			return;

		if (appInstance != ApplicationInstance.getCurrentInstance())
			return;

		boolean showError = true;
		// No error for a Setup failure when the instance has no constants, or a Structure failure
		// when a structure with content already exists; every other context shows one.
		switch (ctx)
		{
		case Setup:
			if (StringUtil.isEmpty(appInstance.getConstants()))
				showError = false;
			break;
		case Structure:
			if (appInstance.getStructure() != null && appInstance.getStructure().hasContent())
				showError = false;
			break;
		default:
			break;
		}

		// fallback
		if (showError)
		{
			// simple pager adapter
			initializeContent();

			// simulate 4 tabs
			ArrayList<NavigationItem> tabs = new ArrayList<NavigationItem>();
			// Four placeholder items, each with a "list" handler created with a null value,
			// replace the items initializeContent just set.
			for (int i = 0; i < 4; i++)
			{
				NavigationItem item = new NavigationItem();

				item.setNavigationHandler(NavigationHandler.CreateHandler("list", (String) null));
				tabs.add(item);
			}

			// initializeContent can return before creating the adapter (inactive, or a queued
			// AppHandler), so the placeholders are then skipped.
			if (this.pagerAdapter != null)
				this.pagerAdapter.setNavigationItems(tabs);
		}
	}


	public void setTitleClickable(boolean clickable)
	{
		// The listener is attached only when clickable and removed otherwise, so a page without
		// title support gets no title clicks.
		FadingTextView titleView = (FadingTextView) findViewById(R.id.actionbar_title);
		if (titleView != null)
		{
			titleView.setClickable(clickable);
			titleView.setOnClickListener(clickable ? this.titleClickListener : null);
		}
	}

	@Override
	public void onAppUpdated(ApplicationInstance appInstance)
	{
		// Only the app menu reacts to an update; the pager keeps its pages.
		if (this.appMenu != null)
			this.appMenu.reload();
	}

	public void loadAppByKey(String appKey)
	{
		// This activity is the listener, so results come back through onAppInstanceReady or
		// onAppLoadFailed.
		ApiConfig.getInstance().loadApp(appKey, this);
	}

	public void onAppInstanceChanged(ApplicationInstance appInstance)
	{
		if (appInstance == null)
			return;

		// reset the title
		setupActionBarTitle();

		// With a structure that has content, every handler's fragment is reset before the pager is
		// filled again; otherwise the app is loaded by key and content follows on the callback.
		if (appInstance.getStructure() != null && appInstance.getStructure().hasContent())
		{
			// reset fragments
			this.appStructure = appInstance.getStructure();
			for (NavigationItem navItem : this.appStructure.navigationItems)
			{
				NavigationHandler navHandler = navItem.getNavigationHandler();
				if (navHandler != null)
					navHandler.resetFragment();
			}

			// set pager data
			initializeContent();
		}

		// no structure yet
		else
		{
			loadAppByKey(appInstance.appKey);
		}
	}

	/*
	 * execute: handlers sent by sap deep linking
	 */
	public void processPendingHandlers()
	{
		// Takes the first handler each time and removes it before showing it, so handlers run in
		// queue order and the loop ends when the list is empty.
		while (TheChurchApp.pendingSapHandlers.size() > 0)
		{
			BaseHandler handler = TheChurchApp.pendingSapHandlers.get(0); // 1st
			TheChurchApp.pendingSapHandlers.remove(handler);

			showHandler(handler);
		}
	}

	protected boolean supportsAppMenu()
	{
		// Hook for subclasses; here an app menu is always created in initializeContent.
		return true;
	}


	/*
	 * ---------- App Power Splash Screen
	 */
	public void showLoadingView()
	{
		if (this.contentLoaded)
			return;

		// check
		View loadingView = findViewById(R.id.loading_image_view);
		int requestedLayoutId = R.layout.app_loading_view;
		// Which layout is shown is judged by whether the loading image view exists: present means
		// the loading view, absent means the splash.
		int currentLayoutId = (loadingView != null ? R.layout.app_loading_view : R.layout.splash);

		// only subapps get the loading view
		if (!ApplicationInstance.getCurrentInstance().getIsSubApp())
			requestedLayoutId = R.layout.splash;

		// update
		if (currentLayoutId != requestedLayoutId)
		{
			// Inflated only when the wanted layout differs, so repeated calls do not rebuild the
			// same view.
			DataBindingUtil.setContentView(this, requestedLayoutId);
		}

		// The splash needs no image, text or button setup.
		if (requestedLayoutId == R.layout.splash)
			return;

		// set image
		NavigationItem loadingItem = (ApplicationInstance.getCurrentInstance().states != null
				? ApplicationInstance.getCurrentInstance().states
				.getNavigationItemForState(NavigationState.LOADING)
				: null);

		ImageView loadingImageView = (ImageView) findViewById(R.id.loading_image_view);
		if (loadingImageView != null)
		{
			int imageSize = getResources().getDimensionPixelSize(R.dimen.app_loading_view_image_size);
			// Asks for a square image of the dimension's pixel size in the "icon_circle" style;
			// without a loading item or images nothing is loaded.
			URL imageUrl = (loadingItem != null && loadingItem.images != null
					? loadingItem.images.getOptimalUrl(imageSize, imageSize, "icon_circle")
					: null);

			if (imageUrl != null)
				GlideImages.load(imageUrl.toString(), GlideHelper.with(this)).listener(new RequestListener<Drawable>() {
					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						// The image container is made visible only once an image has arrived;
						// returning false in both callbacks leaves the normal Glide handling in
						// place.
						ViewUtil.setVisible(MainActivity.this.findViewById(R.id.loading_image_view_container), true);
						return false;
					}

					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						return false;
					}
				}).into(loadingImageView);
		}

		// set text
		TextView loadingTextView = (TextView) findViewById(R.id.loading_text_view);
		if (loadingTextView != null)
		{
			// The title is shown only when the loading item also has images; otherwise the text
			// view is hidden.
			String title = (loadingItem != null && loadingItem.images != null ? loadingItem.title
					: null);

			ViewUtil.setTextOrHide(loadingTextView, title, true);
		}

		// cancel button
		Button cancelButton = (Button) findViewById(R.id.loading_cancel_button);
		if (cancelButton != null)
		{
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v)
				{
					// Cancel restores the app stack that launchApp saved before switching.
					ApplicationInstance.restoreSavedAppStack();
				}
			});
		}
	}


	/*
	 * On Activity Create event
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i("MainActivity", "starting onCreate()");
		super.onCreate(savedInstanceState);

		// resume our session as needed
		TheChurchApp.resumeSession(this);

		// check
		this.contentLoaded = false;
		// Reset here because a recreated activity must show loading views again until
		// initializeContent runs.
		TheChurchApp.refreshSessionId();

		// set the transition
		overridePendingTransition(0, 0);

		// window pixel format
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// check saved instance/ Set splash layout
		if ((savedInstanceState == null))
		{
			// Only a fresh start gets the splash; after recreation the retained structure or a
			// later load supplies the content.
			DataBindingUtil.setContentView(this,
					R.layout.splash);
		}

		// setup action bar
		setupActionBarTitle();

		// update downloads to new format
		PlaylistLibrary.checkAndMigrateMediaDownloads(this);

		AppUtil.updateSecurityProvider(this);

		// check app instance
		this.appStructure = (ApplicationStructure) getLastCustomNonConfigurationInstance();
		// A retained structure with content skips the load entirely; an empty or missing one falls
		// through to a new load.
		if (this.appStructure != null && this.appStructure.hasContent())
		{
			initializeContent(); // app structure ready
			return;
		}

		// else build views

		// set orientation
		if (!DeviceUtil.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		ActionBar actionBar = getSupportActionBar();
		// The bar stays hidden until initializeContent shows it.
		if (actionBar != null)
			actionBar.hide();

		// what app is this ?
		String appKey = getIntent().getStringExtra("appKey");
		// A missing key becomes ApiConfig.APP_KEY unless the build is single-app, in which case
		// null is passed to the loader.
		if (appKey == null && !ApiConfig.isSingleApp())
		{
			// use default key
			appKey = ApiConfig.APP_KEY;
		}

		// load app instance
		loadAppByKey(appKey);

		AnalyticsTracker.INSTANCE.logUserProperties();

		GeofenceBroadcastRegistrar.instance.registerReceiver();

		Log.i("MainActivity", "finishing onCreate()");
	}

	@Override
	public void onDestroy()
	{
		// The attached object is cleared only when finishing, not when the activity is recreated
		// for a configuration change.
		super.onDestroy();

		// reset MainActivity
		if (isFinishing())
			TheChurchApp.clearAttachedObject();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// catch back when current handler uses it itself
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back goes first to the current page's fragment, and only when an action bar exists;
			// a consumed press skips default back handling.
			ActionBar bar = getSupportActionBar();
			if (bar != null)
			{
				if (this.pagerAdapter != null)
				{
					int selectedIndex = this.pagerAdapter.getCurrentPageIndex();
					Fragment fragment = this.pagerAdapter.getItem(selectedIndex);
					if (fragment != null && fragment instanceof HandlerFragment)
					{
						boolean supported = ((HandlerFragment) fragment).consumeBackPress();
						if (supported)
							return true;
					}
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The drawer toggle gets the first chance at the item; search and now-playing are handled
		// here, anything else goes to the superclass.
		if (MainActivity.this.appMenu != null
				&& MainActivity.this.appMenu.getDrawerToggle() != null
				&& MainActivity.this.appMenu.getDrawerToggle().onOptionsItemSelected(item))
			return true;

		switch (item.getItemId())
		{
			case R.id.menuitem_search:
				AppUtil.openSearchPage();
				return true;

			case R.id.nowPlayingButton:
				MediaPlaybackController.getInstance().navigateToPlaylist(this);
				return true;
			default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		// The menu selection is synced only when the activity is finishing; onResume syncs it in
		// every other case.
		super.onPause();

		// sync slide menu
		if (isFinishing() && this.appMenu != null)
		{
			this.appMenu.syncSelection(this.appStructure);
		}

		TheChurchApp.onAppBackground();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		AppUtil.setupActionBarItems(menu, this);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults)
	{
		// The result goes only to the current page's fragment, and only if it is a
		// HandlerFragment; it is not passed to the superclass.
		if (this.pagerAdapter != null)
		{
			int selectedIndex = this.pagerAdapter.getCurrentPageIndex();
			Fragment fragment = this.pagerAdapter.getItem(selectedIndex);
			if (fragment != null && fragment instanceof HandlerFragment)
				((HandlerFragment) fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		TheChurchApp.onActivityResume(this);

		// clear menu hierarchy/history
		AppMenu.clearNavigationHistory();

		// sync (update active state)
		if (this.appMenu != null)
			this.appMenu.syncSelection(this.appStructure);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The structure survives recreation and is read back in onCreate.
		return (this.appStructure);
	}

	@Override
	public void onStart()
	{
		// The session is resumed before super.onStart, as onCreate also does.
		TheChurchApp.resumeSession(this);
		super.onStart();

		// check fresh launch
		if (TheChurchApp.isFreshLaunch())
		{
			// Fresh-launch work runs once: the launch is counted and the flag cleared, so later
			// starts skip it.
			logDebugMode();
			TheChurchApp.incrementLaunchCount();
			TheChurchApp.markNotFresh();
		}
	}
}
