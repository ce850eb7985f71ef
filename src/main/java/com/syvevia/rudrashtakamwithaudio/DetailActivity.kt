/*
 * Shows a bundled HTML text in a WebView, plays a bundled audio clip with play and pause buttons,
 * a seek bar and elapsed and total time labels, and adds banner and interstitial ads plus a status
 * notification. onCreate wires this up: it loads the page, starts an interstitial load, adds the
 * banner, builds the player through setupViews and posts the notification. startPlayback starts
 * the player and calls updateProgress, which reposts itself every second on the shared handler
 * while the player plays. Its completion listener releases the player and calls setupViews to
 * build a fresh one. onDestroy drops any pending update and releases the player.
 */
package com.syvevia.rudrashtakamwithaudio

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.NotificationCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import java.util.Random
import java.util.concurrent.TimeUnit

class DetailActivity : AppCompatActivity() {
    private val languages = arrayOf<CharSequence>(" Gurmukhi ", " Hindi ", " English ")
    /**
     * Created while the activity is constructed on the main thread, so the progress ticks posted
     * here run on the UI thread and may touch views.
     */
    private val handler = Handler()
    private var interstitialAd: InterstitialAd? = null
    private var backPressCount = 0
    private var mediaPlayer: MediaPlayer? = null
    private var playStopButton: ImageButton? = null
    lateinit var pauseButton: ImageButton
    private var seekBar: SeekBar? = null
    lateinit var currentTimeView: TextView
    lateinit var durationView: TextView
    lateinit var webView: WebView

    /**
     * The seek bar max is the clip duration in milliseconds, so its progress can go straight to
     * seekTo; while paused or stopped the touch is ignored.
     */
    private fun seekPlayerTo(v: View) {
        if (mediaPlayer!!.isPlaying) {
            mediaPlayer!!.seekTo((v as SeekBar).progress)
        }
    }

    /**
     * Returns a random integer between 1 and 8.
     * @param maxInteger not used
     * @return a random integer.
     */
    private fun randomNumber(maxInteger: Int): Int {
        return Random().nextInt(8) + 1
    }

    /**
     * Tapping the notification reopens this activity. Because of CLEAR_TOP and SINGLE_TOP, an
     * instance already on top of its task is reused rather than stacked.
     */
    private fun showNotification() {
        val mBuilder = NotificationCompat.Builder(this)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Rudrashtakam")
            .setContentText("With Audio")

        mBuilder.setAutoCancel(true)
        val resultIntent = Intent(this, DetailActivity::class.java)

        resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and only
        // refreshes its intent.
        val resultPendingIntent = PendingIntent.getActivity(
            this,
            0,
            resultIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        mBuilder.setContentIntent(resultPendingIntent)
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 0 makes each onCreate replace the earlier notification instead of adding
        // another one.
        mNotificationManager.notify(0, mBuilder.getNotification())
    }

    /**
     * Runs from onCreate and again from the completion listener. Each run creates a new
     * MediaPlayer and sets the seek bar and duration label from that player.
     */
    private fun setupViews() {
        currentTimeView = findViewById(R.id.currentTime)
        durationView = findViewById(R.id.duration)
        playStopButton = findViewById(R.id.ButtonPlayStop)

        playStopButton!!.setOnClickListener { startPlayback() }
        mediaPlayer = MediaPlayer.create(this, R.raw.audio)
        seekBar = findViewById(R.id.seek)
        seekBar!!.max = mediaPlayer!!.duration

        seekBar!!.setOnTouchListener { view, motionEvent ->
            seekPlayerTo(view)
            false
        }

        val totalDuration = mediaPlayer!!.duration
        // Converts milliseconds to mm:ss by taking the whole seconds minus the whole minutes. For
        // example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05". Minutes past
        // 59 are not folded into hours.
        val durationFormatted = String.format(
            "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(totalDuration.toLong()),
            TimeUnit.MILLISECONDS.toSeconds(totalDuration.toLong()) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(totalDuration.toLong())
            )
        )
        durationView.text = durationFormatted
    }

