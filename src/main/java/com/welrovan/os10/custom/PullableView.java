/*
 * Builds a full-size panel from the pullable_layout resource that shows either a drag area or a
 * page indicator, with a blurred slice of the home-screen wallpaper behind it. Every constructor
 * runs initView, which inflates the layout, looks up the three child views and starts in drag
 * mode. updatePullableType and updatebackground can then be called at any time, and both rely on
 * the child fields that bindView fills in.
 */
package com.welrovan.os10.custom;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrovan.os10.R;
import com.welrovan.os10.ultil.Ultility;

import jp.wasabeef.blurry.Blurry;

import me.relex.circleindicator.CircleIndicator;

/**
 * Create UI by XML
 */
public class PullableView extends LinearLayout {

    /**
     * Child views that bindView looks up in the inflated layout; they are public so outside code
     * can use them directly.
     */
    public FrameLayout fl_drag;
    public CircleIndicator indicator;
    public ImageView pullable_background;
    private View rootView;

    public PullableView(Context context) {
        super(context);
        initView();
    }

    public PullableView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PullableView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void bindView() {
        fl_drag = rootView.findViewById(R.id.fl_drag);
        indicator = rootView.findViewById(R.id.indicator);
        pullable_background = rootView.findViewById(R.id.pullable_background);
    }

    private void initView() {
        this.removeAllViews();
        // Inflating with a null parent drops the layout_ sizes of the layout's root, so the params
        // on the next lines make it fill this view instead.
        rootView = ((LayoutInflater) (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.pullable_layout, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(rootView, params);
        bindView();
        // Must come after bindView, since it uses indicator and fl_drag.
        updatePullableType(true);
    }

    public void updatebackground(int viewHeight) {
        Bitmap bitmap;
        Bitmap new_bitmap;
        try {
            WallpaperManager myWallpaperManager
                    = WallpaperManager.getInstance(getContext().getApplicationContext());
            Drawable wallpaperDrawable = myWallpaperManager.getDrawable();
            bitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();
            bitmap = Bitmap.createScaledBitmap(bitmap, Ultility.getScreenWidth(getContext()), Ultility.getScreenHeight(getContext()), false);
            // Takes the bottom viewHeight rows of the screen-sized wallpaper, e.g. 1920 - 300 =
            // 1620. If the view is as tall as the screen or taller, the whole wallpaper is taken.
            int scaleBitmapHeight = bitmap.getHeight() - viewHeight;
            if (scaleBitmapHeight <= 0) {
                scaleBitmapHeight = 0;
                viewHeight = bitmap.getHeight();
            }
            // With no density set, the cropped copy made from this bitmap is drawn at its pixel
            // size and is not rescaled for screen density.
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            new_bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    scaleBitmapHeight,
                    bitmap.getWidth(),
                    viewHeight
            );
            // Any failure here, such as a wallpaper that is not a BitmapDrawable or a view not yet
            // laid out, is swallowed and leaves the old background in place.
            Blurry.with(getContext()).radius(20).sampling(2).from(new_bitmap).into(pullable_background);
        } catch (Exception e){

        }

    }

    /**
     * true shows the drag frame and hides the indicator, and false does the reverse, so exactly
     * one of the two is visible after any call.
     */
    public void updatePullableType(boolean isPullableType) {
        if (isPullableType) {
            indicator.setVisibility(GONE);
            fl_drag.setVisibility(VISIBLE);
        } else {
            indicator.setVisibility(VISIBLE);
            fl_drag.setVisibility(GONE);
        }
    }

}
