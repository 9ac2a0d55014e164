/*
 * Reveals list rows one after another on first display: each row bound before any scroll or item
 * reset is hidden, recorded at its list position, and shown through an enter animation. A chain
 * starts at a recorded position, and each animation's start posts the next position to the
 * handler. Empty slots are skipped, and the chain stops when it passes the last recorded view.
 * Animating stays off unless a subclass makes isAnimatable return true, never runs on tablets, and
 * stops once hasScrolled is set, which both setItems and the first scroll-state change do.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.table.ListAdapter2;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.glide.GlideRequestManager;

import java.util.ArrayList;
import java.util.List;

public class AnimatedListAdapter<T> extends ListAdapter2<T> {

    /**
     * Views indexed by list position; null entries are padding for positions that were never
     * recorded.
     */
    private List<View> views = new ArrayList<View>();
    private Handler handler = new Handler();
    /**
     * Once true, shouldAnimate returns false, so later binds are no longer recorded; nothing here
     * sets it back to false.
     */
    public boolean hasScrolled = false;
    /**
     * True while a chain of posted animations is running, so a newly recorded view does not start
     * a second chain.
     */
    private boolean animating = false;
    private Context context = null;

    protected View.OnClickListener itemClickListener = null;
    protected int layoutResId;

    public AnimatedListAdapter(Context context, AbsListView listView, View.OnClickListener itemClickListener, GlideRequestManager requestManager, int layoutResId, List<T> items) {
        super(context, requestManager, layoutResId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.itemClickListener = itemClickListener;

        if (listView != null) {
            // Clears any item click listener on the list; the click listener passed in is only
            // stored here for subclasses.
            listView.setOnItemClickListener(null);

            // The scroll listener is attached only when animation applies at construction, so with
            // animation off, scrolling leaves hasScrolled untouched.
            if (shouldAnimate()) {
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        hasScrolled = true;
                    }
                });
            }
        }
    }

    @Override
    public void setItems(List<T> items, boolean isUpdating) {
        // A new item set stops animation for any rows bound afterwards.
        hasScrolled = true;
        super.setItems(items, isUpdating);
    }

    /**
     * Ends the chain once position is past the recorded views; for example, with 5 recorded views,
     * position 5 clears animating.
     */
    private void runAnimationAt(final int position) {
        if (views != null && position < views.size()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startItemAnimation(position);
                }
            });
        }
        else {
            animating = false;
        }
    }

    private void addAnimatedView(int position, View view) {
        // Only positions not yet recorded are taken, so rebinding a row or filling a padded slot
        // never animates it. Example: with 2 recorded views, binding position 4 adds nulls at 2
        // and 3, then the view at 4.
        if (views != null && views.size() < position + 1) {
            // Hidden until its animation starts, so the row does not appear before its turn in the
            // chain.
            if (view != null)
                view.setVisibility(View.INVISIBLE);

            // pad with empty slots so the view lands at its list position
            for (int i = views.size(); i < position; i++) {
                views.add(null);
            }

            views.add(position, view);

            // A recorded view starts the chain at its position unless the chain is still running
            // and reaches it anyway. The animation work itself is posted to handler's looper.
            if (!animating) {
                animating = true;
                runAnimationAt(position);
            }
        }
    }

    private void startItemAnimation(final int position) {
        final View itemView = views.get(position);
        if (itemView != null) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), getAnimationResId());
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (itemView != null)
                        itemView.setVisibility(View.VISIBLE);
                    // The next row is started when this one begins, not when it ends, so rows
                    // follow each other one handler message apart rather than one animation length
                    // apart.
                    runAnimationAt(position+1);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {}
            });
            itemView.startAnimation(anim);
        }
        else {
            // Padded null slots are skipped so the chain keeps going.
            runAnimationAt(position+1);
        }
    }

    private boolean shouldAnimate() {
        return isAnimatable() && !hasScrolled && !DeviceUtil.isTablet(context);
    }

    protected boolean isAnimatable() {
        return false;
    }

    /**
     * Subclasses can return another animation resource for the enter effect.
     */
    protected int getAnimationResId() {
        return R.anim.list_item_enter;
    }

    @Override
    protected void bindView(int position, View v, T item) {
        super.bindView(position, v, item);

        // Checked on every bind, so rows bound after a scroll or setItems are not animated.
        if (shouldAnimate())
            addAnimatedView(position, v);
    }
}
