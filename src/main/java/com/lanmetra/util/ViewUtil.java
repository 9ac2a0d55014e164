/*
 * Static helpers for Android views: unit conversion, inflation, text setting with hide-when-empty
 * and markdown or HTML parsing, visibility with fade animations, tinting, and recursive release of
 * view trees. animateVisibility and isShown share visibilityAnimations, keyed by view hash code.
 * Because of that, isShown reports the target of a fade still in progress rather than the view's
 * current state. Methods that look up a child call findViewById on the passed view, so that view
 * must be non-null.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.TheChurchApp;

import in.uncod.android.bypass.Bypass;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewUtil {
    private static String tag = "ViewUtil";

    public static float dimenToDp(Context context, int dimenId) {
        float density = context.getResources().getDisplayMetrics().density;
        float dimen = context.getResources().getDimension(dimenId);
        // Pixels divided by density give dp; for example, 48 px at density 2.0 gives 24.
        return dimen / density;
    }

    public static int getStatusBarHeight() {
        Context context = AppUtil.getAppContext();
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; when that resource is
        // absent, 0 is returned.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int dpToPixels(double dps) {
        Resources r = AppUtil.getAppContext().getResources();
        // The cast truncates, so 10.5 dp at density 1.5 gives 15.75 and then 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dps, r.getDisplayMetrics());
    }

    public static View inflateLayout(int layoutResourceId, ViewGroup parent, Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null parent, LayoutInflater attaches the new layout to it and returns the
        // parent rather than the inflated root.
        return inflater.inflate(layoutResourceId, parent);
    }

    public static void setBindingScale(ViewDataBinding binding, int fractionId) {
        if (binding == null) return;

        TypedValue outValue = new TypedValue();
        Resources resources = TheChurchApp.getAppContext().getResources();
        resources.getValue(fractionId, outValue, true);
        float value = outValue.getFloat();
        int screenWidth = DeviceUtil.getScreenWidth();
        // The scale is the screen width times the resource's float value; for example, 1080 × 0.5
        // sets BR.scale to 540.
        binding.setVariable(BR.scale, (int)(screenWidth * value));
    }

    public static void setViewAlpha(View view, float alpha) {
        if (view != null) view.setAlpha(alpha);
    }

    public static void setTextAppearance(View view, int resId) {
        if (!(view instanceof TextView)) return;
        TextView textView = (TextView)view;
        // Android M added the context-free overload, and older versions need the application
        // context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(resId);
        } else {
            //noinspection deprecation
            textView.setTextAppearance(AppUtil.getAppContext(), resId);
        }
    }

    public static void setChildTextSize(View view, int id, float sizeDp) {
        View t = view.findViewById(id);
        // TextView.setTextSize(float) takes the value in scaled pixels.
        if (t instanceof TextView) ((TextView)t).setTextSize(sizeDp);
    }

    public static void setChildTextColor(View view, int id, int color) {
        View r = view.findViewById(id);
        if (r != null) setTextColor(r, color);
    }

    public static void setChildTextColorByName(View view, int id, String colorName) {
        View r = view.findViewById(id);
        if (r != null) setTextColorByName(r, colorName);
    }

    public static void setTextColorByName(View view, String colorName) {
        if (view == null || !(view instanceof TextView)) return;
        int color = ColorUtil.parseColorOrDefault(colorName);
        ((TextView)view).setTextColor(color);
    }

    public static void setVisible(View view, boolean visible) {
        // A hidden view becomes GONE, with no animation and no change to its enabled state.
        setVisibility(view, visible, View.GONE, false);
    }

    public static void setVisibility(View view, boolean visible, int visibleIfFalse, boolean animated) {
        if (view == null) return;
        view.setVisibility(visible ? View.VISIBLE : visibleIfFalse);
        // When animated is true, the enabled state follows visibility, so a hidden view stops
        // taking input.
        if (animated) view.setEnabled(visible);
    }

    /**
     * Maps a view's hash code to the target visibility of its latest fade. The entry is removed
     * when the matching fade ends.
     */
    private static HashMap<Integer, Boolean> visibilityAnimations = new HashMap<>();
    public static void animateVisibility(final View view, final boolean visible, Context context) {
        // isShown already returns a running fade's target, so repeated calls in the same direction
        // don't restart the fade.
        if (context != null && view != null && visible != isShown(view)) {
            int viewId = view.hashCode();
            visibilityAnimations.put(viewId, visible);

            int anim;
            if (visible) {
                // Fade-in needs the view visible first to be drawn. Fade-out leaves the view
                // visible until the animation ends.
                view.setVisibility(View.VISIBLE);
                anim = android.R.anim.fade_in;
            } else {
                anim = android.R.anim.fade_out;
            }

            Animation fadeAnimation = AnimationUtils.loadAnimation(context, anim);
            final int hash = viewId;
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE rather than GONE keeps the faded view's layout space.
                    if (!visible) view.setVisibility(View.INVISIBLE);

                    boolean oldAction = visibilityAnimations.containsKey(hash);
                    // The entry is removed only if it still holds this fade's target. For example,
                    // if a fade-out is followed by a fade-in, the fade-out's end sees true ≠ false
                    // and keeps the fade-in's entry.
                    if (oldAction && visibilityAnimations.get(hash) == visible)
                        visibilityAnimations.remove(hash);
                }
            });

            view.startAnimation(fadeAnimation);
        }
    }

    public static void tintCheckBox(CheckBox box, int tintColor) {
        // Unchecked boxes use the tint at 40% alpha.
        int tintColorInactive = ColorUtil.withAlpha(tintColor, 0.4f);
        ColorStateList tintStates = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_checked}
        }, new int[]{tintColor, tintColorInactive});

        Drawable checkMark = CompoundButtonCompat.getButtonDrawable(box);
        // Wrapping lets DrawableCompat apply the tint list on older API levels.
        checkMark = DrawableCompat.wrap(checkMark);
        DrawableCompat.setTintList(checkMark, tintStates);
        box.setButtonDrawable(checkMark);
    }

    public static void setSeekBarProgressTint(SeekBar seekBar, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return; // Not supported
        if (seekBar == null) return;

        // The empty state set matches every state, so one color applies throughout.
        ColorStateList colorState = new ColorStateList(new int[][] { emptyStateSet }, new int[] { color });
        seekBar.setProgressTintList(colorState);
    }

    public static void setSeekBarThumbTint(SeekBar seekBar, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return; // Not supported
        if (seekBar == null) return;

        ColorStateList colorState = new ColorStateList(new int[][] { emptyStateSet }, new int[] { color });
        seekBar.setThumbTintList(colorState);
    }

    /**
     * State sets for the tint lists; a negated attribute matches only when that state is absent.
     */
    private static final int[] disabledStateSet = new int[] { -android.R.attr.state_enabled, };
    private static final int[] pressedStateSet = new int[] { android.R.attr.state_pressed, };
    private static final int[] focusedStateSet = new int[] { android.R.attr.state_focused, };
    private static final int[] emptyStateSet = new int[] { };
    public static void setBackgroundTint(View view, int color) {
        if (view == null) return;

        ColorStateList list;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // From Android O onward, one color is used for every state.
            list = ColorStateList.valueOf(color);
        } else {
            ArrayList<int[]> stateSets = new ArrayList<>();
            ArrayList<Integer> colorSets = new ArrayList<>();
            boolean hasSufficientContrast = ColorUtil.hasSufficientContrast(color, Color.WHITE);
            boolean useElevation = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
            // Disabled alpha is 30% of the color's alpha when it contrasts with white, else 26%.
            // For an opaque color with contrast, round(255 × 0.30) gives 77.
            int disabledColor = ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * (hasSufficientContrast ? 0.30f : 0.26f)));

            // Before Lollipop, pressed and focused states get an overlay color too.
            stateSets.add(disabledStateSet);
            colorSets.add(disabledColor);
            if (useElevation) {
                // Pressed and focused use 20% white over the color when it contrasts with white,
                // else 20% black.
                int rippleColor = ColorUtils.compositeColors(ColorUtil.withAlpha(hasSufficientContrast ? Color.WHITE : Color.BLACK, 0.20f), color);
                stateSets.add(pressedStateSet);
                colorSets.add(rippleColor);
                stateSets.add(focusedStateSet);
                colorSets.add(rippleColor);
            }

            // ColorStateList uses the first matching entry, so the catch-all empty set must come
            // last.
            stateSets.add(emptyStateSet);
            colorSets.add(color);

            // Copy the lists into the arrays that ColorStateList takes.
            int[][] states = new int[stateSets.size()][];
            int[] colors = new int[colorSets.size()];
            for (int i = 0; i < colors.length; i++) {
                states[i] = stateSets.get(i);
                colors[i] = colorSets.get(i);
            }

            list = new ColorStateList(states, colors);
        }

        ViewCompat.setBackgroundTintList(view, list);
    }

    public static void setProgressTintByName(View view, String colorName) {
        if (view == null || !(view instanceof ProgressBar)) return;
        int color = ColorUtil.parseColorOrDefault(colorName);
        ProgressBar progress = ((ProgressBar)view);
        Drawable indeterminateDrawable = progress.getIndeterminateDrawable();
        // SRC_IN recolors each drawable while keeping its own alpha shape.
        if (indeterminateDrawable != null) indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        Drawable drawable = progress.getProgressDrawable();
        if (drawable != null) drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void setImageTint(View view, int color) {
        if (view == null || !(view instanceof ImageView)) return;
        ((ImageView) view).setColorFilter(color);
    }

    public static boolean isShown(View view) {
        int viewId = view.hashCode();
        // A pending fade target takes precedence over the view's current visibility and alpha.
        if (visibilityAnimations.containsKey(viewId)) return visibilityAnimations.get(viewId);
        // A view counts as shown only when it is VISIBLE and its alpha is above zero.
        return view.getVisibility() == View.VISIBLE && view.getAlpha() > 0;
    }

    public static boolean setChildMarkdownText(View view, int id, CharSequence text, boolean hideIfEmpty) {
        View t = view.findViewById(id);
        if (t instanceof TextView) {
            // A new Bypass instance is built on each call, with gray block quotes and horizontal
            // rules turned off.
            Bypass bypass = new Bypass(AppUtil.getAppContext(), new Bypass.Options().setBlockQuoteColor(Color.GRAY).setHruleEnabled(false));
            CharSequence sequence = text != null ? bypass.markdownToSpannable(text.toString()) : null;
            TextView textView = (TextView)t;
            // LinkMovementMethod makes links in the parsed text respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            return setTextOrHide(textView, sequence, hideIfEmpty);
        }

        return false;
    }

    public static boolean setChildText(View view, int id, CharSequence text, boolean hideIfEmpty) {
        View t = view.findViewById(id);
        if (t instanceof TextView) {
            return setTextOrHide((TextView)t, text, hideIfEmpty);
        }

        return false;
    }

    public static boolean setHtmlText(View view, int id, String html, boolean hideIfEmpty) {
        View t = view.findViewById(id);
        if (t instanceof TextView) {
            TextView textView = (TextView)t;
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            return setTextOrHide(textView, html != null ? Html.fromHtml(html) : null, hideIfEmpty);
        }

        return false;
    }

    /**
     * With hideIfEmpty, the result is true when the text was empty and the view hidden: "" gives
     * GONE and true, while "Hi" gives VISIBLE and false. Without hideIfEmpty the result is true,
     * and a null view gives false.
     */
    public static boolean setTextOrHide(TextView view, CharSequence text, boolean hideIfEmpty) {
        if (view != null) {
            view.setText(text);
            boolean empty = TextUtil.isEmpty(text);
            if (hideIfEmpty) {
                view.setVisibility(empty ? View.GONE : View.VISIBLE);
                return empty;
            }
            return true;
        } else {
            return false;
        }
    }

    public static void releaseView(View view) {
        if (view == null) return;
        if (view.getBackground() != null) {
            Drawable background = view.getBackground();
            // Clearing the callback stops the background drawable from calling back into this
            // view.
            background.setCallback(null);
        }

        if (view instanceof ViewGroup) {
            // Children are released depth-first before their parent clears them.
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View child = ((ViewGroup)view).getChildAt(i);
                releaseView(child);
            }

            // Some ViewGroups, such as AdapterView, throw on removeAllViews, and the exception is
            // ignored here.
            try {
                ((ViewGroup)view).removeAllViews();
            } catch (Exception ex) {
            }
        }
    }

    public static void setTextColor(View view, int color) {
        if (view == null || !(view instanceof TextView)) return;
        ((TextView)view).setTextColor(color);
    }

    public static void setLayoutSize(View view, int width, int height) {
        if (view == null) return;
        // The view must already have layout params, or the field writes below fail.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setBackgroundTintByName(View view, String colorName) {
        int color = ColorUtil.parseColorOrDefault(colorName);
        setBackgroundTint(view, color);
    }

    public static void styleAsParagraph(View view, int textViewId) {
        // textViewId must name a TextView whose layout params are MarginLayoutParams, or the casts
        // throw.
        TextView textView = ((TextView)view.findViewById(textViewId));
        // No extra spacing is added, and lines are set at a 1.2 multiplier.
        textView.setLineSpacing(0, 1.2f);
        textView.setGravity(Gravity.LEFT);
        ViewGroup.MarginLayoutParams params = ((ViewGroup.MarginLayoutParams)textView.getLayoutParams());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.setMargins(0, 0, 0, 0);
        textView.setLayoutParams(params);
    }
}
