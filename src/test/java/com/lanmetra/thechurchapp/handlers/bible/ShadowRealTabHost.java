package com.lanmetra.thechurchapp.handlers.bible;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: lets the platform's own TabHost (and its TabSpec) run. Robolectric's
 * ShadowTabHost neither selects the first tab added after clearAllTabs, as TabHost does, nor
 * forgets the cleared tabs.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
