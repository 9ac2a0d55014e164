/*
 * Shows a row of sub-tabs built from a SubtabsHandler's tabs list and puts the selected tab's
 * content into the R.id.realtabcontent container. onCreateView sets up the FragmentTabHost with
 * one blank tab. While the fragment is started, onDataRefreshed rebuilds up to four tabs from the
 * handler's items and reselects currentTabIndex. Each tab change runs onTabChanged, which gets the
 * selected item's handler fragment, shows it with showFragment and loads its data, or shows a
 * shared ErrorFragment when the item has no handler. restoringTabs protects the saved index during
 * rebuilds, and tagList holds every tag added to the child container so showFragment can find
 * those fragments again.
 */
package com.lanmetra.thechurchapp.handlers.subtabs;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

public class SubtabsFragment extends HandlerFragment implements TabHost.OnTabChangeListener
{

    /******************************************************************/
    /* region Attributes */

    protected FragmentTabHost tabHost;
    /**
     * Index of the tab the user last picked. Only onTabChanged writes it, and only when
     * restoringTabs is false; onDataRefreshed reselects it after a rebuild.
     */
    protected int currentTabIndex = 0;
    /**
     * True while tabs are cleared and re-added, because adding the first tab can fire onTabChanged
     * with index 0, and that would otherwise overwrite currentTabIndex.
     */
    protected boolean restoringTabs = false;
    /**
     * True between onStart and onStop; onDataRefreshed does nothing outside that window.
     */
    private boolean started = false;
    /**
     * Created the first time a tab has no content, then reused for every later tab without
     * content.
     */
    private ErrorFragment errorFragment;
    //Used for keeping track of tabs
    private ArrayList<String> tagList;

    /* end attributes region */
    /******************************************************************/

    /******************************************************************/
    /* region Constructor */

    public SubtabsFragment()
    {
        // Blank constructor.
    }

    /**
     * tagList is created only in this constructor; the blank constructor leaves it null, which
     * onDetach checks for.
     */
    @SuppressLint("ValidFragment")
    public SubtabsFragment(NavigationHandler navigationHandler)
    {
        super(navigationHandler);
        tagList = new ArrayList<String>();
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.fragment_subtabs;
    }

    /* end Constructor region */
    /******************************************************************/

    /******************************************************************/
    /* region Tab management */

    protected void addTab(int id, boolean selected, Class<?> clss, Bundle bundle)
    {
        // The resource string serves as both the tab tag and its title.
        String tag = getActivity().getResources().getString(id);
        addTab(tag, tag, selected, clss, bundle);
    }

    /**
     * A null fragment is swapped for the error fragment. Every recorded tag is then checked: the
     * same instance already in the container is re-attached, a different fragment under the
     * requested tag is replaced, and any other found fragment is detached, so only one stays
     * visible. For example, with tags ["0CONTENT","1CONTENT"], showing a new fragment for
     * "1CONTENT" detaches the first and replaces the second.
     */
    protected void showFragment(Fragment fragment, String tag)
    {
        if(fragment == null)
        {
            if(errorFragment == null )errorFragment = new ErrorFragment();
            fragment = errorFragment;
        }

        FragmentManager manager = getChildFragmentManager();
        // An earlier transaction still pending is run first, so its fragment is found by its tag.
        manager.executePendingTransactions();
        FragmentTransaction ft = manager.beginTransaction();

        // Set when the fragment was attached or replaced in the loop, so it must not be added a
        // second time.
        boolean added = false;
        for(String s : tagList)
        {
            Fragment replacedFragment = manager.findFragmentByTag(s);
            if(replacedFragment != null )
            {
                if(replacedFragment.equals(fragment))
                {
                    ft.attach(replacedFragment);
                    added = true;
                    continue;
                }

                if(s.equals(tag))
                {
                    ft.replace(R.id.realtabcontent, fragment, tag);
                    added = true;
                    continue;
                }

                ft.detach(replacedFragment);
            }
        }

        //Add the fragment and remember its tag if it is not in the container yet
        if(fragment != null && !added)
        {
            ft.add(R.id.realtabcontent, fragment, tag);
            // The tag is recorded only on add, so replacing a fragment under a known tag adds no
            // duplicate entry.
            tagList.add(tag);
        }

        // The commit runs asynchronously; the executePendingTransactions call at the start of the
        // next showFragment flushes it before tags are looked up.
        ft.commit();
    }

    /**
     * The tab host gets a bare Fragment class, so the visible content comes from showFragment in
     * onTabChanged rather than from the host.
     */
    protected void addTab(String tabTag, String title, boolean selected)
    {
        addTab(tabTag, title, selected, Fragment.class, null);
    }

