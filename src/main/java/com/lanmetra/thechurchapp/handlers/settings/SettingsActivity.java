package com.lanmetra.thechurchapp.handlers.settings;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the settings screen from API 21 on. Its theme has no action bar: SettingsFragment puts
 * the toolbar of its collapsing app bar in place of one, with up navigation.
 */
public class SettingsActivity extends FragmentHostActivity {
}
