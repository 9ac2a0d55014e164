/*
 * A navigation handler for the media downloads screen. It has no data to load, creates one
 * DownloadsFragment when first asked and keeps it until resetFragment clears it. It opens
 * MediaDownloadsActivity with flags that bring an existing instance to the front instead of
 * stacking a new one.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;

public class MediaDownloadsHandler extends NavigationHandler {

  protected HandlerFragment fragment = null;

  public MediaDownloadsHandler() {
    super();

    type = HandlerType.MediaDownloads;
  }

  @Override
  public boolean loadData() {

    // There is nothing to fetch, so loading always reports success.
    return true;
  }

  @Override
  public HandlerFragment getFragment() {

    if (fragment == null) {
      fragment = new DownloadsFragment(this);
    }

    return fragment;
  }


  @Override
  public void resetFragment() {

    fragment = null;
  }

  @Override
  public Intent getIntent(Context context) {

    Intent intent = super.getIntent(context);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    return intent;
  }

  @Override
  public Class<?> getTargetActivityClass() {
    return MediaDownloadsActivity.class;
  }
}
