/*
 * Drives AppService through whole clean passes under Robolectric. ServerManager or a hand-built
 * intent starts the service, and the test hands each queued intent to it, fakes Settings screens
 * through the connected accessibility service and watches the overlays added to that service's
 * window manager. The tests check how a pass starts, what it clicks, how it ends and that the
 * service stops itself, along with the cases that refuse or cut short a pass. Work on the
 * service's worker thread and on the main looper is pumped by waitFor until the checked state
 * appears.
 */
package com.privenex.freejunkcleaner.logic;

import static com.privenex.freejunkcleaner.TestEnv.context;
import static com.privenex.freejunkcleaner.TestEnv.installApp;
import static com.privenex.freejunkcleaner.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.privenex.freejunkcleaner.MainActivity;
import com.privenex.freejunkcleaner.R;
import com.privenex.freejunkcleaner.TestEnv;
import com.privenex.freejunkcleaner.db.ExceptionAppDB;
import com.privenex.freejunkcleaner.logic.actions.OverlayWaitScreen;
import com.privenex.uitasks.UiTaskOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The shadow keeps whatever the accessibility service sets as its info, so tests can read back its
 * event types and flags.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestEnv.ShadowConnectedAccessibilityService.class)
public class CleanPassTest
{
    /**
     * A decimal megabyte, so 5 * MB is 5,000,000 bytes; the int product fits before it is widened
     * to long.
     */
    static final long MB = 1000 * 1000;
    /**
     * The package that the fake screens claim to come from.
     */
    static final String SETTINGS = "com.android.settings";

    AppAccessibilityService43 mA11y;
    ServiceController<AppService> mService;

    @Before
    public void setUp()
    {
        // Grants drawing over other apps, which the overlay needs.
        ShadowSettings.setCanDrawOverlays(true);
        TestEnv.addInternalVolume();
        installApp("com.example.alpha", "Alpha", 5 * MB);
        // The pass needs a connected accessibility service, and that service's window manager
        // holds the overlays.
        mA11y = Robolectric.setupService(AppAccessibilityService43.class);
        mA11y.onServiceConnected();
    }

    @After
    public void tearDown()
    {
        // Disconnects the accessibility service; the app service exists only in tests that started
        // it.
        mA11y.onUnbind(null);
        if (mService != null)
        {
            mService.destroy();
        }
    }

    /**
     * Hands the next intent that the app started to AppService, as the system does.
     */
    void deliverNextCommand()
    {
        // Takes the intent off the queue of started services, so each call consumes one start.
        Intent intent = shadowOf(context()).getNextStartedService();
        assertTrue(intent.getComponent().getClassName().endsWith("AppService"));
        if (mService == null)
        {
            // The first command creates the service with this intent and delivers it with start id
            // 1; later commands go to the same instance with start id 2.
            mService = Robolectric.buildService(AppService.class, intent).create().startCommand(0, 1);
        } else
        {
            mService.get().onStartCommand(intent, 0, 2);
        }
    }

    Intent nextStartedActivity()
    {
        return shadowOf(context()).getNextStartedActivity();
    }

    List<View> overlays()
    {
        // The overlays are the views added through the accessibility service's window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(mA11y.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    String overlayText(int id)
    {
        // Reads from the first overlay, so callers make sure one is showing.
        return ((TextView) overlays().get(0).findViewById(id)).getText().toString();
    }

    boolean stopped()
    {
        // Needs a started service; it is true once the service has called stopSelf.
        return shadowOf(mService.get()).isStoppedBySelf();
    }

    void startPass(String... apps)
    {
        ServerManager.cleanApps(Arrays.asList(apps));
        deliverNextCommand();
        // A pass counts as started once its overlay is up.
        waitFor(() -> overlays().size() == 1);
    }

    /**
     * Shows a Settings screen with one clickable node a text, through the accessibility service.
     */
    AccessibilityNodeInfo[] showScreen(String... texts)
    {
        // Every node is a direct child of one root from the Settings package, so the service sees
        // a single window holding those texts.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setPackageName(SETTINGS);
        AccessibilityNodeInfo[] nodes = new AccessibilityNodeInfo[texts.length];
        for (int i = 0; i < texts.length; i++)
        {
            nodes[i] = AccessibilityNodeInfo.obtain();
            nodes[i].setText(texts[i]);
            nodes[i].setClickable(true);
            nodes[i].setEnabled(true);
            shadowOf(root).addChild(nodes[i]);
        }
        // A window state change with the root as its source, the one event type a running pass
        // listens to, as the first test checks.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        shadowOf(event).setSourceNode(root);
        mA11y.onAccessibilityEvent(event);
        return nodes;
    }

    boolean clicked(AccessibilityNodeInfo node)
    {
        // True once the service has performed a click on this node.
        return shadowOf(node).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK);
    }

