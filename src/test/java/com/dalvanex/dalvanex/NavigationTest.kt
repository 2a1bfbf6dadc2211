/*
 * Tests the navigation side of MainActivity and DalvaNexModule: the foreground DalvaNexService,
 * its timer pings to JS, picture-in-picture when the user leaves, and local broadcasts forwarded
 * to JS. Service starts and stops are read from the shadow application's queues. Pings come from a
 * real timer, so the tests sleep against the wall clock and sample midway between expected pings.
 */
package com.dalvanex.dalvanex

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalvanex.TestApp
import com.dalvanex.TestPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val application = RuntimeEnvironment.getApplication()
    private val system = shadowOf(application)
    private lateinit var controller: ActivityController<MainActivity>
    @get:Rule
    val app = TestApp()

    @Before
    fun launch() {
        MainActivity.dalvaNexModule = null // a static of the app that outlives the previous test's app
        app.launch()
        // A second MainActivity is launched and its controller drives these tests; TestApp
        // finishes both activities after each test.
        controller = app.launch(MainActivity::class.java)
        // Drains the service queues from launch, so the queues hold only what each test causes.
        system.clearStartedServices()
        while (system.nextStoppedService != null) continue
    }

    /**
     * Counts only update events whose data is exactly the ping message, not other updates.
     */
    private fun pings() = app.events("update").count { it == mapOf("message" to "ping!") }

    /** The pings so far, [millis] after [since]: real time, as the module pings from a java.util.Timer. */
    private fun pingsAt(since: Long, millis: Long): Int {
        // Sleeps until since + millis on the wall clock, or not at all if that time has passed.
        Thread.sleep(maxOf(0, since + millis - System.currentTimeMillis()))
        return pings()
    }

    @Test
    fun startServiceRunsTheForegroundServiceAndPingsUntilStopped() {
        val module = app.module<DalvaNexModule>("DalvaNexModule")
        module.startService(1000, 2000)
        // Timing starts after the first call; the second identical call must not queue another
        // start, as checked below.
        val started = System.currentTimeMillis()
        module.startService(1000, 2000)

        val intent = system.nextStartedService
        assertEquals(DalvaNexService::class.java.name, intent.component!!.className)
        assertEquals(null, system.nextStartedService)
        // Builds the service from the queued intent and starts it, as the OS would.
        val service = Robolectric.buildService(DalvaNexService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("DalvaNex", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Navigating. Tap to open.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("DALVANEX", notification.channelId)
        assertEquals(R.drawable.notification_icon, notification.smallIcon.resId)
        val opens = shadowOf(notification.contentIntent)
        assertTrue(opens.isActivityIntent)
        assertEquals(MainActivity::class.java.name, opens.savedIntent.component!!.className)

        // Samples at 500, 1500, 3500 and 5500 ms fit a first ping near 1000 ms and another every
        // 2000 ms, each read between pings so timer jitter cannot change the count.
        assertEquals(listOf(0, 1, 2, 3), listOf(500L, 1500L, 3500L, 5500L).map { pingsAt(started, it) })

        module.stopService()
        assertEquals(DalvaNexService::class.java.name, system.nextStoppedService.component!!.className)
        // The next ping would have come near 7000 ms, so a count still at 3 at 8000 ms shows the
        // timer stopped.
        assertEquals(3, pingsAt(started, 8000))
    }

    @Test
    fun leaveHintEntersPictureInPictureOnlyWhileNavigatingWhereSupportedAndAllowed() {
        val activity = controller.get()
        val appOps = shadowOf(application.getSystemService(AppOpsManager::class.java))
        val packages = shadowOf(application.packageManager)
        fun leave(): Boolean {
            controller.userLeaving()
            return activity.isInPictureInPictureMode
        }
        packages.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // The feature alone is not enough: nothing enters picture-in-picture until the module
        // reports navigation.
        assertFalse(leave())

        val navigating = TestPromise().also { app.module<DalvaNexModule>("DalvaNexModule").setIsNavigating(true, it) }
        assertEquals(true, navigating.resolved)
        // Each of the next three leaves changes one condition, so navigation, the system feature
        // and the app-op mode are each required on their own.
        packages.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
        assertFalse(leave())
        packages.setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        appOps.setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), application.packageName, AppOpsManager.MODE_IGNORED)
        assertFalse(leave())
        appOps.setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, android.os.Process.myUid(), application.packageName, AppOpsManager.MODE_ALLOWED)
        assertTrue(leave())
    }

    @Test
    fun stopWhileNavigatingStartsTheServiceAndPingsAndResumeStopsThem() {
        app.module<DalvaNexModule>("DalvaNexModule").setIsNavigating(true, TestPromise())
        // Stopping the activity while navigating is expected to start the service and its pings
        // with no call from JS.
        controller.pause().stop()
        val stopped = System.currentTimeMillis()
        assertEquals(DalvaNexService::class.java.name, system.nextStartedService.component!!.className)
        assertEquals(listOf(0, 1), listOf(500L, 1500L).map { pingsAt(stopped, it) })

        controller.restart().resume()
        assertEquals(DalvaNexService::class.java.name, system.nextStoppedService.component!!.className)
        // A second ping would fall near 3000 ms, so the count staying at 1 at 4000 ms shows resume
        // stopped the pings.
        assertEquals(1, pingsAt(stopped, 4000))
    }

    @Test
    fun localUpdateBroadcastsReachJs() {
        // The local broadcast action "Update" carries a message extra that is expected to reach JS
        // as an update event with the same message.
        LocalBroadcastManager.getInstance(application).sendBroadcast(Intent("Update").putExtra("message", "arrived"))
        TestApp.idle()
        assertEquals(listOf(mapOf("message" to "arrived")), app.events("update"))
    }

    @Test
    fun swipingTheAppAwayTakesTheServiceOutOfTheForeground() {
        // Built with no intent, so the notification comes from create and startCommand alone.
        val service = Robolectric.buildService(DalvaNexService::class.java).create().startCommand(0, 1).get()
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
        assertEquals(1, notifications.size())

        service.onTaskRemoved(Intent())
        assertTrue(shadowOf(service).isForegroundStopped)
        // Leaving the foreground is expected to remove the notification that was posted.
        assertEquals(0, notifications.size())
    }
}
