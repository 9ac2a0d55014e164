package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the downloads screen: the DownloadsFragment of the MediaDownloadsHandler it is started for.
 */
public class MediaDownloadsActivity extends FragmentHostActivity
{
}
