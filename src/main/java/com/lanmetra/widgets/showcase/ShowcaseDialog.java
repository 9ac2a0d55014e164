/*
 * Shows a showcase or prompt card in a retained DialogFragment, filled from a content handler
 * given directly or taken from a trigger item. show() adds the fragment, and onCreateView inflates
 * the layout, fills in the title, body, image and up to two buttons, then starts the enter
 * animation once the main queue goes idle. A button tap records the chosen navigation item, plays
 * the exit animation in reverse order and dismisses the dialog when that animation ends. onDismiss
 * then reports the trigger, clears the app-wide active showcase handler and navigates to the
 * chosen item.
 */
package com.lanmetra.widgets.showcase;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.trigger.TriggerItem;

public class ShowcaseDialog extends DialogFragment {
	//========================================================================================================
	// NESTED
	//========================================================================================================

	public enum ButtonRole {
		/**
		 * NONE selects no item, PRIMARY maps to items index 0 and SECONDARY to index 1 in
		 * selectItem.
		 */
		NONE, PRIMARY, SECONDARY
	}

	//========================================================================================================
	// FIELDS
	//========================================================================================================

	private LayoutAnimationController animationController = null;
	/**
	 * Only the two-argument constructors set this, so an instance made with the no-argument
	 * constructor has a null context and show() does nothing.
	 */
	private Context context = null;
	/**
	 * Each two-argument constructor sets only one of triggerItem and contentHandler;
	 * getContentHandler prefers contentHandler.
	 */
	private TriggerItem triggerItem = null;
	private ShowcaseContentHandler contentHandler = null;
	/**
	 * Set on the first onCreateView, so a retained instance whose view is rebuilt does not replay
	 * the enter animation.
	 */
	private boolean animated = false;
	/**
	 * Blocks repeated taps during the exit animation from restarting it or changing the selection.
	 */
	private boolean itemChosen = false;
	/**
	 * Read and then cleared in onDismiss, so navigation happens at most once per selection.
	 */
	private NavigationItem selectedItem = null;
	private ViewGroup rootView = null;

	//========================================================================================================
	// CONSTRUCTOR
	//========================================================================================================

	public ShowcaseDialog() {
		// With neither source set, onActivityCreated dismisses this instance at once.
		setRetainInstance(true);
	}

	public ShowcaseDialog(Context context, TriggerItem triggerItem) {
		setRetainInstance(true);
		this.context = context;
		this.triggerItem = triggerItem;
	}

	public ShowcaseDialog(Context context, ShowcaseContentHandler contentHandler) {
		setRetainInstance(true);
		this.context = context;
		this.contentHandler = contentHandler;
	}

	//========================================================================================================
	// METHODS
	//========================================================================================================

	private void selectItem(ButtonRole which) {
		// Example: PRIMARY with one item gives index 0 and selects items[0]; SECONDARY with one
		// item gives index 1, fails the size check, and the dialog exits without navigating.
		if (!itemChosen) {
			ShowcaseContentHandler contentHandler = getContentHandler();
			if (contentHandler != null && contentHandler.items != null) {
				int index = -1;
				if (which == ButtonRole.PRIMARY) {
					index = 0;
				} else if (which == ButtonRole.SECONDARY) {
					index = 1;
				}
				if (index >= 0 && contentHandler.items.size() > index) {
					selectedItem = contentHandler.items.get(index);
				}
			}

			// Runs even for NONE, so the plain button only closes the dialog.
			animateExit();
			itemChosen = true;
		}
	}

