/*
 * Drives the cleaner's dashboard: a storage gauge with free, used and total sizes, a list of apps
 * ranked by cache size with selection counters, a button that sends the selected packages off for
 * cleaning, and an ad footer. When the dashboard refresh flag is set in settings, onResume calls
 * refresh, which fills the storage views, clears the list and starts a ReadCacheTask. The task
 * reports progress to the main thread; on completion the results are sorted and loaded into the
 * adapter on a private HandlerThread, and then the views are updated back on the main thread.
 * EventBus delivers events only between onResume and onPause, while the background thread lives
 * from onCreate to onDestroy.
 */
package com.privenex.freejunkcleaner.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.privenex.freejunkcleaner.App;
import com.privenex.freejunkcleaner.R;
import com.privenex.freejunkcleaner.ad.AdHelper;
import com.privenex.freejunkcleaner.events.AppSelectionChanged;
import com.privenex.freejunkcleaner.events.ExceptionListChangedEvent;
import com.privenex.freejunkcleaner.events.RefreshDashboardEvent;
import com.privenex.freejunkcleaner.logic.AppController;
import com.privenex.freejunkcleaner.logic.CacheReader;
import com.privenex.freejunkcleaner.logic.CacheReader.CacheInfo;
import com.privenex.freejunkcleaner.logic.ReadCacheTask;
import com.privenex.freejunkcleaner.logic.ServerManager;
import com.privenex.freejunkcleaner.logic.StorageUtil;
import com.privenex.freejunkcleaner.model.AppInfo;
import com.privenex.freejunkcleaner.permission.PermissionManager;
import com.privenex.freejunkcleaner.shared.DividerItemDecoration;
import com.privenex.freejunkcleaner.ui.MsgDialog;
import com.privenex.freejunkcleaner.ui.listDialog.Entry;
import com.privenex.freejunkcleaner.utils.FeatureUtil;
import com.privenex.freejunkcleaner.utils.UiUtil;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.client.AdsClient;
import com.privenex.tafad.client.AdsViewer;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Receives cache-scan callbacks from ReadCacheTask through the Listener interface and turns them
 * into list data and summary text.
 */
public class MainFragment extends Fragment implements ReadCacheTask.Listener {
    protected static final int LOADER_ID = 1;
    public static String TAG = "MainFragment";



    //UI
    protected RecyclerView mAppsListView;
    protected ImageView mClean;
    protected AppsAdapter mAppsAdapter;
    ArcProgress mCacheProgress;
    FloatingActionButton mStartButton;

    TextView mJunkSizeView;
    TextView mUsedStorageView;
    TextView mTotalStorageView;
    TextView mFreeStorageView;
    TextView mAppsJunkSizeView;
    TextView mAppsCountView;
    CheckBox mSelectAllView;
    ProgressBar mProgressView;
    View mEmptyListPanel;
    ImageView mJunkIcon;


    /**
     * mUiHandler is created in onCreate, which runs on the main thread, so it posts there;
     * mAsyncHandler posts to mThread; both thread fields are volatile so that background callbacks
     * see them after stopBackgroundThread sets them to null.
     */
    protected Handler mUiHandler;
    protected volatile Handler mAsyncHandler;
    protected volatile HandlerThread mThread;

    protected AppController mAppController;
    /**
     * The scan currently reporting to this fragment; each call to readCache replaces it.
     */
    ReadCacheTask mReadCacheTask;
    Context mContext;
    AdsViewer mAdViewer;
    AdHelper mAdHelper;
    AdClientListener mAdClientListener;

    boolean mCacheUiShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Without this flag onCreateOptionsMenu is never called for a fragment.
        setHasOptionsMenu(true);
        mContext = getActivity();
        mUiHandler = new Handler();
        // The host activity must implement AppController, or this cast throws ClassCastException.
        mAppController = (AppController) getActivity();
        // Must run before anything posts to mAsyncHandler, such as updateSelectionViews or
        // onReadCacheCompleted.
        startBackgroundThread();

        mAdClientListener = new AdClientListener(this);
        mAdHelper = mAppController.adHelper();
        mAdViewer = new AdsViewer(mContext, mAdHelper.client());
        // The ad listener is only registered when the ads feature is on, so onAdsReady never fires
        // otherwise.
        if (FeatureUtil.hasAds())
            mAdHelper.client().addListener(mAdClientListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        initView(view);
        return view;
    }

