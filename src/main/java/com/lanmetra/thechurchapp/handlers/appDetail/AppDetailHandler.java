/*
 * Holds parsed detail for one app: header fields plus an AppDetailContent created empty in the
 * constructor and filled by the AppDetailParser that getParser returns. getFragment builds one
 * AppDetailFragment bound to this handler and reuses it until resetFragment clears it.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class AppDetailHandler extends NavigationHandler
{
	public AppDetailHandler()
	{
		type = HandlerType.AppDetail;
		app = new AppDetailContent();
	}

	public String	title;
	public String	theme;
	public boolean	iconPreRendered;

	public AppDetailContent	app;
	
	protected HandlerFragment fragment = null;

	@Override
	public HandlerFragment getFragment()
	{
		if(fragment == null)
			fragment = new AppDetailFragment(this);
		return fragment;
	}
	
	@Override
	public void resetFragment()
	{
		fragment = null;
	}
	
	@Override
	public ContentParser getParser()
	{
		return new AppDetailParser();
	}
}