	private void animateEnter() {
		// trigger the enter layout animation
		final ViewGroup content = (ViewGroup) rootView.findViewById(R.id.showcase_content);
		if (content != null) {
			// Hidden until the idle handler runs, so no frame of unanimated content appears before
			// the enter animation.
			rootView.setVisibility(View.INVISIBLE);

			// run the animation once the message queue is idle
			context.getMainLooper();
			// myQueue is the queue of the calling thread, which is the UI thread inside
			// onCreateView; returning false removes the handler after a single run.
			Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
				@Override
				public boolean queueIdle() {
					rootView.setVisibility(View.VISIBLE);

					// create enter animation for views in layout
					Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.showcase_content_enter);
					// delay the start of the animation
					a.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 99);
					// 33 ms between children, expressed as a fraction of the animation duration
					float delayPercent = 33 / ((float) a.getDuration());
					// The delay is a fraction of the child duration, e.g. a 330 ms animation gives
					// 33/330 = 0.1, so each child starts 33 ms after the one before it.
					animationController = new LayoutAnimationController(a, delayPercent);

					// apply zoom anim
					content.setLayoutAnimation(animationController);
					content.startLayoutAnimation();

					// fade in halo
					final ShowcaseHaloView halo = (ShowcaseHaloView) rootView.findViewById(R.id.halo);
					if (halo != null) {
						// The rect is null when the dialog was built from a content handler alone,
						// with no trigger.
						halo.targetRect = triggerItem != null ? triggerItem.targetViewRect : null;
						halo.fadeIn();
					}

					return false;
				}
			});
		}
	}

	private void animateExit() {
		// trigger the exit layout animation
		final ViewGroup content = (ViewGroup) getView().findViewById(R.id.showcase_content);
		if (content != null) {

			// run the animation once the message queue is idle
			context.getMainLooper();
			Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
				@Override
				public boolean queueIdle() {
					// create exit animation for views in layout
					Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.showcase_content_exit);
					// Keeps the children in their end state, so they do not snap back into view
					// before dismiss runs.
					a.setFillAfter(true);
					// delay the start of the animation
					a.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 33);
					// 33 ms between children, expressed as a fraction of the animation duration
					float delayPercent = 33 / ((float) a.getDuration());
					animationController = new LayoutAnimationController(a, delayPercent);
					// Reverse order makes the last child leave first, mirroring the enter
					// sequence.
					animationController.setOrder(LayoutAnimationController.ORDER_REVERSE);

					// apply shrink animation
					content.clearAnimation();
					content.setLayoutAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							// wait for the exit animation to end and then dismiss the dialog once the queue is idle
							context.getMainLooper();
							Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
								@Override
								public boolean queueIdle() {
									// Dismissing leads to onDismiss, which performs the navigation
									// for the selected item.
									dismiss();
									return false;
								}
							});
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationStart(Animation animation) {

						}
					});

					// fade out halo
					final ShowcaseHaloView halo = (ShowcaseHaloView) getView().findViewById(R.id.halo);
					if (halo != null) {
						halo.fadeOut();
					}

					// The listener is attached before the animation starts, so its end callback
					// fires.
					content.setLayoutAnimation(animationController);
					content.startLayoutAnimation();
					return false;
				}
			});
		}
	}

	/**
	 * The explicit handler wins over the trigger's; the cast throws ClassCastException if the
	 * trigger holds another handler type.
	 */
	public ShowcaseContentHandler getContentHandler() {
		if (contentHandler != null) {
			return contentHandler;
		} else if (triggerItem != null) {
			return (ShowcaseContentHandler) triggerItem.getHandler();
		}
		return null;
	}

	public void show() {
		// Any context other than a FragmentActivity is silently ignored.
		if (context instanceof FragmentActivity) {
			FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
			// commit even when app state has been saved
			ft.add(this, "ShowcaseDialog");
			// The fragment is added without a container view, so the dialog window is its only UI.
			ft.commitAllowingStateLoss();
		}
	}

	//========================================================================================================
	// DIALOG EVENTS
	//========================================================================================================

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Guards instances that have no content source, such as one made with the no-argument
		// constructor.
		if (triggerItem == null && contentHandler == null) {
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// remove the default layout animation (form 'Dialog Fragment') to only use what we specify (in onCreateView below)
		return new Dialog(getActivity(), R.style.TransparentTheme_NoWindowAnimation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ShowcaseContentHandler content = getContentHandler();

		int layoutId = R.layout.showcase;
		// The PROMPT style selects the prompt card layout; every other style, or no handler at
		// all, uses the showcase layout.
		if (content != null && content.getStyle() == ShowcaseContentHandler.Style.PROMPT) {
			layoutId = R.layout.prompt;
		}
		rootView = (ViewGroup) ViewUtil.inflateLayout(layoutId, null, getActivity());
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (content == null) {
			// With no content, the bare layout is returned without text, buttons or the enter
			// animation.
			return rootView;
		}

		// fix overlapping (white) border of prompt
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && layoutId == R.layout.prompt) {
			View card = rootView.findViewById(R.id.card);
			if (card != null) {
				card.setClipToOutline(false);
			}
		}

		// update text content
		ViewUtil.setChildText(rootView, R.id.title, content.title, true);
		ViewUtil.setChildText(rootView, R.id.body, content.body, true);

		// show/hide image based on availability
		ImageView image = (ImageView) rootView.findViewById(R.id.image);
		if (image != null) {
			image.setImageBitmap(content.bitmap);
		}
		// The image container collapses when there is no bitmap.
		ViewUtil.setVisible(rootView.findViewById(R.id.image_container), content.bitmap != null);

		// set dimmer to use target-view rect as its mask
		final ShowcaseHaloView halo = (ShowcaseHaloView) rootView.findViewById(R.id.halo);
		// Only on recreation: animated is already true, so animateEnter will not set the halo rect
		// again, and it is set once the trigger's target view is ready.
		if (savedInstanceState != null && triggerItem != null && halo != null) {
			triggerItem.setActionForOnPreparedTargetView(getActivity(), new TriggerItem.PreparedCallback() {
				@Override
				public void onTargetViewPrepared() {
					final ShowcaseHaloView halo = (ShowcaseHaloView) rootView.findViewById(R.id.halo);
					if (halo != null) {
						halo.targetRect = triggerItem.targetViewRect;
						halo.invalidate();
					}
				}
			});
		}

		// hookup buttons to select values
		Button button;
		// Tracks whether the primary button was wired, so that it is hidden otherwise.
		boolean hasPrimary = false;

		button = (Button) rootView.findViewById(R.id.button);
		if (button != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectItem(ButtonRole.NONE);
				}
			});
		}

		button = (Button) rootView.findViewById(R.id.button_primary);
		// Needs at least one item; with an empty or null list the primary button stays hidden.
		if (button != null && content.items != null && content.items.size() > 0) {
			hasPrimary = true;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectItem(ButtonRole.PRIMARY);
				}
			});
			button.setText(content.items.get(0).getName());
			// color the button to match the prompt palette (unless low-contrast against white)
			int bgColor = ColorUtil.parseColorOrDefault(content.displayOptions != null ? content.displayOptions.getPalette("brand").primary : null);
			// A result of 0 counts as no usable color; colors that contrast poorly with white also
			// fall back to dark gray.
			if (bgColor == 0 || !ColorUtil.hasSufficientContrast(bgColor, Color.WHITE)) {
				// default to dark gray
				bgColor = ColorUtil.parseColorOrDefault("#323233");
			}
			ViewUtil.setBackgroundTint(button, bgColor);
		}
		ViewUtil.setVisible(button, hasPrimary);

		button = (Button) rootView.findViewById(R.id.button_secondary);
		boolean hasSecondary = false;
		// The secondary button needs at least two items and shows the name of the second.
		if (button != null && content.items != null && content.items.size() > 1) {
			hasSecondary = true;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectItem(ButtonRole.SECONDARY);
				}
			});
			button.setText(content.items.get(1).getName());
		}
		ViewUtil.setVisible(button, hasSecondary);

		// fun with animations...
		if (!animated) {
			animated = true;
			animateEnter();
		}

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the dialog from sending a dismiss when its view is
		// torn down on a configuration change, which would otherwise dismiss the retained
		// fragment.
		if (getDialog() != null && getRetainInstance()) {
			// we want to retain this dialog across orientation changes...
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if (triggerItem != null) {
			// Reports the dismissal so the trigger manager can account for this trigger.
			ApplicationInstance.getCurrentInstance().getTriggerManager().onTriggerDismissed(triggerItem);
		}
		// Clears the active showcase reference on the root instance whether or not anything was
		// selected.
		ApplicationInstance.getRootInstance().activeShowcaseHandler = null;

		if (selectedItem != null) {
			NavigationHandler navHandler = selectedItem.getNavigationHandler();
			if (navHandler != null) {
				navHandler.navigate(this.getContext());
			}
			// Cleared after navigating, so a later dismiss callback cannot navigate again.
			selectedItem = null;
		}
	}
}