    private fun startPlayback() {
        try {
            mediaPlayer!!.start()
            // Must follow start(), because updateProgress only reschedules itself while isPlaying
            // is true. Otherwise it would pause and the loop would end at once.
            updateProgress()
            playStopButton = findViewById(R.id.ButtonPlayStop)
            playStopButton!!.visibility = View.GONE
            pauseButton = findViewById(R.id.media_pause)
            pauseButton.visibility = View.VISIBLE

        } catch (e: IllegalStateException) {
            mediaPlayer!!.pause()
        }

    }

    /**
     * Creates the interstitial only once. The close listener requests a new ad each time one is
     * dismissed, so a later show can find one ready.
     */
    private fun ensureInterstitial() {
        if (interstitialAd == null) {
            interstitialAd = InterstitialAd(this)
            interstitialAd!!.setAdUnitId(getString(R.string.interstitial_ad))
            interstitialAd!!.setAdListener(
                object : AdListener() {
                    override fun onAdClosed() {
                        loadInterstitialAd()
                    }
                }
            )
        }
    }

    private fun isInterstitialReady(): Boolean {
        return interstitialAd != null && interstitialAd!!.isLoaded
    }

    /**
     * Every call sends a new load request, including the call from showInterstitial.
     */
    private fun loadInterstitialAd() {
        ensureInterstitial()
        val adRequest = AdRequest.Builder().build()
        interstitialAd!!.loadAd(adRequest)
    }

    /**
     * The container stays hidden until BannerLayoutListener sees a successful load, so a failed
     * banner takes up no space.
     */
    private fun setupBannerAd() {
        val bannerView = AdView(this)
        bannerView.adSize = AdSize.SMART_BANNER

        bannerView.adUnitId = getString(R.string.banner_ad)
        val bannerLayout = findViewById<LinearLayout>(R.id.ad_banner)
        bannerLayout.visibility = View.GONE
        bannerLayout.addView(bannerView)
        val request = AdRequest.Builder().build()
        bannerView.loadAd(request)
        bannerView.adListener = BannerLayoutListener(bannerLayout)
    }

    /**
     * moveTaskToBack(true) sends the whole task back without finishing the activity. No onPause or
     * onStop override here stops the player, so the audio keeps playing.
     */
    fun backg(view: View) {
        moveTaskToBack(true)
        Toast.makeText(this, "App is running in the background", Toast.LENGTH_SHORT).show()

    }

    fun cancelNotification() {
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // cancelAll removes every notification this app has posted, not only id 0.
        notificationManager.cancelAll()
    }

