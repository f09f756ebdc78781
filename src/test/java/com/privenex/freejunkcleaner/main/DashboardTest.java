/*
 * Drives MainActivity under Robolectric and checks the dashboard from the outside: the storage
 * gauge built from ShadowStatFs figures, the app scan and its threshold, selection counts and
 * sizes, the start button's checks and the ad footer. Each test installs fake apps with given
 * cache sizes through TestEnv and calls start(). It then waits on the visible texts with waitFor
 * before asserting, instead of asserting straight after start(). Views are read by id, and
 * MainFragment's adapter is read directly for counts. An internal volume is added before every
 * test, and onUnbind is called on the accessibility service after it.
 */
package com.privenex.freejunkcleaner.main;

import static com.privenex.freejunkcleaner.TestEnv.context;
import static com.privenex.freejunkcleaner.TestEnv.installApp;
import static com.privenex.freejunkcleaner.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privenex.freejunkcleaner.App;
import com.privenex.freejunkcleaner.MainActivity;
import com.privenex.freejunkcleaner.R;
import com.privenex.freejunkcleaner.TestEnv;
import com.privenex.freejunkcleaner.events.RefreshDashboardEvent;
import com.privenex.freejunkcleaner.logic.AppAccessibilityService43;
import com.privenex.freejunkcleaner.logic.AppService;
import com.privenex.tafad.ads.AdResource;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestEnv.ShadowConnectedAccessibilityService.class)
public class DashboardTest
{
    /**
     * Decimal megabyte held as a long, so 3000 * MB (3,000,000,000, above int's 2,147,483,647) is
     * computed in long arithmetic without overflow.
     */
    static final long MB = 1000 * 1000;

    ActivityController<MainActivity> mController;
    MainActivity mActivity;

    @Before
    public void setUp()
    {
        // Runs before each test, so the volume exists before any app is installed or the activity
        // is started.
        TestEnv.addInternalVolume();
    }

    @After
    public void tearDown()
    {
        // Some tests connect the accessibility service, so onUnbind is called on whatever i()
        // returns, guarded against null.
        if (AppAccessibilityService43.i() != null)
        {
            AppAccessibilityService43.i().onUnbind(null);
        }
    }

    void start()
    {
        // setup() takes the activity through create, start and resume in one call; mController is
        // kept so a test can pause and resume it later.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
    }