    protected void addTab(String tabTag, String title, boolean selected, Class<?> clss, Bundle bundle)
    {
        TabHost.TabSpec spec = tabHost.newTabSpec(tabTag);
        View indicatorLayout = getActivity().getLayoutInflater().inflate(R.layout.subtab_indicator, null);
        TextView textView = (TextView) indicatorLayout.findViewById(android.R.id.title);
        textView.setText(title);
        spec.setIndicator(indicatorLayout);

        indicatorLayout.setBackgroundColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.subtab_background_unselected));
        // Unselected text uses the topBar palette's primaryAccent at 40% alpha.
        int cNonSelected = ColorUtil.withAlpha(ColorUtil.sanitizeColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getInstanceForTheming().displayOptions.getPalette("topBar").primaryAccent)), 0.4f);
        int cSelected = ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.subtab_text_selected);

        ColorStateList colorStateList;
        // A ColorStateList uses the first state set that matches. Pressed-but-not-selected and
        // selected both get cSelected. The empty set matches everything else, so it has to stay
        // last or it would hide the others.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_selected, android.R.attr.state_pressed },
                new int[] { android.R.attr.state_selected },
                new int[] {}
        };
        int[] colors = new int[] {
                cSelected,
                cSelected,
                cNonSelected
        };
        colorStateList = new ColorStateList(states, colors);
        textView.setTextColor(colorStateList);

        tabHost.addTab(spec, clss, bundle);
    }

    /**
     * One blank tab gives the host a valid current tab before any data has arrived.
     */
    protected void resetTabs()
    {
        tabHost.clearAllTabs();
        addTab("blank", "", true);
    }

    /* end Tab management region */
    /******************************************************************/

    /******************************************************************/
    /* region HandlerFragment overrides */

    @Override
    public void onDataRefreshed()
    {
        if (!started) return;

        restoringTabs = true;

        List<NavigationItem> tabItems = ((SubtabsHandler)navigationHandler).tabs;
        // With no items, the existing tabs, such as the blank tab, are kept, and the content is
        // still shown.
        if (tabItems.size() > 0)
        {
            tabHost.clearAllTabs();
            int index = 0;
            boolean selected = true;
            for (NavigationItem item : tabItems)
            {
                // For example, six items produce only the tags "0" to "3".
                if (index >= 4) break; // only support max 4 tabs
                Log.d("SubtabsFragment", "Adding tab: " + item.getName() + " at index " + index);
                // Tags are index strings, which onTabChanged turns into content tags such as
                // "0CONTENT".
                addTab(Integer.toString(index), item.getName(), selected);
                selected = false;
                index++;
            }
            tabHost.setCurrentTab(currentTabIndex);
        }
        showContent();

        restoringTabs = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // keeps onTabChanged from overwriting the selected tab index while the tabs are being set up
        restoringTabs = true;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        int resolvedContainerColor = ColorUtil.sanitizeColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().primary));
        setContainerColor(resolvedContainerColor);

        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        // setup must run before any addTab call, because the host needs the child manager and
        // container id.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
        resetTabs();
        // The listener is set after resetTabs, so adding the blank tab does not trigger
        // onTabChanged.
        tabHost.setOnTabChangedListener(this);

        TabWidget widget = (TabWidget) tabHost.findViewById(android.R.id.tabs);
        widget.setBackgroundColor(ColorUtil.sanitizeColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getInstanceForTheming().displayOptions.getPalette("topBar").primary)));
        widget.setShowDividers(TabWidget.SHOW_DIVIDER_NONE);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Drops the view reference; the next onCreateView builds a new host.
        tabHost = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
        //Forget the added fragment tags if we're finishing
        if(getActivity().isFinishing() && tagList != null)
        {
            // Tags are cleared only when the activity is finishing; otherwise the list is kept for
            // a later onCreateView.
            tagList.clear();
        }

        super.onDetach();
    }

    @Override
    public void onStart()
    {
        started = true;
        super.onStart();
    }

    @Override
    public void onStop()
    {
        started = false;
        super.onStop();
    }

    @Override
    protected boolean showsActionBarShadow()
    {
        // Defers to the superclass only when the handler has no tabs; with tabs present, no shadow
        // is shown.
        if(navigationHandler instanceof SubtabsHandler && !((SubtabsHandler)navigationHandler).hasContent())
        {
            return super.showsActionBarShadow();
        }

        return false;
    }

    /* end HandlerFragment overrides region */
    /******************************************************************/

    /******************************************************************/
    /* region Interface implementations */

    @Override
    public void onTabChanged(String tabTag)
    {
        List<NavigationItem> tabs = ((SubtabsHandler)navigationHandler).tabs;

        // The host's current index is used, not the tag. An index outside the tab list, such as
        // the blank tab when there are no items, falls through to the error fragment.
        int newTabIndex = tabHost.getCurrentTab();
        if (newTabIndex >= 0 && newTabIndex < tabs.size())
        {
            if (!restoringTabs)
            {
                currentTabIndex = newTabIndex;
            }
            NavigationHandler navigationHandler = tabs.get(newTabIndex).getNavigationHandler();
            if (navigationHandler != null)
            {
                // The "CONTENT" suffix keeps this tag apart from the plain tab tag that
                // FragmentTabHost uses for its own fragment in the same container.
                String tag = tabTag+"CONTENT";
                showFragment(navigationHandler.getFragment(), tag);
                // Data is loaded after the fragment is queued to be shown.
                navigationHandler.loadData();
                return;
            }
        }
        showFragment(null, tabTag); //No content for this tab, show the error fragment
    }

    /* end Interface implementations region */
    /******************************************************************/

}
