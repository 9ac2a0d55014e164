package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the BrowserFragment of an internal BrowserHandler. The fragment reads the "title" and
 * "content" extras of this activity's intent.
 */
public class BrowserActivity extends FragmentHostActivity {
}
