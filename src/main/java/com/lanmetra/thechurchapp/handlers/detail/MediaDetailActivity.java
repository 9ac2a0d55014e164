package com.lanmetra.thechurchapp.handlers.detail;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the MediaDetailFragment of a MediaDetailHandler.
 */
public class MediaDetailActivity extends FragmentHostActivity {
}