    /**
     * Syncs the seek bar and elapsed label with the player. While playing it schedules itself
     * again; once the player stops, the else branch pauses and posts nothing, which ends the loop.
     */
    fun updateProgress() {
        seekBar!!.progress = mediaPlayer!!.currentPosition

        if (mediaPlayer!!.isPlaying) {
            val runnable = Runnable { updateProgress() }
            // The 1000 ms delay means the seek bar and the mm:ss label change once per second.
            handler.postDelayed(runnable, 1000)

            val currentDuration = mediaPlayer!!.currentPosition
            val durationFormatted = String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(currentDuration.toLong()),
                TimeUnit.MILLISECONDS.toSeconds(currentDuration.toLong()) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(currentDuration.toLong())
                )
            )
            currentTimeView.text = durationFormatted
        } else {
            mediaPlayer!!.pause()
        }

        // Registered again on every tick. On completion, the buttons return to the play state, the
        // pending update is dropped, and the player is reset and released. setupViews then creates
        // a new player and rebinds the seek bar max and duration text.
        mediaPlayer!!.setOnCompletionListener {
            pauseButton = findViewById(R.id.media_pause)
            pauseButton.visibility = View.GONE
            playStopButton = findViewById(R.id.ButtonPlayStop)
            playStopButton!!.visibility = View.VISIBLE
            currentTimeView.text = "00:00"
            handler.removeCallbacksAndMessages(null)
            mediaPlayer!!.reset()
            mediaPlayer!!.release()
            setupViews()
        }
    }

    /**
     * loadAd works asynchronously, so the request made here will not be ready for this call. An ad
     * can only be shown if it finished loading earlier.
     */
    fun showInterstitial() {
        loadInterstitialAd()
        if (isInterstitialReady() && interstitialAd!!.isLoaded) {
            interstitialAd!!.show()
        }
    }

    public override fun onBackPressed() {

        val randomNumber = randomNumber(backPressCount)
        // randomNumber gives 1 to 8. The values 1, 4 and 7 skip the ad, so 5 of the 8 values try
        // to show an interstitial before the activity closes.
        when (randomNumber) {
            1, 4, 7 -> {}
            else -> showInterstitial()
        }
        // Runs whatever the ad branch does, so the back press always goes on to the default
        // handling.
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the findViewById calls in setupBannerAd and setupViews.
        setContentView(R.layout.activity_detail)

        // Keeps the screen on while this window is visible, so the text stays readable during
        // playback.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        webView = findViewById(R.id.webview)
        webView.loadUrl("file:///android_asset/sanskrit.html")
        loadInterstitialAd()
        setupBannerAd()
        setupViews()

        showNotification()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.more_item, menu)
        return true
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Stops and releases the player and drops the pending update when the activity is
        // destroyed, and the notification is cleared right after.
        handler.removeCallbacksAndMessages(null)
        mediaPlayer!!.stop()
        mediaPlayer!!.release()
        cancelNotification()
    }

    /**
     * The rate and moreapps items first try a market: URI. Only when no app handles it does the
     * catch set webIntent to a web URL, which is started below. Every other path returns earlier.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        val webIntent: Intent

        val mpackageName = packageName
        when (id) {
            R.id.rate -> {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$mpackageName")
                        )
                    )
                    return true

                } catch (e: ActivityNotFoundException) {
                    webIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$mpackageName")
                    )
                }

            }

            R.id.zoomin -> {
                val setzoom = webView.settings
                var zoomScale = setzoom.textZoom
                // textZoom is a percentage, 100 by default. Each tap adds 14, for example 100,
                // 114, 128; no upper limit is set here.
                zoomScale += 14
                setzoom.textZoom = zoomScale
                return true
            }
            R.id.zoomout -> {
                /* This is part is to unzoom view in web page */
                val setzoom = webView.settings
                var zoomScale = setzoom.textZoom
                // Each tap removes 14, for example 100 to 86 to 72; no lower limit is checked
                // here.
                zoomScale -= 14
                setzoom.textZoom = zoomScale
                return true
            }
            R.id.moreapps -> {
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:samplestudio")
                        )
                    )
                    return true

                } catch (e: ActivityNotFoundException) {
                    // starts web store to show more apps
                    webIntent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/developer?id=samplestudio")
                    )
                }
            }
            R.id.share ->
                try {

                    // Shares a plain-text message with the store link through a chooser. Any
                    // exception is swallowed, and the item still counts as handled.
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    val shareMessage = "Rudrashtakam With Audio\n\n" +
                            "https://play.google.com/store/apps/details?id=$mpackageName"
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                    startActivity(Intent.createChooser(intent, "Choose One"))
                    return true
                } catch (e: Exception) {
                    return true

                }
            else -> return true
        }


        // Reached only from the two ActivityNotFoundException branches above, where webIntent has
        // been assigned.
        startActivity(webIntent)
        return true

    }

    /**
     * pause keeps the playback position, so the next startPlayback resumes from there. The
     * progress tick already posted runs once, finds the player not playing and stops rescheduling.
     */
    fun pause(view: View) {
        mediaPlayer!!.pause()
        pauseButton = findViewById(R.id.media_pause)
        pauseButton.visibility = View.GONE
        playStopButton = findViewById(R.id.ButtonPlayStop)
        playStopButton!!.visibility = View.VISIBLE
    }

    // Shows the hidden banner container from the ad listener callback.
    class BannerLayoutListener(private val layout: LinearLayout) : AdListener() {

        /**
         * Only a successful load shows the container. A failed load leaves it hidden.
         */
        override fun onAdLoaded() {
            layout.visibility = View.VISIBLE
        }
    }
}
