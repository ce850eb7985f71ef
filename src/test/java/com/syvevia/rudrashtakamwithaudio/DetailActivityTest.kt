/*
 * Robolectric tests drive DetailActivity through its lifecycle, clicks, touches and menu items,
 * then check its views, window flags, media player, notifications, started intents and ad objects.
 * Before each test, registerAudio gives the raw audio resource a known length and makes each new
 * player's shadow fail on calls its state does not allow. Small helpers read the activity's
 * private fields by reflection and advance the paused main looper, so timed progress updates,
 * completion and ad callbacks run when a test asks for them. Each test builds its own activity, so
 * the tests do not depend on their order.
 */
package com.syvevia.rudrashtakamwithaudio

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.SeekBar
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The second MediaInfo argument is the preparation delay, so prepare completes with no wait.
     * The 65000 ms duration is what every time and seek bar assertion below is measured against.
     */
    @Before
    fun registerAudio() {
        // 65 seconds: shown as 01:05.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.audio}"),
            ShadowMediaPlayer.MediaInfo(65000, 0)
        )
        // Once a player is made, a call in a state that it does not allow throws, as on a device.
        ShadowMediaPlayer.setCreateListener { _, shadow ->
            Handler(Looper.getMainLooper()).postAtFrontOfQueue {
                // Posting at the front of the queue sets the stricter behavior after the create
                // listener returns, but ahead of any other work already queued on the main looper.
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT)
            }
        }
    }

    @Test
    fun launcherStartShowsTextKeepsScreenOnShowsDurationAndPostsNotification() {
        // The non-null assertion fails the test if the manifest declares no launcher activity for
        // this package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(DetailActivity::class.java.name, launch.component!!.className)
        // setup() takes the activity through create, start, resume and visible, which lets the
        // notification and duration checks below see their results.
        val activity = Robolectric.buildActivity(DetailActivity::class.java, launch).setup().get()

        assertEquals("file:///android_asset/sanskrit.html", shadowOf(activity.webView).lastLoadedUrl)
        // Opening the asset throws if the page the WebView loads is missing from assets.
        app.assets.open("sanskrit.html").close()
        val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        // Masking with the flag isolates that one bit, so other window flags do not affect the
        // check.
        assertEquals(keepOn, activity.window.attributes.flags and keepOn)
        assertEquals("01:05", activity.durationView.text.toString())

        // single() fails unless exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Rudrashtakam", shadowOf(notification).contentTitle)
        assertEquals("With Audio", shadowOf(notification).contentText)
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags and Notification.FLAG_AUTO_CANCEL)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(DetailActivity::class.java.name, tap.component!!.className)
        // The flags are compared for equality, so any extra flag on the tap intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.flags)
    }

    private fun start() = Robolectric.buildActivity(DetailActivity::class.java).setup().get()

    /** The activity's private field [name]. */
    private inline fun <reified T> DetailActivity.field(name: String) =
        DetailActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /**
     * The field is read again on each call, so a test sees a replacement player once the activity
     * swaps it out.
     */
    private fun player(activity: DetailActivity) = activity.field<MediaPlayer>("mediaPlayer")

    /**
     * idleFor moves the paused looper's clock forward and runs every task that falls due in that
     * time.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun DetailActivity.isShown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun playSwapsButtonsAndProgressFollowsThePlayer() {
        val activity = start()
        activity.findViewById<View>(R.id.ButtonPlayStop).performClick()
        assertTrue(player(activity).isPlaying)
        assertTrue(activity.isShown(R.id.media_pause))
        assertFalse(activity.isShown(R.id.ButtonPlayStop))

        // After 3 s of looper time the position is 3000 ms, so the label reads 00:03. The seek bar
        // also reads 3000, because its progress is counted in milliseconds.
        idle(3)
        assertEquals("00:03", activity.currentTimeView.text.toString())
        assertEquals(3000, activity.findViewById<SeekBar>(R.id.seek).progress)
    }

    @Test
    fun pauseStopsThePlayerAndShowsPlay() {
        val activity = start()
        activity.findViewById<View>(R.id.ButtonPlayStop).performClick()
        idle(2)
        activity.findViewById<View>(R.id.media_pause).performClick()
        assertTrue(activity.isShown(R.id.ButtonPlayStop))
        assertFalse(activity.isShown(R.id.media_pause))
        // The position is recorded right after the pause. After two more seconds it must be
        // unchanged.
        val position = player(activity).currentPosition
        idle(2)
        assertEquals(position, player(activity).currentPosition)
    }

    @Test
    fun touchingTheSeekBarMovesThePlayerOnlyWhilePlaying() {
        val activity = start()
        val seekBar = activity.findViewById<SeekBar>(R.id.seek)
        // The bar is moved to 30 s before playback starts. The player must stay at 0 because
        // touching only seeks while playing.
        seekBar.progress = 30000
        touch(seekBar)
        assertEquals(0, player(activity).currentPosition)

        activity.findViewById<View>(R.id.ButtonPlayStop).performClick()
        seekBar.progress = 30000
        touch(seekBar)
        assertEquals(30000, player(activity).currentPosition)
    }

    /**
     * Only an ACTION_DOWN event is sent, with no UP, and the looper is then idled so anything the
     * touch posted has run.
     */
    private fun touch(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun endOfAudioResetsTheScreenAndPlayWorksAgain() {
        val activity = start()
        activity.findViewById<View>(R.id.ButtonPlayStop).performClick()
        val first = player(activity)
        // 66 s is one second past the registered 65 s length, so completion fires inside this
        // idle.
        idle(66)
        assertTrue(activity.isShown(R.id.ButtonPlayStop))
        assertFalse(activity.isShown(R.id.media_pause))
        assertEquals("00:00", activity.currentTimeView.text.toString())
        // The reference check shows the completed player was replaced by a new instance, not
        // merely rewound.
        assertTrue(first !== player(activity))
        assertEquals(65000, activity.findViewById<SeekBar>(R.id.seek).max)
        assertEquals("01:05", activity.durationView.text.toString())

        activity.findViewById<View>(R.id.ButtonPlayStop).performClick()
        assertTrue(player(activity).isPlaying)
    }

    @Test
    fun backgroundButtonMovesTheTaskBackAndSaysSo() {
        val activity = start()
        activity.findViewById<View>(R.id.background).performClick()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
        assertEquals("App is running in the background", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingStopsTheAudioAndClearsTheNotification() {
        val controller = Robolectric.buildActivity(DetailActivity::class.java).setup()
        // The player is captured before back and destroy, because the assertion must check the
        // instance that was in use, not a later one. END means release() was called on it.
        val player = player(controller.get())
        controller.get().findViewById<View>(R.id.ButtonPlayStop).performClick()
        controller.get().onBackPressed()
        controller.destroy()
        idle(1)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun zoomMenuRaisesThenLowersTheTextZoomBy14() {
        val activity = start()
        // Zoom is compared with its starting value, so the test does not depend on the WebView's
        // default.
        val zoom = activity.webView.settings.textZoom
        shadowOf(activity).clickMenuItem(R.id.zoomin)
        assertEquals(zoom + 14, activity.webView.settings.textZoom)
        shadowOf(activity).clickMenuItem(R.id.zoomout)
        assertEquals(zoom, activity.webView.settings.textZoom)
    }

    /** Chooses [item] with a store app, then on a device with only a browser. */
    private fun assertStoreThenWeb(item: Int, store: String, web: String) {
        val activity = start()
        shadowOf(activity).clickMenuItem(item)
        val storeIntent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, storeIntent.action)
        assertEquals(store, storeIntent.dataString)

        // The browser component is invented for the test. Only its intent filter matters, so that
        // https VIEW intents resolve.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // Once activity checking is on, a startActivity call that no activity can handle throws.
        // The market intent then fails, and the second click must fall back to the https URL.
        shadowOf(app).checkActivities(true)
        shadowOf(activity).clickMenuItem(item)
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun rateOpensTheStorePageOrElseTheWebStorePage() = assertStoreThenWeb(
        R.id.rate,
        "market://details?id=${app.packageName}",
        "https://play.google.com/store/apps/details?id=${app.packageName}"
    )

    @Test
    fun moreAppsOpensTheStoreSearchOrElseTheWebDeveloperPage() = assertStoreThenWeb(
        R.id.moreapps,
        "market://search?q=pub:samplestudio",
        "https://play.google.com/store/apps/developer?id=samplestudio"
    )

    @Test
    fun shareOffersAChooserForTheStoreLink() {
        val activity = start()
        shadowOf(activity).clickMenuItem(R.id.share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Choose One", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // This typed getParcelableExtra overload needs API 33 or newer on the emulated platform.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=${app.packageName}"))
    }

    @Test
    fun bannerShowsOnlyOnceTheAdHasLoaded() {
        // Only create() runs, so the banner's posted onAdLoaded has not been delivered yet when
        // visibility is first checked.
        val activity = Robolectric.buildActivity(DetailActivity::class.java).create().get()
        val banner = activity.findViewById<LinearLayout>(R.id.ad_banner)
        assertFalse(activity.isShown(R.id.ad_banner))
        assertTrue(banner.getChildAt(0) is AdView)
        // Idling delivers the posted load callback, after which the banner must be visible.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isShown(R.id.ad_banner))
    }

    @Test
    fun interstitialShowsWhenReadyReloadsWhenClosedAndBackLeaves() {
        val activity = start()
        // The ad is already loaded, because setup ran the load task that the ad client posts to
        // the main looper.
        val ad = activity.field<InterstitialAd>("interstitialAd")
        assertTrue(ad.isLoaded)
        activity.showInterstitial()
        // Showing a loaded ad uses it up at once, and the close callback is only posted.
        assertFalse(ad.isLoaded)
        // idle() runs the posted close and then the reload it triggers, leaving the ad ready
        // again.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ad.isLoaded)

        // Back has to finish the activity here, not move the task to the background the way the
        // background button does.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
