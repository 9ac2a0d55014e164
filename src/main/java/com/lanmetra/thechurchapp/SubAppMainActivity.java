package com.lanmetra.thechurchapp;

/**
 * MainActivity of a sub-app (see launchApp): while the sub-app loads it shows the loading view,
 * whose Cancel restores the app stack launchApp saved.
 */
public class SubAppMainActivity extends MainActivity
{
	@Override
	public void loadAppByKey(String appKey)
	{
		super.loadAppByKey(appKey);
		showLoadingView();
	}
}
