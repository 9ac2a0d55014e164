package com.lanmetra.thechurchapp;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's own TabHost shadow keeps the tabs in a list of its own and never puts
 * their indicators into the TabWidget (nor selects the first tab added after clearAllTabs), so
 * tabs cannot be seen or tapped. This shadow lets TabHost and its TabSpec run their own code
 * (registered in robolectric.properties).
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class ShadowTabSpec {
    }
}
