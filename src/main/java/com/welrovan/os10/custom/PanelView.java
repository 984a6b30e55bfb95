/*
 * Builds a full-screen panel with three swipeable pages and an app search screen, drawn over a
 * blurred copy of the device wallpaper. Tapping the search field switches to search mode: the
 * pages hide, a cancel label animates open, and the launcher apps load on a background thread into
 * rawSearchData, which performSearch filters into searchData for a four-column grid. Requests to
 * the host go out as local broadcasts on BROADCAST_FROM_PANEL_VIEW, tagged by BROADCAST_ACTION, or
 * through a NotificationListenerCallback. Notification rows arrive through onUpdateNotifyData,
 * which fills the shared models list that NotifyAdapter reads. While a notification row is swiped
 * open, paging of the pager is switched off.
 */
package com.welrovan.os10.custom;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.welrovan.os10.Config;
import com.welrovan.os10.R;
import com.welrovan.os10.fake_fragment.GeneralTab;
import com.welrovan.os10.fake_fragment.SmartControlCenter;
import com.welrovan.os10.model.ItemApp;
import com.welrovan.os10.model.NotifyModel;
import com.welrovan.os10.service.NotificationService;
import com.welrovan.os10.ultil.Ultility;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

/**
 * Every constructor calls initView at once, so the Context passed in must be able to supply a
 * layout inflater and a wallpaper manager.
 */
public class PanelView extends FrameLayout {

    /**
     * Action of every local broadcast this view sends; receivers read the BROADCAST_ACTION extra
     * to tell the requests apart.
     */
    public static String BROADCAST_FROM_PANEL_VIEW = "BROADCAST_FROM_PANEL_VIEW";
    /**
     * Extra key whose value names the request, either BROADCAST_CLOSE_PANEL_AND_OPEN_APP or
     * BROAD_CAST_ACTION_REQUEST_UPDATE_WINDOW_PARAM.
     */
    public static String BROADCAST_ACTION = "PanelView.BROADCAST_ACTION";

    /**
     * Sent when a search result is tapped; the chosen app's package name travels under
     * BROADCAST_DATA.
     */
    public static String BROADCAST_CLOSE_PANEL_AND_OPEN_APP = "PanelView.BROADCAST_CLOSE_PANEL_AND_OPEN_APP";

    /**
     * Sent on each switch between search mode and swipe mode, so the receiver can adjust the
     * window that holds this view.
     */
    public static String BROAD_CAST_ACTION_REQUEST_UPDATE_WINDOW_PARAM = "PanelView.BROAD_CAST_ACTION_REQUEST_UPDATE_WINDOW_PARAM";

    /**
     * Extra key for the payload of BROADCAST_CLOSE_PANEL_AND_OPEN_APP, a package name string.
     */
    public static String BROADCAST_DATA = "PanelView.BROADCAST_DATA";

    public StatusBar subStatusBar;
    public StoppableViewPager panel_pager;
    /**
     * adapter, onUpdateNotifyDataCallback and onUpdateDateTimeCallback all point at the same
     * SlideAdapter instance, assigned in initView.
     */
    public SlideAdapter adapter;
    public OnUpdateNotifyDataCallback onUpdateNotifyDataCallback;
    public UpdateDateTimeCallback onUpdateDateTimeCallback;

    /**
     * Set by the host. Every use checks it for null, so with no listener the open and clear
     * requests are dropped silently.
     */
    public NotificationListenerCallback notificationListenerCallback;

    public EditText edt_search;
    public LinearLayout ll_content_container;
    private LinearLayout ll_search_container;
    public TextView tv_cancel_search;

    private FrameLayout fl_parent_container;

    public TextView tv_no_app_found;
    public RecyclerView search_rv;
    public SearchAdapter searchAdapter;
    public ImageView imv_background;

    private LinearLayout ll_search_space_left;
    

    /**
     * True between changeToSearchMode and changeToSwipeMode; the cancel label and the left spacer
     * only leave search mode while it is true.
     */
    public boolean isInSearchMode;

    /**
     * Natural width of the cancel label, measured once after the first layout, and zero before
     * that. The search animation grows the label up to this width.
     */
    public int cancelSearchTvMaxWidth;

    public PanelView(@NonNull Context context) {
        super(context);
        initView();
    }