    protected void initView(View view){
        mAppsListView = view.findViewById(R.id.apps_list);
        mCacheProgress = view.findViewById(R.id.storage_progress);
        mStartButton = view.findViewById(R.id.close);

        mJunkSizeView = view.findViewById(R.id.junk_size);
        mFreeStorageView = view.findViewById(R.id.free_storage);
        mUsedStorageView = view.findViewById(R.id.used_storage);
        mTotalStorageView = view.findViewById(R.id.total_storage);

        mAppsCountView = view.findViewById(R.id.apps_count);
        mAppsJunkSizeView = view.findViewById(R.id.apps_junk_size);
        mJunkIcon = view.findViewById(R.id.junk_icon);
        mProgressView = view.findViewById(R.id.apps_progress);
        mSelectAllView = view.findViewById(R.id.select_all);
        mEmptyListPanel = view.findViewById(R.id.empty_list_panel);

        final View headerLayout = view.findViewById(R.id.header_layout);
        AppBarLayout appBarLayout = view.findViewById(R.id.appbarLayout);
        TextView emptyListText = view.findViewById(R.id.empty_list_text);


        // Fade the header out as the app bar collapses
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                // Offset is zero when expanded and negative while collapsing; for example an
                // offset of -150 with a scroll range of 300 gives opacity 0.5 and header alpha
                // 0.5, and a fully collapsed bar gives alpha 0.
                float opacity = Math.abs(offset) / (float)appBarLayout.getTotalScrollRange();
                headerLayout.setAlpha(1-opacity);
            }
        });

        // The gauge starts empty with a maximum of 0; refresh later sets the maximum to 100 before
        // applying the used-storage percentage.
        mCacheProgress.setSuffixText("");
        mCacheProgress.setProgress(0);
        mCacheProgress.setMax(0);

        mAppsAdapter = new AppsAdapter(getActivity());
        mAppsListView.setAdapter(mAppsAdapter);
        mAppsListView.setHasFixedSize(true);
        mAppsListView.setLayoutManager(new LinearLayoutManager(mContext));
        mAppsListView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        registerForContextMenu(mAppsListView);



        // Restores the last select-all choice, which onReadCacheCompleted applies again to each
        // freshly loaded list.
        mSelectAllView.setChecked(App.settings().getSelectAllApps());
        mSelectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time the click listener runs the checkbox has already toggled, so
                // isChecked gives the new state.
                if (mSelectAllView.isChecked())
                    mAppsAdapter.selectAll();
                else
                    mAppsAdapter.deselectAll();

                updateSelectionViews();
                App.settings().setSelectAllApps(mSelectAllView.isChecked());
            }
        });
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCleaning();
            }
        });


        mCacheProgress.setSuffixText("%");
        mCacheProgress.setBottomText(mContext.getResources().getString(R.string.uiMain_storage));
        setupAds(view);


    }


    @Override
   public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogHelper.log(TAG, "onActivityCreated");
        getActivity().setTitle(mContext.getResources().getString(R.string.app_name));
        // Forces the first onResume to run refresh, unless the usage-stats check there defers it.
        App.settings().setRefreshDashboard(true);

    }

    @Override
   public void onStart() {
        super.onStart();

    }



    private void readCache(){
        // Posted because readCache can be reached from EventBus callbacks; the spinner stays
        // visible and the clean button disabled until onReadCacheCompleted reverses both.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressView.setVisibility(View.VISIBLE);
                mStartButton.setEnabled(false);
            }
        });

        // Cancels the earlier scan and detaches its listener so that only the newest task can
        // report into this fragment.
        if (mReadCacheTask != null){
            mReadCacheTask.cancel(true);
            mReadCacheTask.setListener(null);
        }
        mReadCacheTask = new ReadCacheTask(mUiHandler);
        mReadCacheTask.setListener(this);
        mReadCacheTask.execute();
    }

    /**
     * Sets the storage gauge and the three size labels from StorageUtil, empties the list, and
     * starts a scan only when cache reading is possible; otherwise the list stays empty and no
     * spinner appears.
     */
    void refresh(){
        mCacheProgress.setMax(100);
        mCacheProgress.setProgress(StorageUtil.getUsedStoragePercent());

        mFreeStorageView.setText(Formatter.formatFileSize(mContext, StorageUtil.getAvailableInternalStorageSizeInBytes()));
        mUsedStorageView.setText(Formatter.formatFileSize(mContext, StorageUtil.getUsedInternalMemorySizeInBytes()));
        mTotalStorageView.setText(Formatter.formatFileSize(mContext, StorageUtil.getTotalInternalStorageSizeInBytes()));

        mAppsAdapter.clearData();


        if (FeatureUtil.canReadCache())
            readCache();
    }


    /**
     * EventBus finds these handlers by the onEvent method name and calls them only while the
     * fragment is registered.
     */
    public void onEvent(RefreshDashboardEvent event) {
        refresh();
    }


    public void onEvent(ExceptionListChangedEvent event) {
        refresh();
    }

    /**
     * Any single-app selection change means the list is no longer all-selected, so the checkbox is
     * cleared on the main thread and the counters are recomputed.
     */
    public void onEvent(AppSelectionChanged event) {
        LogHelper.log(TAG, "onEvent AppSelectionChanged");
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isUiAvailable()) return;
                mSelectAllView.setChecked(false);
                updateSelectionViews();
            }
        });
    }


    @Override
    public   void onResume() {
        super.onResume();
        LogHelper.log(TAG, "onResume");

        // On Android O and newer without usage-stats permission the refresh is deferred by leaving
        // the flag set, so it runs on a later resume once the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !PermissionManager.hasUsageStatsPermissionGranted() ){
            App.settings().setRefreshDashboard(true);

        } else if (App.settings().getRefreshDashboard() ) {
            refresh();
            App.settings().setRefreshDashboard(false);
        }

       // registerSticky also delivers the latest sticky event of each subscribed type straight
       // away, which can trigger refresh on resume.
       EventBus.getDefault().registerSticky(this);

        // An ad is only requested when none is showing and the client reports it is ready and has
        // ads; otherwise onAdsReady can show one later.
        if( FeatureUtil.hasAds() && !mAdViewer.isShowing()){
            if (mAdHelper.client().isReady() && mAdHelper.client().areAdsAvailable()) {
                showAds();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        LogHelper.log(TAG, "onPause");
        // Pairs with registerSticky in onResume, so no events arrive while paused.
        EventBus.getDefault().unregister(this);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");
        // The scan is not cancelled here; detaching the listener stops its callbacks from reaching
        // the destroyed fragment.
        if (mReadCacheTask != null)
            mReadCacheTask.setListener(null);

        if (mAdViewer != null)
            mAdViewer.release();

        // After this mAsyncHandler is null, so nothing may post to it later.
        stopBackgroundThread();
    }


    @Override

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_target_apps, menu);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the footer, ad content container and shadow view to the viewer and keeps them hidden
     * until showAds fills them.
     */
    private void setupAds(View v) {

        ViewGroup adWrapperContainer = v.findViewById(R.id.footer);
        ViewGroup adContentContainer = v.findViewById(R.id.ad_content);
        View adviewShadow = v.findViewById(R.id.ad_shadow);


        // When the view is recreated, a viewer still bound to the old layout is released before
        // taking the new containers.
        if (mAdViewer.isShowing())
            mAdViewer.release();

        mAdViewer.setAdContainer(adWrapperContainer);
        mAdViewer.setAdContent(adContentContainer);
        mAdViewer.setAttachedView(adviewShadow);
        mAdViewer.hide();

    }

    /**
     * Asks the client for one ad; a null result leaves the footer as it is, and a non-null one is
     * inflated, bound, tinted and shown on the main thread.
     */
    protected void showAds( ){
        LogHelper.log(TAG, "showAds");
        if (!isUiAvailable()) return;


        final AdResource ad = mAdHelper.client().requestAd();
        if (ad != null)   {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isUiAvailable()) return;

                    // Clears the previous ad's bindings before new title, icon and action views
                    // are attached.
                    mAdViewer.recycle();
                    View adView =  getActivity().getLayoutInflater().inflate(R.layout.ads_layout, null);
                    TextView title = adView.findViewById(R.id.ad_title);
                    ImageView icon = adView.findViewById(R.id.ad_icon);
                    ImageView action = adView.findViewById(R.id.ad_call_to_action);

                    mAdViewer.setAdView(adView);
                    mAdViewer.setTitleView(title);
                    mAdViewer.setIconView(icon);
                    mAdViewer.setActionButton(action);

                    Drawable actionIconDrawable = UiUtil.tintIcon(getActivity(), R.drawable.ic_getapp);
                    ViewHelper.setBackground(mContext, action, ThemeHelper.getResourceId(getActivity(), R.attr.heighlightBackground) );
                    action.setImageDrawable( actionIconDrawable  );

                    mAdViewer.showAd(ad);
                    mAdViewer.show();
                }
            });

        }
    }


   /**
    * Reads the adapter's counts and sizes on the background thread and then posts the two labels
    * to the main thread; for example 3 selected out of 10 apps gives "3/10", and the sizes give a
    * label such as "12 MB/40 MB".
    */
   private void updateSelectionViews(){
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isUiAvailable()) return;

                if(mAppsAdapter != null) {
                    final String appsCountFormatted = mAppsAdapter.getSelectedAppsCount() + "/" + mAppsAdapter.getItemCount();

                    final String junkSizeFormatted = Formatter.formatFileSize(mContext, mAppsAdapter.getSelectedAppsSize())
                            + "/" +
                            Formatter.formatFileSize(mContext, mAppsAdapter.getTotalSize());

                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isUiAvailable()) return;
                            mAppsCountView.setText(appsCountFormatted);
                            mAppsJunkSizeView.setText(junkSizeFormatted);
                        }
                    });
                }
            }
        });
    }




        /**
         * Leaves early when the controller's constraints fail; with nothing selected it shows the
         * empty-list message if the list has no items, or the no-selection message if it does.
         */
        private void startCleaning(){
            if (!mAppController.checkConstraints()) return;

            List<AppInfo> selectedApps = mAppsAdapter.getSelectedApps();
            if( selectedApps.size() == 0){
                if (mAppsAdapter.getItemCount() == 0)
                    MsgDialog.alertAppMsg(getActivity(), mContext.getResources().getString(R.string.msg_emptyList).trim());
                else
                    MsgDialog.alertAppMsg(getActivity(),mContext.getResources().getString(R.string.msg_noAppSelected));
                return;
            }


            // Only package names are handed to ServerManager.cleanApps, not the AppInfo objects.
            ArrayList<String> selectedPackages = new ArrayList<>();
            for (AppInfo appInfo: selectedApps) {
                selectedPackages.add(appInfo.getPackageName());
            }


            ServerManager.cleanApps(selectedPackages);


        }

    /**
     * If creation fails the error is logged and mAsyncHandler stays null.
     */
    private void startBackgroundThread() {
        try {
            mThread = new HandlerThread("");
            mThread.start();
            mAsyncHandler = new Handler(mThread.getLooper());

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    private void stopBackgroundThread() {
        try {
            if (mThread != null) {
                // quitSafely exists only from API 18 and lets messages that are already due
                // finish, while quit drops every pending message.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    mThread.quitSafely();
                else
                    mThread.quit();


                mThread = null;
            }


            if (mAsyncHandler != null) {
                mAsyncHandler = null;
            }
        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    /**
     * Every posted runnable checks this first, because by the time it runs the fragment may be
     * detached, removed, or attached to a finishing activity.
     */
    boolean isUiAvailable(){
        Activity activity = getActivity();
        if (activity  == null || activity.isFinishing() || isDetached() || isRemoving()  || !isAdded()) {
            return false;
        }
        return true;
    }


    /**
     * Orders entries by title using a Collator for the default locale, so ordering follows
     * language rules rather than raw character codes.
     */
    protected static final Comparator<Entry> ALPHA_COMPARATOR = new Comparator<Entry>() {

        Collator sCollator = Collator.getInstance();

        @Override
        public int compare(Entry object1, Entry object2) {
            return sCollator.compare(object1.getTitle(), object2.getTitle());
        }
    };


    /**
     * Orders larger caches first, for example 300 before 100. A null on either side counts as equal.
     */
    protected static final Comparator<CacheInfo> SIZE_COMPARATOR = new Comparator<CacheInfo>() {
        @Override
        public int compare(CacheInfo object1, CacheInfo object2) {
            if (object1 == null || object2 == null)
                return 0;
            return Long.compare(object2.size, object1.size);
        }
    };


    /**
     * The total is read and formatted before the availability check, the list work then runs on
     * the background thread, and the view updates are posted back to the main thread.
     */
    @Override
    public void onReadCacheCompleted(final CacheReader cacheReader) {
        final long totalCache = cacheReader.getTotalCache();
        LogHelper.log(TAG, "onReadCacheCompleted " + totalCache);
        final String totalCacheFormatted = Formatter.formatFileSize(mContext, totalCache);

        if (!isUiAvailable()) return;
        mAsyncHandler.post(new Runnable() {
            @Override
            public void run() {

                // Reapplies the select-all choice to the new data: a checked box selects
                // everything, and an unchecked box clears a select-all state still held by the
                // adapter.
                if (mSelectAllView.isChecked())
                    mAppsAdapter.selectAll();
                else if (mAppsAdapter.getSelectAll())
                    mAppsAdapter.deselectAll();


                List<CacheInfo> cachedApps = cacheReader.getCachedApps();


                // Sorts the reader's list in place, largest cache first, so the biggest caches
                // head the list.
                Collections.sort(cachedApps, SIZE_COMPARATOR);

                final List<AppInfo> entries = new ArrayList<AppInfo>();
                for(CacheInfo cacheInfo: cachedApps){
                    entries.add ( new AppInfo(cacheInfo) );
                }

                mAppsAdapter.setData(entries);

                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isUiAvailable()) return;

                        // The empty panel is shown only when the scan found no cached apps.
                        if (entries.size() == 0)
                            mEmptyListPanel.setVisibility(View.VISIBLE);
                        else
                            mEmptyListPanel.setVisibility(View.GONE);

                        updateSelectionViews();
                        mJunkSizeView.setText(totalCacheFormatted);
                        if( totalCache > 0)
                            mJunkIcon.setImageResource(R.drawable.ic_junk_full);
                        else
                            mJunkIcon.setImageResource(R.drawable.ic_junk_empty);

                       // The denominators come from this scan; for example 2 selected of 5 entries
                       // gives "2/5", with the selected size shown over the scan's total cache.
                       final String appsCountFormatted = mAppsAdapter.getSelectedAppsCount() + "/" + entries.size();
                        final String junkSizeFormatted = Formatter.formatFileSize(mContext, mAppsAdapter.getSelectedAppsSize())
                                + "/" +
                                totalCacheFormatted;

                        mAppsCountView.setText( appsCountFormatted );
                        mAppsJunkSizeView.setText( junkSizeFormatted );



                        // Undoes what readCache set at the start: the spinner hides and cleaning
                        // can start again.
                        mProgressView .setVisibility(View.GONE);
                        mStartButton.setEnabled(true);

                    }
                });

            }
        });

    }

    /**
     * Posts running totals while the scan is still going; here the count label shows only the
     * number of apps found so far, without a slash.
     */
    @Override
    public void onReadCacheProgress(final float progress, final CacheInfo cacheInfo, final CacheReader cacheReader) {

        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isUiAvailable()) return;
                mJunkSizeView.setText(Formatter.formatFileSize(mContext, cacheReader.getTotalCache()));
                mAppsCountView.setText("" + cacheReader.getCachedApps().size());
            }
        });

        LangHelper.sleep(5);
    }

    @Override
    public void onReadCachePreStart(int numElements) {

    }


    /**
     * A static nested class holding only a WeakReference, so the ad client's listener list does
     * not keep the fragment reachable; once it has been collected, callbacks do nothing.
     */
    static class AdClientListener implements AdsClient.Listener{
        WeakReference<MainFragment> outerPtr;
        public AdClientListener(MainFragment fragment){
            outerPtr = new WeakReference<MainFragment>(fragment);
        }
        @Override
        public void onAdsReady(List<AdResource> adList) {
            MainFragment mainFragment = outerPtr.get();
            if (mainFragment == null) return;

            LogHelper.log(TAG, "onAdsReady " + adList.size());

            // An empty ad list leaves the footer as it is.
            if( adList.size()>0 )
                mainFragment.showAds();
        }

        @Override
        public void onClientReady() {

        }
    }

}
