package com.lanmetra.thechurchapp.handlers.appDetail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.OtherFieldsAdapter;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.BetterImageView;

/**
 *
 * The fragment that contains the ui components for viewing the main details of
 * a directory item
 */
public class AppDetailFragment extends HandlerFragment {

	private AppDetailHandler detailHandler = null;

	protected ListView listView;

	public AppDetailFragment() {

	}

	/**
	 * Needed because this fragment has a non-default constructor. The no-arg constructor leaves
	 * detailHandler null.
	 */
	@SuppressLint("ValidFragment")
	public AppDetailFragment(AppDetailHandler detailHandler) {
		super(detailHandler);
		this.detailHandler = detailHandler;
	}

	// hides the description text field
	private void hideDescription() {
		findContentView(R.id.app_detail_description).setVisibility(View.GONE);
	}

	private void hideListView() {
		getListView().setVisibility(View.GONE);
	}

	// sizes the list view to fit its content so that it doesn't scroll
	private void sizeListViewToContent(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter(); 
		if (listAdapter == null) {
			return;
		}

		// Each row may be at most as wide as the list but as tall as it wants.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getMeasuredWidth(), View.MeasureSpec.AT_MOST);
		int totalHeight = 0;
		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			view = listAdapter.getView(i, null, listView);
			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}
		// extra 3 pixels of padding
		totalHeight += 3;
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n - 1 dividers, e.g. 3 rows of 48 px, a 1 px divider and the 3 px pad give
		// 144 + 3 + 2 = 149. It is only called when otherFields is non-empty.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	// launch the app associated with this directory item
	private void openApp()
	{
		// Flags are 0 here, so the current task is kept, unlike AppHandler's launch.
		MainActivity.launchApp(detailHandler.app.appKey, getActivity(), 0);
	}

	// setup the on click listener for the start button
	private void setupStartButton() {
		Button btn_start = (Button)findContentView(R.id.app_detail_start);
		btn_start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openApp();
			}
		});
	}

	// load the image for this app
	private void loadArtwork() {
		BetterImageView iv_artwork = (BetterImageView) findContentView(R.id.app_detail_artwork);
		iv_artwork.setCornerRadius(15);
		ImageLoader.loadImage(iv_artwork, detailHandler.app.image, true, true);
	}

	// hide the artwork overlays when the icon is pre-rendered
	private void updateArtworkOverlays()
	{
		Log.d("AppDetailFragment", "App Detail Icon Pre-rendered: " + Boolean.toString(detailHandler.iconPreRendered));
		if(detailHandler.iconPreRendered) {
			ImageView iv_shadow = (ImageView) findContentView(R.id.app_detail_artwork_shadow);
			ImageView iv_shine = (ImageView) findContentView(R.id.app_detail_artwork_shine);
			iv_shadow.setVisibility(View.GONE);
			iv_shine.setVisibility(View.GONE);
		}
	}
	
	// bind the title for this directory item 
	private void bindTitle() {
		TextView tv_title = (TextView) findContentView(R.id.app_detail_title);
		tv_title.setText(detailHandler.app.title);
		ViewUtil.setTextColorByName(tv_title, ApplicationInstance.getThemePalette().primaryAccent);
	}

	// bind the description for this directory item
	private void bindDescription() {
		TextView tv_summary = (TextView) findContentView(R.id.app_detail_description);
		tv_summary.setText(detailHandler.app.description);
		ViewUtil.setTextColorByName(tv_summary, ApplicationInstance.getThemePalette().secondaryAccent);
	}

	// bind the alternate row for this directory item
	private void bindAlternateRows() {
		// setup the alternate info rows
		TextView tv_alt1 = (TextView) findContentView(R.id.app_detail_alt1);
		TextView tv_alt2 = (TextView) findContentView(R.id.app_detail_alt2);
		tv_alt1.setTextColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().secondaryAccent));
		tv_alt2.setTextColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().secondaryAccent));

		// With one row the text goes in the second field and the first is blanked. With no rows
		// both fields keep their layout text. Rows past the second are not shown.
		if(detailHandler.app.alternateRows.size() == 1)
		{
			tv_alt1.setText("");
			tv_alt2.setText(detailHandler.app.alternateRows.get(0));
		}
		else if(detailHandler.app.alternateRows.size() < 2)
			return;
		else
		{
			tv_alt1.setText(detailHandler.app.alternateRows.get(0));
			tv_alt2.setText(detailHandler.app.alternateRows.get(1));
		}
	}

	// bind the other fields for this directory item
	private void bindOtherFields() {
		// setup the other fields row list
		if ((detailHandler.app.otherFields == null) || (detailHandler.app.otherFields.size() == 0)) {
			hideListView();
		} else {
			// The description and the other-fields list are never both shown: the description is
			// hidden when fields exist, the list otherwise.
			hideDescription();

			OtherFieldsAdapter otherFieldsAdapter = new OtherFieldsAdapter(getActivity(), detailHandler.app.otherFields);
			setListAdapter(otherFieldsAdapter);
			sizeListViewToContent(getListView());
		}
	}
	
	private ApplicationInstance currentInstance = ApplicationInstance.getCurrentInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		setContainerColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().primary));

		// setup the list view for this fragment
		listView = (ListView) view.findViewById(android.R.id.list);

		// update the cardview background color for the other field list
		CardView otherFieldCardView = (CardView) view.findViewById(R.id.otherfields_cardview);
		otherFieldCardView.setCardBackgroundColor(ColorUtil.parseColorOrDefault(ApplicationInstance.getThemePalette().block));
		return view;
	}

	/* (non-Javadoc)
	 * @see com.lanmetra.thechurchapp.handlers.common.HandlerFragment#getLayoutId()
	 */
	@Override
	public int getLayoutId()
	{
		return R.layout.app_detail;
	}
	
	public void setListAdapter(ListAdapter adapter) {
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	@Override
	protected void applyTheme(DisplayOptions displayOptions)
	{
		// The passed options are ignored; theming always comes from the theming instance.
		super.applyTheme(ApplicationInstance.getInstanceForTheming().displayOptions);
	}

	public ListView getListView() {
		return listView;
	}

	/**
	 * Every view is bound before showContent makes the content visible.
	 */
	@Override
	public void onDataRefreshed()
	{
		// this will bind our data to our layout
		bindTitle();
		updateArtworkOverlays();
		loadArtwork();
		setupStartButton();
		bindDescription();
		bindAlternateRows();
		bindOtherFields();
		showContent();
	}
}