    public PanelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PanelView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private View rootView;
    /**
     * Inflates panel_view_layout into this frame and wires the children. The order matters:
     * setupHideKeyboardWhenTouchOutside skips tv_cancel_search by reference, so that field must
     * already be assigned when the walk runs.
     */
    private void initView(){
        // Clears the frame so that it holds only the freshly inflated root.
        removeAllViews();
        rootView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.panel_view_layout, null);
        this.addView(rootView);

        fl_parent_container = rootView.findViewById(R.id.fl_parent_container);

        imv_background = rootView.findViewById(R.id.imv_background);

        ll_content_container = rootView.findViewById(R.id.ll_content_container);
        panel_pager = rootView.findViewById(R.id.panel_pager);
        // A limit of five is more than the adapter's three pages, so pages are not destroyed once
        // created, and generalTab, notifyAdapter and the notification views stay set for the
        // callbacks.
        panel_pager.setOffscreenPageLimit(5);
        adapter = new SlideAdapter(getContext());
        onUpdateDateTimeCallback = adapter;
        onUpdateNotifyDataCallback = adapter;
        panel_pager.setAdapter(adapter);

        subStatusBar = rootView.findViewById(R.id.subStatusBar);
        ViewGroup.LayoutParams params = subStatusBar.getLayoutParams();
        // Forces the height to Config.STATUS_BAR_DEFAULT_HEIGHT, whatever the layout file says.
        params.height = Config.STATUS_BAR_DEFAULT_HEIGHT;
        subStatusBar.setLayoutParams(params);

        // INVISIBLE, not GONE, so the image keeps its space in the status bar layout.
        subStatusBar.imv_background_status_bar.setVisibility(View.INVISIBLE);