    MainFragment fragment()
    {
        // Tests reach into the fragment hosted in R.id.container to compare the on-screen counts
        // with its adapter.
        return (MainFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    String text(int id)
    {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    void waitForScan()
    {
        // The first wait requires that the progress indicator has gone and that the count shows
        // its selected/total form.
        waitFor(() -> mActivity.findViewById(R.id.apps_progress).getVisibility() == View.GONE
                && text(R.id.apps_count).contains("/"));
        // The second wait requires that the count text matches the adapter's own numbers, so later
        // assertions see the finished scan.
        waitFor(() -> text(R.id.apps_count).equals(fragment().mAppsAdapter.getSelectedAppsCount() + "/"
                + fragment().mAppsAdapter.getItemCount()));
    }

    String rowName(int position)
    {
        RecyclerView list = mActivity.findViewById(R.id.apps_list);
        // Measuring and laying out the RecyclerView by hand binds its rows; without this,
        // findViewHolderForAdapterPosition returns null because the list is never drawn.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.app_name)).getText().toString();
    }

    @Test
    public void startShowsTheDashboardWithTheStorageGauge()
    {
        // Registers 1000 blocks with 250 free and 250 available, so 750 of the 1000 blocks count
        // as used.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
        start();

        assertEquals(context().getString(R.string.app_name), mActivity.getTitle().toString());
        assertTrue(fragment().isResumed());
        // Expected sizes are block counts times the shadow's block size, formatted through
        // Formatter.formatFileSize just as the screen is expected to format them.
        long block = ShadowStatFs.BLOCK_SIZE;
        // 750 used of 1000 blocks reads as 75%, followed on a new line by the storage label.
        assertEquals("75%\n" + context().getString(R.string.uiMain_storage), text(R.id.storage_progress));
        assertEquals(Formatter.formatFileSize(mActivity, 250 * block), text(R.id.free_storage));
        assertEquals(Formatter.formatFileSize(mActivity, 750 * block), text(R.id.used_storage));
        assertEquals(Formatter.formatFileSize(mActivity, 1000 * block), text(R.id.total_storage));
    }

    @Test
    public void scanListsTheAppsOverTheThresholdLargestFirst()
    {
        // Small at 1 MB is expected to fall under the junk threshold, and Unreadable with size -1
        // is expected to be left out, which leaves two rows.
        installApp("com.example.small", "Small", 1 * MB);
        installApp("com.example.medium", "Medium", 5 * MB);
        installApp("com.example.huge", "Huge", 3000 * MB);
        installApp("com.example.unreadable", "Unreadable", -1);
        start();
        waitForScan();

        assertEquals(2, fragment().mAppsAdapter.getItemCount());
        // Rows come largest first: Huge (3000 MB) before Medium (5 MB).
        assertEquals("Huge", rowName(0));
        assertEquals("Medium", rowName(1));
        assertEquals("2/2", text(R.id.apps_count));
        // The junk size sums the listed apps: 3000 + 5 = 3005 MB, and Small's 1 MB is not counted.
        assertEquals(Formatter.formatFileSize(mActivity, 3005 * MB), text(R.id.junk_size));
        assertEquals(View.GONE, mActivity.findViewById(R.id.empty_list_panel).getVisibility());
        // With junk found the icon is the full variant; the empty-list test expects ic_junk_empty.
        assertEquals(R.drawable.ic_junk_full, shadowOf(((ImageView) mActivity.findViewById(R.id.junk_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void scanWithoutJunkShowsTheEmptyPanel()
    {
        installApp("com.example.small", "Small", 1 * MB);
        start();
        waitForScan();

        // Small alone falls under the threshold, so the list is empty and shows 0/0.
        assertEquals("0/0", text(R.id.apps_count));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.empty_list_panel).getVisibility());
        assertEquals(R.drawable.ic_junk_empty, shadowOf(((ImageView) mActivity.findViewById(R.id.junk_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void scanWaitsForUsageAccess()
    {
        installApp("com.example.medium", "Medium", 5 * MB);
        AppOpsManager appOps = context().getSystemService(AppOpsManager.class);
        // Usage access is denied through the app-ops mode, so the scan must leave the list empty.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context().getPackageName(), AppOpsManager.MODE_IGNORED);
        start();
        // idle() drains the main looper, so everything posted during start has run before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fragment().mAppsAdapter.getItemCount());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context().getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming after access is granted must make the dashboard scan again and list
        // Medium.
        mController.pause().resume();
        waitForScan();
        assertEquals(1, fragment().mAppsAdapter.getItemCount());
    }

    @Test
    public void tickingARowClearsSelectAllAndRecounts()
    {
        installApp("com.example.medium", "Medium", 5 * MB);
        installApp("com.example.big", "Big", 8 * MB);
        start();
        waitForScan();
        CheckBox selectAll = mActivity.findViewById(R.id.select_all);
        assertTrue(selectAll.isChecked());

        // Called only for its layout side effect, so that the row's view holder exists for the
        // click below.
        rowName(0);
        RecyclerView list = mActivity.findViewById(R.id.apps_list);
        // Row 0 is Big (8 MB), the larger app, so unticking it leaves only Medium selected.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.app_check).performClick();
        waitFor(() -> text(R.id.apps_count).equals("1/2"));
        assertFalse(selectAll.isChecked());
        // Selected size over total size: 5 MB out of 5 + 8 = 13 MB.
        assertEquals(Formatter.formatFileSize(mActivity, 5 * MB) + "/" + Formatter.formatFileSize(mActivity, 13 * MB),
                text(R.id.apps_junk_size));

        // Select all sets every row and is saved in settings, as the two getSelectAllApps checks
        // show.
        selectAll.performClick();
        waitFor(() -> text(R.id.apps_count).equals("2/2"));
        assertTrue(App.settings().getSelectAllApps());
        selectAll.performClick();
        waitFor(() -> text(R.id.apps_count).equals("0/2"));
        assertFalse(App.settings().getSelectAllApps());
    }

    @Test
    public void startButtonChecksTheServiceAndTheSelection()
    {
        installApp("com.example.medium", "Medium", 5 * MB);
        start();
        waitForScan();
        View startButton = mActivity.findViewById(R.id.close);

        // Medium is already selected (1/1), yet the first click asks for accessibility, so the
        // service check comes before the selection check.
        startButton.performClick();
        assertEquals(context().getString(R.string.msg_enableAccessibility), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Connects the accessibility service so the following clicks get past that check.
        Robolectric.setupService(AppAccessibilityService43.class).onServiceConnected();
        ((CheckBox) mActivity.findViewById(R.id.select_all)).performClick();
        waitFor(() -> text(R.id.apps_count).equals("0/1"));
        startButton.performClick();
        assertEquals(context().getString(R.string.msg_noAppSelected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((CheckBox) mActivity.findViewById(R.id.select_all)).performClick();
        waitFor(() -> text(R.id.apps_count).equals("1/1"));
        startButton.performClick();
        // With the service connected and one app ticked, the click starts AppService with the
        // clean action and the selected package names.
        Intent intent = shadowOf(mActivity.getApplication()).getNextStartedService();
        assertEquals(AppService.ACTION_CLEAN_APPS, intent.getAction());
        assertEquals("com.example.medium", intent.getStringArrayExtra(AppService.ARG_APPS)[0]);
    }

    @Test
    public void startButtonSaysWhenTheListIsEmpty()
    {
        // No app is installed here, so the scan finishes with an empty list.
        start();
        waitForScan();
        Robolectric.setupService(AppAccessibilityService43.class).onServiceConnected();

        mActivity.findViewById(R.id.close).performClick();
        assertEquals(context().getString(R.string.msg_emptyList), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void refreshEventScansAgain()
    {
        start();
        waitForScan();
        // Installed after the first scan, so only a rescan can list it.
        installApp("com.example.medium", "Medium", 5 * MB);

        // The event on the default bus must make the dashboard scan again; waitFor then sees the
        // new row.
        EventBus.getDefault().post(new RefreshDashboardEvent());
        waitFor(() -> fragment().mAppsAdapter.getItemCount() == 1);
    }

    @Test
    public void adFooterShowsTheAdThatTheClientHas()
    {
        start();
        View footer = mActivity.findViewById(R.id.footer);
        // The client holds no ads until setAds is called, so the footer starts hidden.
        assertEquals(View.GONE, footer.getVisibility());

        // setAds notifies the client's listeners, which must show the footer with this ad's title.
        mActivity.adHelper().client().setAds(Collections.singletonList(
                new AdResource("An ad", context().getDrawable(R.drawable.ic_getapp), "https://example.com")));
        waitFor(() -> footer.getVisibility() == View.VISIBLE);
        assertEquals("An ad", text(R.id.ad_title));
        mActivity.findViewById(R.id.ad_call_to_action).performClick();
        // The call-to-action must open the ad's link as the data of a started activity.
        assertEquals("https://example.com", shadowOf(mActivity.getApplication()).getNextStartedActivity().getDataString());
    }
}
