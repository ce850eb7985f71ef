package com.syvevia.rudrashtakamwithaudio

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun registerAudio() {
        // 65 seconds: shown as 01:05.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.audio}"),
            ShadowMediaPlayer.MediaInfo(65000, 0)
        )
    }

    @Test
    fun launcherStartShowsTextKeepsScreenOnShowsDurationAndPostsNotification() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(DetailActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(DetailActivity::class.java, launch).setup().get()

        assertEquals("file:///android_asset/sanskrit.html", shadowOf(activity.webView).lastLoadedUrl)
        app.assets.open("sanskrit.html").close()
        val keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        assertEquals(keepOn, activity.window.attributes.flags and keepOn)
        assertEquals("01:05", activity.durationView.text.toString())

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Rudrashtakam", shadowOf(notification).contentTitle)
        assertEquals("With Audio", shadowOf(notification).contentText)
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags and Notification.FLAG_AUTO_CANCEL)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(DetailActivity::class.java.name, tap.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, tap.flags)
    }
}
