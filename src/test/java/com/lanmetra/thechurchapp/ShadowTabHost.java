package com.lanmetra.thechurchapp;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's own TabHost shadow keeps the tabs in a list of its own and never puts
 * their indicators into the TabWidget, so tabs cannot be seen or tapped. This shadow lets TabHost
 * and its TabSpec run their own code. Tests of tabbed screens name both in @Config(shadows = ...).
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class ShadowTabSpec {
    }
}