        edt_search = rootView.findViewById(R.id.edt_search);
        edt_search.clearFocus();
        // With TYPE_NULL a tap does not open the soft keyboard. The text input type is set only
        // when the search-mode animation ends, and TYPE_NULL returns when the swipe-mode animation
        // ends.
        edt_search.setInputType(InputType.TYPE_NULL);
        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every text change against whatever rawSearchData holds now. Text
                // typed while the app list is still loading is filtered again by the load
                // callback.
                performSearch(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The click calls changeToSearchMode even when search mode is already on, which restarts
        // the animation and reloads the app list.
        edt_search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToSearchMode();
            }
        });

        tv_cancel_search = rootView.findViewById(R.id.tv_cancel_search);
        tv_cancel_search.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isInSearchMode)
                    changeToSwipeMode();
            }
        });

        // One-shot listener. After the first layout it stores the label's natural width, collapses
        // the label to zero width and puts the view into swipe-mode state. It removes itself
        // first, so later layouts, including those the width animation causes, do not reset the
        // width. Below Jelly Bean only the deprecated removal method exists.
        tv_cancel_search.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    tv_cancel_search.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    tv_cancel_search.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                ViewGroup.LayoutParams params = tv_cancel_search.getLayoutParams();
                cancelSearchTvMaxWidth = tv_cancel_search.getWidth();
                params.width = 0;
                tv_cancel_search.setLayoutParams(params);

                isInSearchMode = false;
                ll_content_container.setVisibility(View.VISIBLE);
                ll_search_container.setVisibility(View.GONE);
                edt_search.setCursorVisible(false);
            }
        });

        //search

        tv_no_app_found = rootView.findViewById(R.id.tv_no_app_found);
        search_rv = rootView.findViewById(R.id.search_rv);
        search_rv.setHasFixedSize(true);
        search_rv.setNestedScrollingEnabled(true);
        // Four columns; changeToSearchMode divides the grid width by this span count to size each
        // icon.
        search_rv.setLayoutManager(new GridLayoutManager(getContext(), 4));
        searchAdapter = new SearchAdapter();
        search_rv.setAdapter(searchAdapter);

        ll_search_space_left = rootView.findViewById(R.id.ll_search_space_left);
        ll_search_space_left.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isInSearchMode)
                    changeToSwipeMode();
            }
        });

        ll_search_container = rootView.findViewById(R.id.ll_search_container);

        // Walks the tree once, as it stands now; views added later are not given the touch
        // listener.
        setupHideKeyboardWhenTouchOutside(getContext(), rootView);

        // The blurred background is built once here; updateScreenshot has to be called again to
        // pick up a changed wallpaper.
        updateScreenshot();
    }

    /**
     * Reads the current wallpaper drawable, converts it to a bitmap and scales it to 1.5 times the
     * screen size. For example, a 1080 by 1920 screen gives a 1620 by 2880 bitmap. Blurry then
     * blurs it with radius 20 and sampling 2 into imv_background.
     */
    public void updateScreenshot(){
        WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getContext().getApplicationContext());
        Drawable wallpaperDrawable = myWallpaperManager.getDrawable();
        Bitmap bitmap = Ultility.drawableToBitmap(wallpaperDrawable);
        bitmap = Bitmap.createScaledBitmap(bitmap, (int)(1.5f*Ultility.getScreenWidth(getContext())), (int)(1.5f*Ultility.getScreenHeight(getContext())), false);
        Blurry.with(getContext()).radius(20).sampling(2).from(bitmap).into(imv_background);
    }

    /**
     * Hides the pages, shows the search container and asks the host by broadcast to update the
     * window. It then widens the cancel label over 200 ms and reloads the launcher apps. The
     * keyboard opens only when the animation ends.
     */
    public void changeToSearchMode(){

        Ultility.log("change to search mode");

        isInSearchMode = true;
        ll_content_container.setVisibility(View.GONE);
        ll_search_container.setVisibility(View.VISIBLE);
        edt_search.setCursorVisible(true);

        Intent intent = new Intent(BROADCAST_FROM_PANEL_VIEW);
        intent.putExtra(BROADCAST_ACTION, BROAD_CAST_ACTION_REQUEST_UPDATE_WINDOW_PARAM);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        // Cancelling a running animator also fires its onAnimationEnd, so an interrupted collapse
        // applies its zero width and TYPE_NULL before this animator starts.
        if(currentValueAnimator != null)
            currentValueAnimator.cancel();
        // Starts from the label's current width rather than zero, so a reversal continues from
        // where the label is. For example, with the label at 40 px and a maximum of 120, it
        // animates from 40 to 120.
        currentValueAnimator = ValueAnimator.ofFloat(tv_cancel_search.getWidth(), cancelSearchTvMaxWidth);
        currentValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();

                ViewGroup.LayoutParams params = tv_cancel_search.getLayoutParams();
                params.width = (int)value;
                tv_cancel_search.setLayoutParams(params);
            }
        });
        currentValueAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                ViewGroup.LayoutParams params = tv_cancel_search.getLayoutParams();
                params.width = cancelSearchTvMaxWidth;
                tv_cancel_search.setLayoutParams(params);

                // Only now does the field accept typed text, with suggestions turned off;
                // clearFocus runs before the keyboard is shown.
                edt_search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                edt_search.clearFocus();
                Ultility.showKeyboard(getContext(), edt_search);

                Ultility.log("changeToSearchMode animation end ...");
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // An acceleration factor of 1.5 makes the width change slowly at first and quickly at the
        // end.
        currentValueAnimator.setInterpolator(new AccelerateInterpolator(1.5f));
        currentValueAnimator.setDuration(200);
        currentValueAnimator.start();

        // Drops each old item's icon reference before the list is emptied.
        if(rawSearchData != null) {
            for (int i = 0; i < rawSearchData.size(); i++) {
                if(rawSearchData.get(i).getIcon() != null && !rawSearchData.get(i).getIcon().isRecycled()){
                    if(rawSearchData.get(i).getIcon().isRecycled())
                        continue;
                    rawSearchData.get(i).setIcon(null);
                }
            }
        }

        // The list is emptied and refilled on every entry to search mode, so apps installed or
        // removed since the last entry show up.
        rawSearchData.clear();

        // The icon size is one grid column minus 7 dp. For example, a 1080 px wide grid gives 270
        // px per column, and at 3x density 7 dp is 21 px, which leaves 249.
        loadAllItemApp(getContext(), search_rv.getWidth()/((GridLayoutManager)search_rv.getLayoutManager()).getSpanCount() - Ultility.dpToPx(getContext(),7), new OnSearchItemCallback() {
            @Override
            public void onSearchItemComplete(ArrayList<ItemApp> result) {
                for(ItemApp itemApp : result)
                    rawSearchData.add(itemApp);
                performSearch(edt_search.getText().toString());
            }
        });
    }


    /**
     * The filtered subset shown by SearchAdapter, rebuilt only by performSearch.
     */
    private ArrayList<ItemApp> searchData = new ArrayList<>();
    /**
     * Every launcher app from the latest load, filled only by the callback in changeToSearchMode.
     */
    private ArrayList<ItemApp> rawSearchData = new ArrayList<>();
    /**
     * The load in progress; it is null once its result has been delivered, and a newer load
     * cancels it.
     */
    private AsyncTask<Void,Void,ArrayList<ItemApp>> currentAsyncTask;
    /**
     * The single width animator of the cancel label, shared by both mode switches so that starting
     * one cancels the other.
     */
    private ValueAnimator currentValueAnimator;

    /**
     * Reverses search mode. It restores the pages, sends the same window update broadcast and
     * collapses the cancel label to zero width over 200 ms. The input type and keyboard change
     * only when the animation ends, and the loaded app list is kept.
     */
    public void changeToSwipeMode(){

        Ultility.log("change to swipe mode");

        isInSearchMode = false;
        ll_content_container.setVisibility(View.VISIBLE);
        ll_search_container.setVisibility(View.GONE);
        edt_search.setCursorVisible(false);
        Intent intent = new Intent(BROADCAST_FROM_PANEL_VIEW);
        intent.putExtra(BROADCAST_ACTION, BROAD_CAST_ACTION_REQUEST_UPDATE_WINDOW_PARAM);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        if(currentValueAnimator != null)
            currentValueAnimator.cancel();
        currentValueAnimator = ValueAnimator.ofFloat(tv_cancel_search.getWidth(), 0);
        currentValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();

                ViewGroup.LayoutParams params = tv_cancel_search.getLayoutParams();
                params.width = (int)value;
                tv_cancel_search.setLayoutParams(params);
            }
        });
        currentValueAnimator.addListener(new ValueAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                Ultility.log("changeToSwipeMode animation end ...");

                ViewGroup.LayoutParams params = tv_cancel_search.getLayoutParams();
                params.width = 0;
                tv_cancel_search.setLayoutParams(params);

                // Back to TYPE_NULL, so the next tap on the field enters search mode without
                // opening the keyboard early.
                edt_search.setInputType(InputType.TYPE_NULL);
                edt_search.clearFocus();
                Ultility.hideKeyboard(getContext(), edt_search);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        currentValueAnimator.setInterpolator(new AccelerateInterpolator(1.5f));
        currentValueAnimator.setDuration(200);
        currentValueAnimator.start();
    }


    /**
     * Matches any part of the app name, ignoring case, and an empty query keeps every app. For
     * example, "MA" matches both "Maps" and "Gmail", since each name contains "ma". An empty
     * result, including an empty rawSearchData, shows tv_no_app_found.
     */
    public void performSearch(String query){
        searchData.clear();
        for(int i=0;i< rawSearchData.size();i++){
            if(rawSearchData.get(i).getName().toLowerCase().contains(query.toLowerCase()) || query.equals(""))
                searchData.add(rawSearchData.get(i));
        }
        searchAdapter.notifyDataSetChanged();

        if(searchData.size() == 0)
            tv_no_app_found.setVisibility(VISIBLE);
        else
            tv_no_app_found.setVisibility(GONE);
    }



    /**
     * On a background thread, asks the package manager for every activity that handles ACTION_MAIN
     * in CATEGORY_LAUNCHER. It builds an ItemApp from the label, package name and icon bitmap of
     * each, then hands the list to the callback on the main thread.
     */
    public void loadAllItemApp(final Context context, final int scaleHeight, final OnSearchItemCallback onSearchItemCallback){
        // AsyncTask runs onCancelled instead of onPostExecute for a cancelled task, so a
        // superseded load never reaches its callback.
        if(currentAsyncTask != null)
            currentAsyncTask.cancel(true);

        currentAsyncTask = new AsyncTask<Void, Void, ArrayList<ItemApp>>() {
            @Override
            protected ArrayList<ItemApp> doInBackground(Void... params) {
                PackageManager packageManager = context.getPackageManager();
                ArrayList<ItemApp> arrApps = new ArrayList<ItemApp>();
                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
                    for (ResolveInfo resolveInfo : resolveInfos) {
                        // Each icon is taken as a bitmap, drawn into one when it is not. Any
                        // exception stops the loop and is swallowed by the catch, so the list
                        // returned holds only the apps read up to that point.
                        Bitmap ic = Ultility.drawableToBitmap(resolveInfo.activityInfo.loadIcon(packageManager));
                        // The label is turned into a plain String, and the package name is taken
                        // from the activity's info.
                        ItemApp itemApp = new ItemApp(resolveInfo.loadLabel(packageManager).toString(), resolveInfo.activityInfo.packageName, ic);
                        arrApps.add(itemApp);
                    }
                } catch (Exception ignored) {
                }
                return arrApps;
            }
            @Override
            protected void onPostExecute(ArrayList<ItemApp> itemApps) {
                super.onPostExecute(itemApps);
                // Clearing the field marks that no load is running, so the next call has nothing
                // to cancel.
                currentAsyncTask = null;
                if(onSearchItemCallback != null)
                    onSearchItemCallback.onSearchItemComplete(itemApps);
            }
        }.execute();
    }



    /**
     * Holds the icon, the name label and the clickable container of one search result.
     */
    public class SearchVH extends RecyclerView.ViewHolder {
        public TextView tvNameApp;
        public ImageView imgAppInstall;
        public LinearLayout lnl_search_adapter;

        public SearchVH(View itemView) {
            super(itemView);
            imgAppInstall = itemView.findViewById(R.id.img_app_install);
            tvNameApp = itemView.findViewById(R.id.tv_nameAppInstall);
            lnl_search_adapter = itemView.findViewById(R.id.lnl_search_adapter);
        }
    }
    /**
     * Grid adapter over searchData, so it shows whatever performSearch last produced.
     */
    public class SearchAdapter extends RecyclerView.Adapter<SearchVH>{

        @Override
        public SearchVH onCreateViewHolder(ViewGroup viewGroup, int position) {
            View rootView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_search_layout, viewGroup, false);
            return new SearchVH(rootView);
        }

        @Override
        public void onBindViewHolder(SearchVH searchVH, final int position) {
            searchVH.imgAppInstall.setImageBitmap(searchData.get(position).getIcon());
            // A tap hides the keyboard and broadcasts the close-and-open request with the package
            // name of the item at the bound position.
            searchVH.lnl_search_adapter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Ultility.hideKeyboard(getContext(), edt_search);

                    Intent intent = new Intent(BROADCAST_FROM_PANEL_VIEW);
                    intent.putExtra(BROADCAST_ACTION, BROADCAST_CLOSE_PANEL_AND_OPEN_APP);
                    intent.putExtra(BROADCAST_DATA, searchData.get(position).getPackageName());
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                }
            });
            // Concatenating with an empty string shows a null name as the text "null" instead of
            // throwing.
            searchVH.tvNameApp.setText("" + searchData.get(position).getName());
        }

        @Override
        public int getItemCount() {
            return searchData.size();
        }
    }

    /**
     * Recursively gives every view that is not an EditText a touch listener that hides the
     * keyboard and the search cursor. The listener consumes the touch only on fl_parent_container;
     * on other views it returns false, so their own click handling still runs. A touch listener
     * set earlier on a view is replaced.
     */
    public void setupHideKeyboardWhenTouchOutside(final Context context, final View view) {
        // The cancel label gets no listener, so touching it does not hide the keyboard; its click
        // leaves search mode, and the keyboard is hidden when that animation ends.
        if(view == tv_cancel_search){
            return;
        }
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    Ultility.hideKeyboard(context, v);
                    edt_search.setCursorVisible(false);
                    // Compares the view captured at setup, which is the same view the listener is
                    // attached to.
                    return view == fl_parent_container;
                }
            });
        }
        // Descends depth-first into every child of each container.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                View innerView = ((ViewGroup)view).getChildAt(i);
                setupHideKeyboardWhenTouchOutside(context, innerView);
            }
        }
    }


    /**
     * Receives the loaded app list on the main thread once a load completes without being
     * cancelled.
     */
    public interface OnSearchItemCallback{
        void onSearchItemComplete(ArrayList<ItemApp> result);
    }


    /**
     * Supplies three fixed pages: the general tab at 0, notifications at 1 and the control center
     * at 2. As the target of updateDateTime and onUpdateNotifyData, it reaches into views found
     * while pages 0 and 1 were instantiated, so those pages must exist before the callbacks are
     * used.
     */
    public class SlideAdapter extends PagerAdapter implements UpdateDateTimeCallback, OnUpdateNotifyDataCallback {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public GeneralTab generalTab;

        private RecyclerView notify_recycler_view;
        public SmartControlCenter smart_control_center;

        private NotifyAdapter notifyAdapter;

        public SlideAdapter(Context context){
            mContext=context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A fixed count of three; instantiateItem treats any position other than 0 and 1 as
            // the control center.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the page's key object, so identity
            // is enough here.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View itemView;
            if(position == 0){
                itemView = mLayoutInflater.inflate(R.layout.slide_pager_layout, container, false);//tab general
                handleDefaultLayout(position, itemView);
            }
            else if(position == 1){
                itemView = mLayoutInflater.inflate(R.layout.slide_pager_noti, container, false);
                handleNotifyLayout(position, itemView);
            }
            else {
                itemView = mLayoutInflater.inflate(R.layout.slide_pager_control_center, container, false);
                handleControlCenterLayout(position, itemView);
            }

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((LinearLayout) object);
        }

        /**
         * Set in handleNotifyLayout and read by onUpdateNotifyData to switch between the list and
         * the empty-state text.
         */
        private TextView tv_cancel;
        private TextView tv_no_noti;
        private LinearLayout ll_has_noti;
        /**
         * Wires the notification page: a list whose adapter reads models, a clear-all label, and
         * an empty-state text chosen by whether NotificationService reports itself running.
         * Without the service, clear-all is hidden from the start.
         */
        public void handleNotifyLayout(int position, View rootView){
            notify_recycler_view = rootView.findViewById(R.id.notify_recycler_view);
            notify_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
            notifyAdapter = new NotifyAdapter();
            notify_recycler_view.setAdapter(notifyAdapter);

            tv_cancel = rootView.findViewById(R.id.tv_cancel);
            tv_cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(notificationListenerCallback != null){
                        notificationListenerCallback.onRequestClearAllNotification();
                    }
                }
            });

            tv_no_noti = rootView.findViewById(R.id.tv_no_noti);
            ll_has_noti = rootView.findViewById(R.id.ll_has_noti);

            if(NotificationService.isNotificationServiceRunning){
                tv_no_noti.setText("No Notification");
            }else{
                tv_no_noti.setText("Turn on Notification Permission");
                tv_cancel.setVisibility(INVISIBLE);
            }

            tv_no_noti.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only while the service is not running. It broadcasts to another
                    // receiver a request to close the panel and open the settings screen for the
                    // notification permission.
                    if(!NotificationService.isNotificationServiceRunning){
                        Intent intentToService = new Intent("MainService.BROAD_CAST_TO_MAIN_SERVICE");
                        intentToService.putExtra("MainService.BROAD_CAST_ACTION", "MainService.BROAD_CAST_ACTION_CLOSE_PANEL_AND_OPEN_SETTING");
                        intentToService.putExtra("MainService.BROAD_CAST_TYPE", "MainService.BROAD_CAST_TYPE_ASK_PERMISISON_NOTIFICATION");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentToService);
                    }
                }
            });

        }

        public void handleDefaultLayout(int position, View rootView){
            generalTab = rootView.findViewById(R.id.general_tab);
        }

        public void handleControlCenterLayout(int position, View rootView){
            smart_control_center = rootView.findViewById(R.id.smart_control_center);
        }

        /**
         * Refreshes the clock only while the general tab is the current page; other pages get no
         * update.
         */
        @Override
        public void updateDateTime() {
            if(panel_pager.getCurrentItem() == 0)
                generalTab.updateTime();
        }

        /**
         * Copies the incoming notifications into models instead of keeping the caller's list, so
         * later changes to that list do not alter the rows until the next call. It then shows
         * either the list with clear-all, or the empty-state text.
         */
        @Override
        public void onUpdateNotifyData(ArrayList<NotifyModel> notifyModels) {

            models.clear();
            for (NotifyModel notifyModel : notifyModels){
                models.add(notifyModel);
            }
            notifyAdapter.notifyDataSetChanged();

            if(models.size() == 0){
                ll_has_noti.setVisibility(GONE);
                tv_no_noti.setVisibility(VISIBLE);
                tv_cancel.setVisibility(GONE);
            } else{
                ll_has_noti.setVisibility(VISIBLE);
                tv_no_noti.setVisibility(GONE);
                tv_cancel.setVisibility(VISIBLE);
            }

            // Rechecked on every update, because the service state may have changed since the page
            // was built.
            if(NotificationService.isNotificationServiceRunning){
                tv_no_noti.setText("No Notification");
            }else{
                tv_no_noti.setText("Turn on Notification Permission");
            }
        }
    }

    //------------------------------------------START FOR NOTIFY-------------------------------------------------------
    private ArrayList<NotifyModel> models = new ArrayList<>();

    /**
     * Shows the rows of models and also acts as their SwipeListener. It tracks at most one open
     * row in currentOpenSwipeLayout and turns off pager paging while a row is open.
     */
    public class NotifyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SwipeLayout.SwipeListener {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new NotifyViewHolder(layoutInflater.inflate(R.layout.item_notify_layout, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder generalHolder, int position) {
            // Kept final so that the click listeners act on the model bound to this row.
            final NotifyModel model = models.get(position);

            final NotifyViewHolder holder = (NotifyViewHolder)generalHolder;

            //swipe layout
            holder.swipe_layout.setSwipeEnabled(model.isClearable());
            // Listeners are set again on every bind, replacing those left over from the row's
            // previous model.
            registerClickCallback(position, model, holder);

            holder.txtTitle.setText("" + model.getTitle());
            holder.textTime.setText(Ultility.getTimeAgo(model.getTime()));

            // A notification with a RemoteViews is inflated into viewParent, replacing the earlier
            // children, and the text line is hidden. Otherwise only the plain message text is
            // shown.
            if(model.getRemoteView() != null){
                holder.txtContent.setVisibility(GONE);
                holder.viewParent.setVisibility(View.VISIBLE);

                View viewRemote = model.getRemoteView().apply(getContext(), holder.viewParent);
                holder.viewParent.removeAllViews();
                holder.viewParent.addView(viewRemote);

            }
            else{
                holder.viewParent.setVisibility(GONE);
                holder.txtContent.setVisibility(View.VISIBLE);
                holder.txtContent.setText(model.getMessage());
            }

            if(model.getRemoteView() != null){
                View viewRemote = model.getRemoteView().apply(getContext(), holder.viewParent);
                holder.viewParent.removeAllViews();
                holder.viewParent.addView(viewRemote);
            }

            // A recycled row drops the previous notification's icon first.
            holder.imageView.setImageDrawable(null);
            // decodeByteArray returns null for bytes it cannot decode; the icon then stays empty.
            if(model.getImageByteArray() != null){
                Bitmap bmp = BitmapFactory.decodeByteArray(model.getImageByteArray() , 0, model.getImageByteArray().length);
                if(bmp != null)
                    holder.imageView.setImageBitmap(bmp);
            }
        }

        /**
         * Sets the row tap, the View action and the Clear action. Each one first releases any open
         * row, so paging comes back before the host is called.
         */
        private void registerClickCallback(final int position, final NotifyModel model, final NotifyViewHolder holder ){
            holder.swipe_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The row tap works only on a closed row. If another row was open, the tap
                    // just closes it and turns paging back on. Otherwise it asks the host to open
                    // the notification, but only if the notification has a pending intent.
                    if(holder.swipe_layout.getOpenStatus() == SwipeLayout.Status.Close){
                        if(closeAndReleaseCurrentOpenSwipeLayoutIfPossible()){
                            panel_pager.setPagingEnabled( true );
                        }
                        else if(model.getPendingIntent() != null && notificationListenerCallback != null){
                            notificationListenerCallback.onRequestPanelCloseAndOpenNotify(model);
                        }
                    }
                }
            });
            // Each bind adds the adapter as a listener again, so the one added before is removed.
            holder.swipe_layout.removeSwipeListener(this);
            holder.swipe_layout.addSwipeListener(this);


            // Unlike the row tap, the View action both closes any open row and opens the
            // notification.
            holder.tv_view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(closeAndReleaseCurrentOpenSwipeLayoutIfPossible()){
                        panel_pager.setPagingEnabled( true );
                    }

                    if(model.getPendingIntent() != null && notificationListenerCallback != null){
                        notificationListenerCallback.onRequestPanelCloseAndOpenNotify(model);
                    }
                }
            });

            // If this row is the tracked open row, the tracking is dropped and paging turned back
            // on before the host is asked to clear it. The row itself is not closed here.
            holder.tv_clear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if( holder.swipe_layout == currentOpenSwipeLayout && currentOpenSwipeLayout != null ){
                        currentOpenSwipeLayout = null;
                        panel_pager.setPagingEnabled( true );
                    }

                    if(notificationListenerCallback != null){
                        notificationListenerCallback.onRequestClearSingleNotify(model);
                    }
                }
            });

        }



        @Override
        public int getItemCount() {
            return models.size();
        }

        /**
         * Closes any other open row first, so only one is open at a time. It then locks paging, so
         * the horizontal drag moves the row and not the page. onOpen repeats these steps in case
         * the start callback was missed.
         */
        @Override public void onStartOpen(SwipeLayout layout) {
            if( currentOpenSwipeLayout != layout && currentOpenSwipeLayout != null ){
                closeAndReleaseCurrentOpenSwipeLayoutIfPossible();
            }

            currentOpenSwipeLayout = layout;

            //stop panel scroll
            panel_pager.setPagingEnabled( false );
        }

        @Override public void onOpen(SwipeLayout layout) {
            if( currentOpenSwipeLayout != layout && currentOpenSwipeLayout != null ){
                closeAndReleaseCurrentOpenSwipeLayoutIfPossible();
            }

            currentOpenSwipeLayout = layout;

            //stop panel scroll
            panel_pager.setPagingEnabled( false );
        }

        /**
         * Releases only when the row closing is the tracked one. A row that was replaced by a
         * newer open leaves the newer lock in place.
         */
        @Override public void onStartClose(SwipeLayout layout) {
            if( currentOpenSwipeLayout == layout ){
                currentOpenSwipeLayout = null;

                //start panel scroll
                panel_pager.setPagingEnabled( true );
            }
        }
        @Override public void onClose(SwipeLayout layout) {
            if( currentOpenSwipeLayout == layout ){
                currentOpenSwipeLayout = null;

                //start panel scroll
                panel_pager.setPagingEnabled( true );

            }
        }
        @Override public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) { }
        @Override public void onHandRelease(SwipeLayout layout, float xvel, float yvel) { }


        /**
         * The one row open or opening, or null when none is. Every path that sets it also turns
         * pager paging off.
         */
        private SwipeLayout currentOpenSwipeLayout = null;
        /**
         * @return true if an open swipe layout was closed. Otherwise false.
         */
        private boolean closeAndReleaseCurrentOpenSwipeLayoutIfPossible(){
            // Closes the tracked row and forgets it, and reports whether there was one. It does
            // not touch paging; each caller decides that.
            boolean result = false;

            if( currentOpenSwipeLayout != null ){
                currentOpenSwipeLayout.close();
                currentOpenSwipeLayout = null;
                result = true;
            }

            return result;
        }


    }

    /**
     * Holds the views of one notification row, including its SwipeLayout and the View and Clear
     * actions.
     */
    public class NotifyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView txtTitle,txtContent,textTime;
        public SwipeLayout swipe_layout;
        public TextView tv_clear;
        public TextView tv_view;
        public FrameLayout viewParent;

        public NotifyViewHolder(View itemView) {
            super(itemView);

            txtTitle = itemView.findViewById(R.id.Itemname);
            txtContent = itemView.findViewById(R.id.text_content);
            textTime = itemView.findViewById(R.id.text_time);
            imageView = itemView.findViewById(R.id.icon);
            viewParent = itemView.findViewById(R.id.container);
            swipe_layout = itemView.findViewById(R.id.swipe_layout);
            // With PullOut mode, the hidden actions slide in alongside the surface as it is
            // dragged.
            swipe_layout.setShowMode(SwipeLayout.ShowMode.PullOut);

            tv_clear = itemView.findViewById(R.id.tv_clear);
            tv_view = itemView.findViewById(R.id.tv_view);
        }
    }

    //------------------------------------------END FOR NOTIFY-------------------------------------------------------

    public interface UpdateDateTimeCallback{
        /**
         * Called from outside to refresh the clock; SlideAdapter applies it only to the general
         * tab.
         */
        void updateDateTime();
    }

    /**
     * Delivers the full current notification list; each call replaces the rows shown.
     */
    public interface OnUpdateNotifyDataCallback{
        void onUpdateNotifyData(ArrayList<NotifyModel> notifyModels);
    }

    /**
     * Host-side handlers for opening one notification, clearing all of them, or clearing one of
     * them.
     */
    public interface NotificationListenerCallback{
        void onRequestPanelCloseAndOpenNotify(NotifyModel notifyModel);
        void onRequestClearAllNotification();
        void onRequestClearSingleNotify(NotifyModel notifyModel);
    }

}
