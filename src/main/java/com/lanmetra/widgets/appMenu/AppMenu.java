/*
 * Builds a slide-in navigation drawer around an activity. It moves the activity's existing content
 * into a DrawerLayout, fills a ListView from AppMenuHandler rows under a header, and adds an
 * optional favorites list, an explore bar, a favorites bar and a badge, all colored from the
 * side-menu theme palette. A tapped row is highlighted and stored as pendingRow, and the drawer
 * closes. The toggle's onDrawerClosed then navigates, or navigation runs at once when there is no
 * toggle. The static navigationHistory is shared by every instance, and its last entry decides
 * which default-section row is highlighted. A local "favoritesEvent" broadcast re-runs the bar
 * setup, so destroy() must be called to unregister the receiver and the favorites adapter.
 */
package com.lanmetra.widgets.appMenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.DebugActivity;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.favorites.FavoriteType;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesHandler;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesListAdapter;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.thechurchapp.handlers.table.ListAdapter2;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.touch.TapListener;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.util.glide.GlideImages;
import com.lanmetra.widgets.IconHeaderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppMenu implements AdapterView.OnItemClickListener {

    /**
     * Static, so it outlives any single menu and any activity. It holds default-section row
     * positions in visit order, and the last entry is the current selection used by
     * getSelectedIndex.
     */
    private static ArrayList<Integer> navigationHistory = new ArrayList();
    BaseActivity activity = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private View headerView = null;
    private ListView drawerList = null;
    private ListView favoritesList = null;
    DrawerLayout drawerLayout = null;
    private AppMenuHandler menuHandler = null;
    private FavoritesHandler favoritesHandler = null;
    private MenuAdapter menuAdapter = null;
    private FavoritesListAdapter favoritesAdapter = null;
    private float widthRatio = 0.84F;
    /**
     * Field initializers run before the constructor body, so this value is already set when the
     * constructor computes drawerWidth from it.
     */
    private int maxContentWidth = (int)TheChurchApp.getAppContext().getResources().getDimension(R.dimen.app_menu_max_content_width);
    private int drawerWidth;
    private int accentColor;
    private int backgroundColor;
    /**
     * Row position waiting to be navigated to once the drawer finishes closing. -1 means nothing
     * is pending.
     */
    private int pendingRow;
    /**
     * Records which list the pending row came from, because navigateToRow indexes a different row
     * list for each section.
     */
    private AppMenu.MenuSection currentSection;
    private BroadcastReceiver favoritesReceiver;

    public AppMenu(Context context, AppMenuHandler menuHandler) {
        // Takes the smaller of 84% of the screen width and the dimension cap. For example, a 1080
        // px screen gives (int)907.2 = 907, and a cap of 800 would then win. The result sizes both
        // the menu container and the badge logo.
        this.drawerWidth = Math.min((int)((float)DeviceUtil.getScreenWidth() * this.widthRatio), this.maxContentWidth);
        this.accentColor = -1;
        this.backgroundColor = -1;
        this.pendingRow = -1;
        this.currentSection = AppMenu.MenuSection.DEFAULT;
        this.favoritesReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                AppMenu.this.onFavoritesEvent(intent);
            }
        };
        // The cast throws if the context is not a BaseActivity. create() checks for this before
        // calling the constructor.
        this.activity = (BaseActivity)context;
        this.menuHandler = menuHandler;
        // The order matters. attachDrawer must run first because every later step looks up views
        // that exist only once the drawer is in the hierarchy. applyColors sets accentColor before
        // refreshBars uses it to tint the badge.
        this.initialize();
        this.attachDrawer();
        this.applyColors();
        this.setupDrawerToggle();
        this.layoutMenu();
        this.setupList();
        this.setupFavorites();
        this.refreshBars();
        this.registerFavoritesReceiver();
    }

    /**
     * Rebuilds the drawer list header. An ICON-style header from menuHandler gets its own layout
     * and tap handlers, and any other case gets the plain app_menu_header layout.
     */
    private void updateHeader() {
        // remove current header
        if (headerView != null) {
            // reload() calls setupList again, so without this removal each reload would stack one
            // more header above the rows.
            drawerList.removeHeaderView(headerView);
        }

        // ICON HEADER
        if (menuHandler != null && menuHandler.header != null && menuHandler.header.getStyle() == Header.HeaderStyle.ICON) {
            headerView = new IconHeaderView.IconHeaderViewBuilder(activity)
                    .setHeader(menuHandler.header)
                    .setLayout(R.layout.app_menu_icon_header)
                    .build();

            // tap on the header
            final AppMenu menu = this;
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationHandler navigationHandler = null;
                    // Header item 0 is the target for a tap on the header itself, and item 1
                    // (below) is the target for the settings button. If an item or its handler is
                    // missing, the tap does nothing and the drawer stays open.
                    if (menu.menuHandler.header.getItem(0) != null) {
                        navigationHandler = menu.menuHandler.header.getItem(0).getNavigationHandler();
                    }
                    // navigate
                    if (navigationHandler != null) {
                        navigationHandler.setExtraWithRootAppAssociation();
                        navigationHandler.navigate(menu.activity);
                        menu.drawerLayout.closeDrawer(Gravity.START);
                    }
                }
            });

            // tap on the settings button within the header
            ImageButton settingsButton = (ImageButton) headerView.findViewById(R.id.settings_button);
            if (settingsButton != null) {
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // go to settings
                        NavigationHandler navigationHandler = null;
                        if (menu.menuHandler.header.getItem(1) != null) {
                            navigationHandler = menu.menuHandler.header.getItem(1).getNavigationHandler();
                        }
                        // navigate
                        if (navigationHandler != null) {
                            navigationHandler.setExtraWithRootAppAssociation();
                            navigationHandler.navigate(menu.activity);
                            menu.drawerLayout.closeDrawer(Gravity.START);
                        }
                    }
                });
            }
        }
        // default header
        else {
            // inflate default header
            headerView = ViewUtil.inflateLayout(R.layout.app_menu_header, null, activity);
        }

        // add the header to the list view
        drawerList.addHeaderView(headerView, null, false);
    }

    private void initialize() {
    }

    /**
     * Reads the FavoritesEvent from the "eventType" extra. REFRESHED redraws the bars, but only
     * while the activity is active. Every event is returned unchanged.
     */
    private FavoritesHandler.FavoritesEvent onFavoritesEvent(Intent intent) {
        FavoritesHandler.FavoritesEvent event = (FavoritesHandler.FavoritesEvent)intent.getSerializableExtra("eventType");
        switch(event) {
            case REFRESHED:
                if (activity != null && activity.isActive()) {
                    refreshBars();
                }
            default:
                return event;
        }
    }

    /**
     * Returns null unless the context is an active BaseActivity. When it is, this loads fresh menu
     * data before building the menu.
     */
    public static AppMenu create(Context context) {
        if (context != null && context instanceof BaseActivity && ((BaseActivity)context).isActive()) {
            AppMenuHandler menuHandler = new AppMenuHandler();
            menuHandler.loadData();
            return new AppMenu(context, menuHandler);
        } else {
            return null;
        }
    }

    /**
     * Finds the drawer by its fixed id in the given activity. It does nothing if the context is
     * not an AppCompatActivity or the drawer is absent. Locked means held closed.
     */
    public static void setDrawerLocked(Context context, boolean locked) {
        DrawerLayout drawerLayout = null;
        if (context instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity)context;
            drawerLayout = (DrawerLayout)appCompatActivity.findViewById(R.id.main_drawer_layout);
        }

        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        }

    }

    /**
     * Only the highlight changes here. notifyDataSetChanged makes the list redraw with the new
     * selectedPosition. A null adapter is ignored.
     */
    private void setSelectedRow(ListAdapter2 adapter, int position) {
        if (adapter != null) {
            adapter.selectedPosition = position;
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Resolves the row's handler and navigates with no transition animation. Only successful
     * navigations from the default section are recorded in history. Negative positions and
     * non-navigation handlers do nothing.
     */
    private void navigateToRow(AppMenu.MenuSection section, int position) {
        if (position >= 0) {
            BaseHandler handler = null;
            TableRow row;
            if (section == AppMenu.MenuSection.FAVORITES) {
                // With search disabled, position 0 is skipped and the rest shift down by one:
                // position 3 reads tableRows[2]. With search enabled, position 3 reads
                // tableRows[3].
                if (position > 0 || ApplicationInstance.getSearchProviderInstance().isSearchEnabled()) {
                    int offsetPosition = ApplicationInstance.getSearchProviderInstance().isSearchEnabled()?0:-1;
                    row = this.favoritesHandler.tableRows.get(offsetPosition + position);
                    handler = row.getHandler();
                }
            } else {
                row = this.menuHandler.rows.get(position);
                handler = row.getHandler();
            }

            if (handler instanceof NavigationHandler) {
                // ApplicationStructure and AppHandler targets navigate without the root-app
                // association extra, and every other navigation handler gets it.
                if (!(handler instanceof ApplicationStructure) && !(handler instanceof AppHandler)) {
                    ((NavigationHandler)handler).setExtraWithRootAppAssociation();
                }

                ((NavigationHandler)handler).navigate(this.activity);
                // Passing 0, 0 suppresses the activity transition animation for the navigation
                // just started.
                this.activity.overridePendingTransition(0, 0);
                // Consecutive duplicates are not recorded. If history ends in 2, tapping row 2
                // again adds nothing, and tapping row 5 appends 5.
                if (section == AppMenu.MenuSection.DEFAULT && (navigationHistory.size() == 0 || (Integer)navigationHistory.get(navigationHistory.size() - 1) != position)) {
                    navigationHistory.add(Integer.valueOf(position));
                }
            }

        }
    }

    /**
     * Replaces the list rather than clearing it. Every AppMenu shares this static field, so all of
     * them see the empty history.
     */
    public static void clearNavigationHistory() {
        navigationHistory = new ArrayList();
    }

    protected int getWrapperLayout() {
        return R.layout.drawer_wrapper;
    }

    /**
     * Swaps the first child of the window's content root for the inflated DrawerLayout. That child
     * becomes the drawer's main content.
     */
    private void attachDrawer() {
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.drawerLayout = (DrawerLayout)layoutInflater.inflate(this.getWrapperLayout(), null);
        this.drawerLayout.setDrawerShadow(R.drawable.shadow_drawermenu_right, Gravity.START);
        FrameLayout contentContainer = (FrameLayout)this.drawerLayout.findViewById(this.getContentContainerId());
        // usesDecorView picks the decor view as the root. Otherwise the android.R.id.content frame
        // is used.
        ViewGroup vg = (ViewGroup)(this.usesDecorView() ? activity.getWindow().getDecorView() : activity.findViewById(android.R.id.content));
        View child = vg.getChildAt(0);
        // The child must leave its current parent before it can be added to the content container,
        // because a view can have only one parent.
        vg.removeView(child);
        contentContainer.addView(child);
        vg.addView(this.drawerLayout);
    }

    /**
     * Pulls the accent and background colors from the side-menu palette. They are stored in fields
     * for later tinting, and also applied to the menu container, the badge container and the
     * chevron tint where those views exist.
     */
    private void applyColors() {
        // validate
        if (activity == null) {
            return;
        }

        // get app menu colors
        ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
        accentColor = com.lanmetra.util.ColorUtil.parseColorOrDefault(palette.primaryAccent);
        backgroundColor = com.lanmetra.util.ColorUtil.parseColorOrDefault(palette.primary);

        // update main container
        View mainView = activity.findViewById(R.id.app_menu_container);
        if (mainView != null)
        {
            mainView.setBackgroundColor(backgroundColor);
        }

        // update badge container
        View badgeView = activity.findViewById(R.id.app_menu_badge_container);
        if (badgeView != null)
        {
            badgeView.setBackgroundColor(backgroundColor);
        }
        View chevron = activity.findViewById(R.id.badge_chevron);
        if (chevron != null)
        {
            ViewCompat.setBackgroundTintList(chevron, ColorStateList.valueOf(accentColor));
        }
    }

    /**
     * Sets the menu width to drawerWidth. When the decor view is used, it then waits for the first
     * real layout and adds top and bottom margins so the menu sits inside the visible display
     * frame.
     */
    private void layoutMenu()
    {
        RelativeLayout menuContainer = null;
        if (this.activity != null) {
            menuContainer = (RelativeLayout)this.activity.findViewById(R.id.app_menu_container);
            if (menuContainer == null) {
                return;
            }
        } else {
            return;
        }


        // set menu width
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)menuContainer.getLayoutParams();
        params.width = drawerWidth;
        menuContainer.setLayoutParams(params);

        // don't continue if platform does not use the decor view
        if (!usesDecorView()) {
            return;
        }

        // when the layout has finished laying out, set the menu's top & bottom margins to avoid the status bar & navigation bar
        final RelativeLayout container = menuContainer;
        menuContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Returning true lets every frame draw. The listener only delays its own work until
            // the container has a nonzero size.
            public boolean onPreDraw() {
                // make sure the menu's height is available
                if (container.getWidth() <= 0 || container.getHeight() <= 0)
                {
                    return true;
                }

                // stop listening
                if (container.getViewTreeObserver().isAlive())
                {
                    // Removed before the margins are set, so the margins are applied once.
                    // Otherwise the layout change they cause would trigger this work again on
                    // every pre-draw pass.
                    container.getViewTreeObserver().removeOnPreDrawListener(this);
                }

                // get menu container
                RelativeLayout menuContainer = null;
                if (AppMenu.this.activity != null) {
                    menuContainer = (RelativeLayout) AppMenu.this.activity.findViewById(R.id.app_menu_container);
                    if (menuContainer == null) {
                        return true;
                    }
                } else {
                    return true;
                }

                // set top & bottom margins
                DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) menuContainer.getLayoutParams();
                Rect activityRect = new Rect();
                menuContainer.getWindowVisibleDisplayFrame(activityRect);
                // Top margin equals the frame's top edge. Bottom margin is the container height
                // minus the frame's bottom edge. For example, a height of 1920 with a frame bottom
                // of 1794 gives 126.
                params.topMargin = activityRect.top;
                params.bottomMargin = container.getHeight() - activityRect.bottom;
                menuContainer.setLayoutParams(params);

                return true;
            }
        });
    }

    /**
     * Does nothing if the wrapper layout lacks the list. Otherwise it builds the header, attaches
     * an adapter over menuHandler.rows when rows exist, highlights the current history row, and
     * routes taps to onItemClick.
     */
    private void setupList() {
        drawerList = (ListView)drawerLayout.findViewById(getListId());
        if (drawerList != null) {
            // update header
            updateHeader();

            // create list items
            if (menuHandler.rows != null)
            {
                menuAdapter = new MenuAdapter<>(activity, GlideHelper.with(activity), getItemLayout(), menuHandler.rows);
                menuAdapter.selectedPosition = getSelectedIndex();
                drawerList.setAdapter(menuAdapter);
            }

            // tap listener
            drawerList.setOnItemClickListener(this);
        }
    }

    /**
     * Only runs when the root app has favorites enabled and the layout has favorites_list. It
     * styles the list, adds its header, attaches an adapter for app favorites, and sends taps to
     * the same onItemClick as the main list.
     */
    private void setupFavorites() {
        ApplicationInstance rootApp = ApplicationInstance.getRootInstance();
        if (rootApp.isFavoritesEnabled()) {
            favoritesList = (ListView)drawerLayout.findViewById(R.id.favorites_list);
            if (favoritesList != null) {
                ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
                int primaryColor = com.lanmetra.util.ColorUtil.parseColorOrDefault(palette.primary);
                favoritesList.setBackgroundColor(primaryColor);
                addFavoritesHeader();
                favoritesHandler = FavoritesManager.getInstance().getHandler(FavoriteType.APPS);
                favoritesAdapter = new FavoritesListAdapter<>(activity, GlideHelper.with(activity));
                // Registration here is balanced by unregister() in destroy().
                favoritesAdapter.register();
                favoritesList.setAdapter(favoritesAdapter);
                favoritesList.setOnItemClickListener(this);
            }
        }

    }

    /**
     * The header is inverted against search. When search is disabled, the header offers a "Search"
     * action that goes home. When search is enabled, it is just a "Favorites" title in the primary
     * accent color.
     */
    private void addFavoritesHeader() {
        // whether to show the search action
        boolean showSearchAction = !ApplicationInstance.getSearchProviderInstance().isSearchEnabled();

        // inflate
        View headerView = ViewUtil.inflateLayout(showSearchAction?R.layout.favorites_menu_header:R.layout.favorites_menu_header_without_search_action, null, activity);

        // colors
        ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
        headerView.setBackgroundColor( com.lanmetra.util.ColorUtil.parseColorOrDefault(palette.primary) );

        TextView titleTextView = (TextView)headerView.findViewById(android.support.v4.R.id.title);
        if (titleTextView != null)
        {
            int textColor = showSearchAction?com.lanmetra.util.ColorUtil.parseColorOrDefault(palette.secondaryAccent):com.lanmetra.util.ColorUtil.parseColorOrDefault(palette.primaryAccent);
            titleTextView.setTextColor(textColor);
            titleTextView.setText(showSearchAction?"Search":"Favorites");
        }

        // tap the search action
        View contentContainerView = headerView.findViewById(R.id.content_container);
        if (contentContainerView != null && showSearchAction)
        {
            contentContainerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // go home
                    navigateToHome();

                    // hide menu
                    drawerLayout.closeDrawer(Gravity.START);
                }
            });
        }

        // tap the close action
        ImageButton closeButton = (ImageButton)headerView.findViewById(R.id.close_button);
        if (closeButton != null)
        {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // hide the favorites list
                    ViewUtil.animateVisibility(activity.findViewById(R.id.favorites_list), false, activity);
                }
            });
        }

        // add header
        favoritesList.addHeaderView(headerView, null, false);
    }

    /**
     * Navigates to the root app's first navigation item. It starts from the app's current activity
     * rather than this menu's activity. With no items or no handler, it does nothing.
     */
    final void navigateToHome() {
        ApplicationInstance rootApp = ApplicationInstance.getRootInstance();
        List<NavigationItem> navigationItems = rootApp.getStructure().navigationItems;
        NavigationHandler handler = null;
        if (navigationItems != null && navigationItems.size() > 0)
        {
            handler = navigationItems.get(0).getNavigationHandler();
        }

        // navigate
        if (handler != null)
        {
            handler.setExtraWithRootAppAssociation();
            handler.navigate(TheChurchApp.getCurrentActivity());
        }
    }

    /**
     * Re-runs all three bar setups. The constructor calls it, and so do favorites REFRESHED
     * events.
     */
    private void refreshBars() {
        this.updateExploreBar();
        this.updateFavoritesBar();
        this.updateBadge();
    }

    /**
     * Styles the explore bar and attaches its tap listener. The bar is set hidden here. Its title
     * and icon read "Favorites" only when favorites and search are both enabled, and "Explore"
     * otherwise.
     */
    private void updateExploreBar() {
        if (activity == null) {
            return;
        }

        // get explore bar container
        View exploreBar = activity.findViewById(R.id.app_menu_explore_bar);

        // visibility
        ViewUtil.setVisible(exploreBar, false);

        // style
        if (exploreBar != null) {
            // divider color
            View divider = exploreBar.findViewById(R.id.divider);
            if (divider != null) {
                divider.setBackgroundColor(com.lanmetra.util.ColorUtil.parseColorOrDefault(ApplicationInstance.getSideMenuThemePalette().block));
            }

            // title
            ApplicationInstance rootInstance = ApplicationInstance.getRootInstance();
            boolean showFavorites = (rootInstance.isFavoritesEnabled() && ApplicationInstance.getSearchProviderInstance().isSearchEnabled());
            String title = showFavorites?"Favorites":"Explore";
            ViewUtil.setChildText(exploreBar, android.support.v4.R.id.title, title, false);
            ViewUtil.setChildTextColorByName(exploreBar, android.support.v4.R.id.title, ApplicationInstance.getSideMenuThemePalette().secondaryAccent);

            // image
            ImageView searchImage = (ImageView)exploreBar.findViewById(R.id.search_image);
            if (searchImage != null) {
                searchImage.setImageResource(showFavorites ? R.drawable.button_favorites_open : R.drawable.button_explore_open);
            }

            // listener
            exploreBar.setOnTouchListener(new ExploreBarTouchListener(this, this.activity));
        }
    }

    /**
     * Shows the favorites bar only when favorites are enabled. It then labels the bar with the
     * current app's title, loads its round avatar, and sets a home indicator that appears when the
     * favorites home app is the current app.
     */
    private void updateFavoritesBar() {
        // make sure the activity is available
        if (activity == null) {
            return;
        }

        // get favorites bar container
        View favoritesBar = activity.findViewById(R.id.app_menu_favorites_bar);

        // visibility
        boolean favoritesEnabled = ApplicationInstance.getRootInstance().isFavoritesEnabled();
        ViewUtil.setVisible(favoritesBar, favoritesEnabled);
        if (!favoritesEnabled) {
            return;
        }

        // style
        if (favoritesBar != null) {
            // text
            ViewUtil.setChildText(favoritesBar, R.id.row_name, ApplicationInstance.getCurrentInstance().getTitle(), false);

            // home indicator visibility
            AppHandler homeHandler = FavoritesManager.getInstance().getHandler(FavoriteType.APPS).getHomeHandler();
            // The app keys are compared case-insensitively. A missing home handler hides the
            // indicator.
            boolean showHomeIndicator = (homeHandler != null &&
                    homeHandler.appKey.equalsIgnoreCase(ApplicationInstance.getCurrentInstance().appKey));
            ViewUtil.setVisible(favoritesBar.findViewById(R.id.home_indicator), showHomeIndicator);
            ViewUtil.setVisible(favoritesBar.findViewById(R.id.home_indicator_shadow), showHomeIndicator);

            // image
            ImageView indicator = (ImageView)favoritesBar.findViewById(R.id.row_indicator);
            if (indicator != null)
            {
                int size = TheChurchApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.favorites_icon_size);
                // The avatar path is built from the resolved artwork base, the upper-cased app
                // key, and the icon size in pixels used twice. Locale.US keeps the numbers in
                // ASCII digits.
                String avatarUrl = String.format(Locale.US, "%simages/cdn/%s/%d/%d/ios/circle.png", ApiConfig.resolveUrl(activity.getString(R.string.artwork_url)),
                        ApplicationInstance.getCurrentInstance().appKey.toUpperCase(),
                        size,
                        size);
                GlideImages.load(avatarUrl,GlideHelper.with(activity)).into(indicator);
            }

            // listener
            favoritesBar.setOnTouchListener(new FavoritesBarTouchListener(this, this.activity));

            // color
            updateFavoritesTitleColor();
        }
    }

    /**
     * Re-reads the palette each call, so the favorites bar title picks up the current secondary
     * accent. It does nothing when the bar is absent.
     */
    private void updateFavoritesTitleColor() {
        if (activity == null) {
            return;
        }

        View favoritesBar = activity.findViewById(R.id.app_menu_favorites_bar);
        if (favoritesBar != null)
        {
            ViewUtil.setChildTextColorByName(favoritesBar, R.id.row_name, ApplicationInstance.getSideMenuThemePalette().secondaryAccent);
        } else {
            return;
        }
    }

    /**
     * Always shows the badge container with the debug-capable tap listener. It then sizes the
     * branding logo to fit beside the chevron and fills it from the local cache, tinted with
     * accentColor.
     */
    private void updateBadge() {
        if (activity == null) {
            return;
        }

        final String url = ApiConfig.resolveUrl(activity.getString(R.string.pi_url)) + "app-badge/vendor";
        FrameLayout badgeContainer = (FrameLayout)activity.findViewById(R.id.app_menu_badge_container);

        // visibility
        ViewUtil.setVisible(badgeContainer, true);

        // listener
       badgeContainer.setOnTouchListener(this.createBadgeTouchListener());

        if (!StringUtil.isNotEmpty(url)) {
            badgeContainer.setForeground(null);
            ViewUtil.setVisible(badgeContainer.findViewById(R.id.badge_chevron), false);
        } else {
            ViewUtil.setVisible(badgeContainer.findViewById(R.id.badge_chevron), true);
        }

        // get badge logo as bitmap
        int badgePadding = activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_padding);
        int badgeChevronWidth = activity.getResources().getDimensionPixelSize(R.dimen.app_menu_badge_chevron_width);
        // The logo gets what is left after padding on both sides and the chevron. For example, 907
        // − 2×16 − 24 = 851 px.
        int logoWidth = drawerWidth - 2 * badgePadding - badgeChevronWidth;
        ImageView logoView = (ImageView)badgeContainer.findViewById(R.id.badge_logo);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)logoView.getLayoutParams();
        params.width = logoWidth;
        logoView.setLayoutParams(params);

        // get cached bitmap
        logoView.setImageBitmap( LocalCache.getCachedBitmap("menu_branding", logoWidth) );
        ViewUtil.setImageTint(logoView, accentColor);
    }

    /**
     * Changes only the highlight of the main list. It neither navigates nor touches history.
     */
    public void selectRow(int position) {
        this.setSelectedRow(this.menuAdapter, position);
    }

    /**
     * Finds the first menu row whose handler equals the given one, then removes the most recent
     * history entry for that row index. Older duplicates stay. With empty history or no matching
     * row, nothing changes.
     */
    public void removeFromHistory(NavigationHandler handler) {
        if (navigationHistory.size() == 0) {
            return;
        }

        int rowIndex = 0;

        while(rowIndex < this.menuHandler.rows.size()) {
            TableRow row = this.menuHandler.rows.get(rowIndex);
            if (row.getHandler() == null || !row.getHandler().equals(handler)) {
                ++rowIndex;
                continue;
            }

            int i = navigationHistory.size() - 1;

            // Scans backwards from the newest entry. For history [1, 3, 1] and row 1, index 2 is
            // removed, leaving [1, 3].
            while(i >= 0 && (Integer)navigationHistory.get(i) != rowIndex) {
                --i;
            }

            if (i >= 0) {
                navigationHistory.remove(i);
            }
            break;
        }

    }

    /**
     * Re-highlights the history row, then, if a toggle exists, decides whether the hamburger
     * indicator shows. It shows in MainActivity or when the handler belongs to a menu row. A
     * matching row that is not current is appended to history and highlighted.
     */
    public void syncSelection(BaseHandler handler) {
        this.selectRow(this.getSelectedIndex());
        if (this.drawerToggle != null && handler != null) {
            boolean enabled = false;
            if (this.activity instanceof MainActivity) {
                enabled = true;
            }

            if (this.menuHandler.rows != null) {
                for(int i = 0; i < this.menuHandler.rows.size(); ++i) {
                    TableRow row = this.menuHandler.rows.get(i);
                    if (row.getHandler() != null && row.getHandler().equals(handler)) {
                        enabled = true;
                        if (i != this.getSelectedIndex()) {
                            navigationHistory.add(i);
                            this.selectRow(i);
                        }
                        break;
                    }
                }
            }

            this.drawerToggle.setDrawerIndicatorEnabled(enabled);
        }

    }

    protected int getItemLayout() {
        return R.layout.app_menu_item;
    }

    protected int getContentContainerId() {
        return R.id.content_container;
    }

    protected int getListId() {
        return R.id.drawer_list;
    }

    protected boolean usesDecorView() {
        return true;
    }

    /**
     * Must be called when the menu is discarded. The receiver registered in the constructor and
     * the favorites adapter's registration stay active otherwise.
     */
    public void destroy() {
        this.unregisterFavoritesReceiver();
        if (this.favoritesAdapter != null) {
            this.favoritesAdapter.unregister();
        }

    }

    /**
     * Builds the toggle only once, and only when the activity has a support action bar. Without a
     * toggle, onItemClick navigates immediately instead of waiting for the close.
     */
    public void setupDrawerToggle() {
        if (this.activity.getSupportActionBar() != null && this.drawerToggle == null) {
            this.drawerToggle = new ActionBarDrawerToggle(this.activity, this.drawerLayout, R.string.app_menu_open, R.string.app_menu_close) {
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    AppMenu.this.activity.invalidateOptionsMenu();
                    ViewUtil.setVisible(AppMenu.this.activity.findViewById(R.id.favorites_list), false);
                    // Navigation runs only after the close completes, using the section saved in
                    // onItemClick. pendingRow is then cleared so a later close does not repeat it.
                    if (AppMenu.this.pendingRow != -1) {
                        AppMenu.this.navigateToRow(AppMenu.this.currentSection, AppMenu.this.pendingRow);
                        AppMenu.this.pendingRow = -1;
                    }

                }

                public void onDrawerOpened(View view) {
                    super.onDrawerOpened(view);
                    AppMenu.this.activity.invalidateOptionsMenu();
                    // Opening cancels any leftover pending row. It also moves focus to the drawer
                    // and dismisses the soft keyboard.
                    AppMenu.this.pendingRow = -1;
                    view.requestFocus();
                    InputMethodManager imm = (InputMethodManager)TheChurchApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    // Starting a drag cancels the pending tap and restores the highlight to the
                    // history row, undoing the selection onItemClick had made.
                    if (newState == DrawerLayout.STATE_DRAGGING) {
                        AppMenu.this.pendingRow = -1;
                        AppMenu.this.selectRow(AppMenu.this.getSelectedIndex());
                    }
                }
            };
            this.drawerLayout.addDrawerListener(this.drawerToggle);
            this.drawerToggle.syncState();
            // The toggle's button in the action bar is the side menu button (showcase target).
            Toolbar toolbar = (Toolbar)this.activity.findViewById(R.id.action_bar);
            for (int i = 0; toolbar != null && i < toolbar.getChildCount(); ++i) {
                // The navigation button is recognized as the ImageButton whose content description
                // matches the toolbar's navigation content description.
                if (toolbar.getChildAt(i) instanceof ImageButton && TextUtils.equals(toolbar.getChildAt(i).getContentDescription(), toolbar.getNavigationContentDescription())) {
                    toolbar.getChildAt(i).setId(R.id.app_menu_button);
                }
            }
        }

    }

    /**
     * Returns the newest history entry. When history is empty, it returns 0 if the first row's
     * handler is an ApplicationStructure, or -1 (no highlight) otherwise.
     */
    public int getSelectedIndex() {
        int defaultPosition = -1;
        if (this.menuHandler.rows != null && this.menuHandler.rows.size() > 0 && this.menuHandler.rows.get(0).getHandler() instanceof ApplicationStructure) {
            defaultPosition = 0;
        }

        return navigationHistory.size() > 0 ? navigationHistory.get(navigationHistory.size() - 1) : defaultPosition;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return this.drawerToggle;
    }

    /**
     * The drawer draws no status bar background, so a screen's own bar shows through.
     */
    public void hideNotificationGlow() {
        if (this.drawerLayout != null) {
            this.drawerLayout.setStatusBarBackground(null);
        }
    }

    /**
     * Reloads menu data and rebuilds the main list and header. Favorites and bars are left as they
     * are. Nothing happens unless the activity is active.
     */
    public void reload() {
        if (this.activity != null && this.activity.isActive()) {
            this.menuHandler = new AppMenuHandler();
            this.menuHandler.loadData();
            this.initialize();
            this.setupList();
        }

    }

    public void registerFavoritesReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(this.favoritesReceiver, new IntentFilter("favoritesEvent"));
    }

    public void unregisterFavoritesReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(this.favoritesReceiver);
    }

    /**
     * Shared by the main and favorites lists. It converts the list position to a row position,
     * finds the section, highlights the row, and closes the drawer, leaving navigation to
     * onDrawerClosed when a toggle exists.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!(parent instanceof ListView)) {
            return;
        }

        // get the number of header views
        ListView list = (ListView)parent;
        int headerViewsCount = 0;
        if (list != null)
        {
            headerViewsCount = list.getHeaderViewsCount();
            // Header views count in the list's positions. With one header, a tap at position 4
            // becomes row 3.
            position -= headerViewsCount;
        }

        // get the section
        AppMenu.MenuSection section = (parent == this.favoritesList)?AppMenu.MenuSection.FAVORITES:AppMenu.MenuSection.DEFAULT;

        // ignore the click if it is on the Search table row
        if (section == AppMenu.MenuSection.FAVORITES)
        {
            // With search disabled, row 0 of the favorites list is the search row, so the tap is
            // ignored. navigateToRow skips the same row.
            if ((position == 0) && (!ApplicationInstance.getSearchProviderInstance().isSearchEnabled()))
            {
                return;
            }
        }

        // select the row
        this.setSelectedRow((section == AppMenu.MenuSection.FAVORITES)?this.favoritesAdapter:this.menuAdapter, position);

        // close the menu and navigate to the selected row
        if(this.drawerLayout != null) {
            // Only the selection is updated now; navigation runs in onDrawerClosed once the close
            // finishes. Without a drawer toggle (no action bar) nothing waits for the close, so
            // navigation runs at once.
            this.pendingRow = position;
            this.currentSection = section;
            this.drawerLayout.closeDrawer(Gravity.START);
            if (this.drawerToggle == null) {
                this.navigateToRow(section, position);
                this.pendingRow = -1;
            }
        }

    }

    /**
     * Every badge tap goes through a BadgeTouchListener tied to this menu and its activity.
     */
    private AppMenu.DebugTapListener createBadgeTouchListener() {
        return new BadgeTouchListener(this, activity);
    }

    /**
     * Inner, non-static tap listener, so each instance is bound to an AppMenu. Subclasses override
     * onSingleTap for their own action, and a multi-tap on any of them opens DebugActivity.
     */
    class DebugTapListener extends TapListener {
        public DebugTapListener(Context context) {
            super(context);
            // Sets the inherited TapListener timing fields: a 5000 ms timeout and an interval of
            // 0.
            this.timeout = 5000L;
            this.interval = 0L;
        }

        @Override
        public void onSingleTap(View v) {
        }

        @Override
        public void onMultiTap(View v) {
            Intent i = new Intent(AppMenu.this.activity, DebugActivity.class);
            AppMenu.this.activity.startActivity(i);
        }

        @Override
        public void onTapStart(View v) {
        }

        @Override
        public void onTapEnd(View v) {
        }
    }

    /**
     * Tells which list a tap came from. navigateToRow uses it to choose between menu rows and
     * favorite rows.
     */
    public static enum MenuSection {
        DEFAULT,
        FAVORITES;

        private MenuSection() {
        }
    }

}