    @Test
    public void passOverAGivenListClearsEachCacheAndShowsTheResult()
    {
        startPass("com.example.alpha");
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, mA11y.getServiceInfo().eventTypes);
        assertEquals(AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS, mA11y.getServiceInfo().flags);
        // The pass opens the app details screen of its first package.
        Intent details = nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.alpha", details.getDataString());

        // a second start while the pass runs changes nothing
        ServerManager.cleanApps(Arrays.asList("com.example.alpha"));
        deliverNextCommand();
        // Runs the worker's queue so the second command is fully handled before the test checks
        // that no screen was opened.
        shadowOf(mService.get().mThread.getLooper()).idle();
        assertNull(nextStartedActivity());

        AccessibilityNodeInfo storage = showScreen("Storage & cache")[0];
        waitFor(() -> clicked(storage));
        // The screen offers both buttons, and the check below expects only the cache button to be
        // clicked.
        AccessibilityNodeInfo[] buttons = showScreen("Clear storage", "Clear cache");
        // There is one package, so finishing it shows 100%.
        waitFor(() -> overlayText(R.id.progress).equals("100%"));
        assertEquals("Alpha", overlayText(R.id.app_name));
        assertTrue(clicked(buttons[1]) && !clicked(buttons[0]));

        // At the end the overlay goes, the service steps back once, the dashboard is reopened and
        // the service stops listening to events.
        waitFor(() -> overlays().isEmpty());
        assertEquals(AccessibilityService.GLOBAL_ACTION_BACK, (int) shadowOf(mA11y).getGlobalActionsPerformed().get(0));
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(0, mA11y.getServiceInfo().eventTypes);
        // At the end a new start of AppService is queued, and handing it over lets the service
        // stop itself.
        waitFor(() -> shadowOf(context()).peekNextStartedService() != null);
        deliverNextCommand();
        waitFor(this::stopped);
    }

    void addException(String packageName)
    {
        // Opening the helper once makes onCreate build the table, which the direct insert below
        // needs.
        ExceptionAppDB.getAll();
        SQLiteDatabase db = context().openOrCreateDatabase(ExceptionAppDB.DB_NAME, Context.MODE_PRIVATE, null);
        ContentValues values = new ContentValues();
        values.put(ExceptionAppDB.COLUMN_PACKAGE, packageName);
        // Written straight into the file the helper uses, so a later getAll returns this package.
        db.insert(ExceptionAppDB.TABLE, null, values);
        db.close();
    }

    Intent cleanWithoutList(String from)
    {
        // Without a package list the pass chooses the apps itself; the boolean extra names where
        // the request came from.
        return new Intent(context(), AppService.class).setAction(AppService.ACTION_CLEAN_APPS).putExtra(from, true);
    }

    @Test
    public void passWithoutAListLeavesOutExceptionAndSettingsAppsUntilStopped()
    {
        // Both apps have cache, so only the exception list and the Settings package keep them out.
        installApp("com.example.kept", "Kept", 6 * MB);
        installApp(SETTINGS, "Settings", 7 * MB);
        addException("com.example.kept");
        context().startService(cleanWithoutList(AppService.ARG_FROM_WIDGET));
        deliverNextCommand();
        waitFor(() -> overlays().size() == 1);
        // Only Alpha is opened, and no second details screen is queued.
        assertEquals("package:com.example.alpha", nextStartedActivity().getDataString());
        assertNull(nextStartedActivity());

        // Stopping in the middle of a pass removes the overlay and ends the service.
        ServerManager.stopActions();
        deliverNextCommand();
        waitFor(() -> overlays().isEmpty() && stopped());
    }

    @Test
    public void passWithoutAListSaysWhenNothingIsLeftToClean()
    {
        // Alpha is the only installed app, so once it is an exception nothing is left.
        addException("com.example.alpha");
        context().startService(cleanWithoutList(AppService.ARG_FROM_NOTIFICATION));
        deliverNextCommand();
        waitFor(() -> ShadowToast.showedToast(context().getString(R.string.msg_nothingToClean)));
        // A start from the notification dismisses the notification shade through the accessibility
        // service.
        assertTrue(shadowOf(mA11y).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE));
        waitFor(() -> shadowOf(context()).peekNextStartedService() != null);
        deliverNextCommand();
        waitFor(this::stopped);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void startChecksRefuseThePass()
    {
        AppOpsManager appOps = context().getSystemService(AppOpsManager.class);
        // With usage access refused, the start is rejected with a toast and the service stops.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context().getPackageName(), AppOpsManager.MODE_IGNORED);
        ServerManager.cleanApps(Arrays.asList("com.example.alpha"));
        deliverNextCommand();
        waitFor(() -> ShadowToast.showedToast(context().getString(R.string.msg_grantUsageAccess)) && stopped());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context().getPackageName(), AppOpsManager.MODE_ALLOWED);

        // An active call also refuses the pass: after both loopers run, no overlay shows.
        shadowOf(mService.get().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ServerManager.cleanApps(Arrays.asList("com.example.alpha"));
        deliverNextCommand();
        shadowOf(mService.get().mThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlays().isEmpty());
        shadowOf(mService.get().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);

        // Without the accessibility connection the start is refused with its own toast.
        mA11y.onUnbind(null);
        ServerManager.cleanApps(Arrays.asList("com.example.alpha"));
        deliverNextCommand();
        waitFor(() -> ShadowToast.showedToast(context().getString(R.string.msg_enableAccessibility)));
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void unloadStopsARunningPass()
    {
        startPass("com.example.alpha");
        // The unload command is sent while the pass runs.
        context().startService(new Intent(context(), AppService.class).setAction(AppService.ACTION_UNLOAD));
        deliverNextCommand();
        waitFor(() -> overlays().isEmpty() && stopped());
    }

    @Test
    public void overlayCloseButtonEndsThePassEarly()
    {
        startPass("com.example.alpha");
        // Discards the details screen so the next started activity checked is the dashboard.
        nextStartedActivity();
        overlays().get(0).findViewById(R.id.close).performClick();
        // The text changes at once, before the overlay is removed.
        assertEquals(context().getString(R.string.msg_stopping), overlayText(R.id.progress));
        waitFor(() -> overlays().isEmpty());
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overlayErrorModeNamesTheAppAndClosesFromItsRow()
    {
        AtomicBoolean closed = new AtomicBoolean();
        // Built directly, without a pass, on the accessibility service whose window manager holds
        // it.
        OverlayWaitScreen overlay = new OverlayWaitScreen(context(), mA11y);
        overlay.addListener(new UiTaskOverlay.Listener()
        {
            public void onPreShow() { }
            public void onShown() { }
            public void onShowFailed() { }
            public void onPreHide() { }
            public void onHidden() { }
            // Only the close callback matters here.
            public void onCloseClicked() { closed.set(true); }
        });
        overlay.show();
        waitFor(() -> overlays().size() == 1);

        // Error mode shows the failing app by its label, taken from the installed app.
        overlay.enableErrorMode("com.example.alpha");
        View view = overlays().get(0);
        assertEquals(View.GONE, view.findViewById(R.id.main_layout).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.error_layout).getVisibility());
        assertEquals("Alpha", overlayText(R.id.error_app_name));
        // The error row works as a close button.
        view.findViewById(R.id.error_app_layout).performClick();
        assertTrue(closed.get());
        assertEquals(context().getString(R.string.msg_stopping), overlayText(R.id.progress));
    }

    @Test
    public void screenOffStopsThePass()
    {
        startPass("com.example.alpha");
        // With the screen off, the next screen event ends the pass.
        shadowOf(context().getSystemService(PowerManager.class)).setIsInteractive(false);
        showScreen("Storage & cache");
        waitFor(() -> shadowOf(context()).peekNextStartedService() != null);
        deliverNextCommand();
        waitFor(() -> overlays().isEmpty() && stopped());
        // The service stops listening to events once the pass has ended.
        assertEquals(0, mA11y.getServiceInfo().eventTypes);
    }

    @Test
    public void eventQueuedAsTheServiceIsDestroyedIsDropped() throws Exception
    {
        // Created but not started, so no pass runs; only its worker thread is used.
        ServiceController<AppService> service = Robolectric.buildService(AppService.class).create();
        Thread worker = service.get().mThread;
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Exceptions on the worker would otherwise go unseen by the test thread.
        worker.setUncaughtExceptionHandler((thread, error) -> errors.add(error));
        CountDownLatch gate = new CountDownLatch(1);
        // Blocks the worker so the event posted below stays queued until after destroy.
        service.get().mAsyncHandler.post(() -> { try { gate.await(); } catch (InterruptedException e) { } });
        AppService.postAccessibilityEvent(AccessibilityNodeInfo.obtain());
        service.destroy();
        gate.countDown();
        // Waits up to 5 seconds for the worker; anything it throws while handling the queued event
        // lands in errors.
        worker.join(5000);
        assertTrue(errors.isEmpty());
    }
}
