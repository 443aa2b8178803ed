/*
 * Runs an always-on clock overlay as a sticky background service. It draws a full-screen window
 * over the lock screen with the time, date, battery icon, notification icons and media controls.
 * It shows and hides that window as the screen turns off and on, as a timeout fires, as the phone
 * enters or leaves a pocket, and as calls ring or end. State is kept in shared boolean flags that
 * the screen receiver, the timeout runnable, the pocket listener and the call listener set and
 * read in turn. Notification data and requests travel over the greenrobot EventBus, and the clock
 * redraws itself once a minute through a main-thread Handler.
 */
package com.bridarex.on.display.amoled.free.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.format.DateFormat
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import com.bridarex.on.display.amoled.free.ContextSessionData
import com.bridarex.on.display.amoled.free.R
import com.bridarex.on.display.amoled.free.activity.NotificationPermissionActivity
import com.bridarex.on.display.amoled.free.entity.LockNotifyModel
import com.bridarex.on.display.amoled.free.utils.DeviceAdminUtils
import com.bridarex.on.display.amoled.free.utils.Ultility
import com.devspark.robototextview.widget.RobotoTextView
import com.gambi.antitheftalarm.free.sensor.PocketSensorDetector
import com.github.florent37.viewanimator.AnimationListener
import com.github.florent37.viewanimator.ViewAnimator
import com.ohoussein.playpause.PlayPauseView

import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper

/**
 * Each receiver, the EventBus subscription, the telephony listener and the window views are
 * created in onStartCommand and released in onDestroy; onBind returns null, so clients can start
 * this service but not bind to it.
 */
class MainService : android.app.Service(), View.OnClickListener {

    /**
     * True while the overlay is meant to be shown. Attaching sets it; double tap, the timeout and
     * a screen-off while shown clear it. The pocket and call handlers act only while it is true.
     */
    var isRootViewActive = false
    /**
     * Set by timeOutRunnable just before it locks the screen, so that the SCREEN_OFF that follows
     * removes the overlay instead of showing it again; cleared by that SCREEN_OFF.
     */
    var isTimeOut = false
    /**
     * Set by the pocket path before it locks the screen, so the SCREEN_OFF it causes is swallowed
     * once. While set, removeServiceViewFromWindow leaves the pocket sensor running.
     */
    var ignoreNextScreenOff = false
    /**
     * When true, the next SCREEN_ON attaches the overlay. The timeout and the pocket path set it;
     * attachServiceViewToWindow clears it.
     */
    var attachRootViewNextScreenOn = false
    /**
     * Last pocket state that was acted on; the pocket listener reacts only when a reading differs
     * from it.
     */
    var isInPocket = false
    /**
     * Cached playing state, so the play/pause icon animates only when AudioManager.isMusicActive
     * actually flips.
     */
    var media_play_pause_playing_state = false

    /**
     * Player packages whose notifications make the media row appear. onStartCommand appends any
     * app that resolves the audio view intent and is not already in the list.
     */
    val MEDIA_PACKAGE_NAME: MutableList<String> = mutableListOf(
            "com.spotify.music",
            "com.google.android.music",
            "com.apple.android.music",
            "com.Project100Pi.themusicplayer",
            "media.audioplayer.musicplayer",
            "com.musicplayer.player.mp3player.white",
            "com.sec.android.app.music",
            "com.zentertain.music.player",
            "com.kodarkooperativet.blackplayerfree",
            "com.ushareit.listenit",
            "com.tbig.playerprotrial",
            "com.cloudaround",
            "com.hypermedia.songflip",
            "tunein.player",
            "com.soundcloud.android",
            "com.google.android.apps.youtube.music",
            "org.videolan.vlc",
            "com.jrtstudio.music",
            "com.rhmsoft.pulsar",
            "com.maxmpz.audioplayer.unlock",
            "com.kabouzeid.gramophone",
            "another.music.player",
            "com.android.music",
            "com.htc.music",
            "fm.last.android",
            "com.nullsoft.winamp",
            "com.amazon.mp3",
            "com.miui.player",
            "com.real.IMP",
            "com.sonyericsson.music",
            "com.rdio.android",
            "com.samsung.sec.android.MusicPlayer",
            "com.andrew.apollo",
            "com.n7mobile.micromusic",
            "com.doubleTwist.androidPlayer",
            "ugaadmama.mtunesplayer",
            "com.bitsplayer.musicplayer",
            "com.pd.td",
            "musicplayer.beatbox",
            "music.player.material.design.visualizer.equalizer.bass.boost",
            "freedom.musicplayer",
            "com.bsplayer.bspandroid.full",
            "com.bsplayer.bspandroid.free",
            "com.idoideas.boombox",
            "com.maxmpz.audioplayer",
            "com.maxmpz.audioplayer.unlock",
            "com.zing.mp3"
    )

    /**
     * Copy of the most recent notification fetch. updateMediaUI searches it for a player package.
     */
    var notifyModels: ArrayList<LockNotifyModel> = ArrayList()

    /**
     * The four lateinit views and params are set in initServiceViewAndParam; any access before
     * onStartCommand has run that setup throws.
     */
    lateinit var rootView: View
    lateinit var rootViewParams: WindowManager.LayoutParams
    lateinit var wakeScreenUpView: View
    lateinit var wakeScreenUpViewParams: WindowManager.LayoutParams

    /**
     * Wrapping the base context lets views inflated with this service's context pick up
     * Calligraphy fonts.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase))
    }

    override fun onCreate() {
        super.onCreate()

    }


    /**
     * Uses the EventBus registration as a marker that setup already ran, so repeated start
     * commands only return START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Already set up by an earlier start command: registering again would double every receiver.
        if (EventBus.getDefault().isRegistered(this)) return Service.START_STICKY

        val mediaIntent = Intent(Intent.ACTION_VIEW)
        val baseUri = Uri.fromFile(File("content://media/internal/audio/media"))
        mediaIntent.setDataAndType(baseUri, "audio/*")


        // The filterNot step keeps duplicates out of the list; each new package is appended once.
        val audioPlayerActivities = packageManager.queryIntentActivities(mediaIntent, 0)
        audioPlayerActivities?.filterNot {
            MEDIA_PACKAGE_NAME.contains(it.activityInfo.packageName)
        }?.forEach {
            MEDIA_PACKAGE_NAME.add(it.activityInfo.packageName)
        }

        // Registration and subscription come before the views are built. Receiver callbacks arrive
        // on the main thread after onStartCommand returns, and by then rootView has been inflated.
        registerBroadcast()
        EventBus.getDefault().register(this)

        // Views must exist before initEvent, which attaches the touch listener to rootView.
        initServiceViewAndParam()
        initEvent()

        return Service.START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Unregisters receivers and the bus, cancels both handler loops, removes both windows and
     * stops the pocket sensor if it is running.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterBroadcast()
        EventBus.getDefault().unregister(this)

        // Pending clock and media-recheck runnables would otherwise touch rootView after the
        // service is gone.
        mTimerHandler.removeCallbacks(mTimerRunnable)
        mRecheckMediaHandler.removeCallbacks(mRecheckMediaRunnable)
        removeServiceViewFromWindow()
        removeWakeScreenUpViewToWindow()
        if (pocketSensorDetector.isRegistered)
            pocketSensorDetector.stopSensor(baseContext)
    }

    /**
     * Initiate service view and param
     */
    private fun initServiceViewAndParam() {
        // Inflated with a null parent because the view is later added straight to the
        // WindowManager.
        rootView = LayoutInflater.from(baseContext).inflate(R.layout.main_service_layout, null)
        rootView.findViewById<RobotoTextView>(R.id.tv_enable_notification).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.imv_notification1).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.imv_notification2).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.imv_notification3).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.imv_notification4).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.media_next).setOnClickListener(this)
        rootView.findViewById<PlayPauseView>(R.id.media_play_pause).setOnClickListener(this)
        rootView.findViewById<ImageView>(R.id.media_previous).setOnClickListener(this)

        // Both the notification-content and media panels start hidden; the notification event and
        // updateMediaUI reveal them.
        rootView.findViewById<LinearLayout>(R.id.ll_notification).visibility = View.GONE
        rootView.findViewById<LinearLayout>(R.id.ll_media).visibility = View.GONE


        // The overlay params use the default MATCH_PARENT size so the window covers the whole
        // screen.
        rootViewParams = WindowManager.LayoutParams()
        rootViewParams.gravity = Gravity.TOP or Gravity.LEFT
        // Brightness is a percentage converted to the 0..1 window scale, e.g. 60 gives 0.6f. It is
        // read again on every attach.
        rootViewParams.screenBrightness = (ContextSessionData.instance.brightnessPercent / 100.0f)
        rootViewParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // A system-level window type lets the overlay sit above the lock screen and other apps.
        rootViewParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
        // These flags show the window over the keyguard, turn the screen on when it is added and
        // keep it on while it stays.
        rootViewParams.flags = (WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                or WindowManager.LayoutParams.FLAG_FULLSCREEN
                or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        rootViewParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        rootViewParams.format = PixelFormat.TRANSLUCENT

        // Hides the navigation bar in sticky immersive mode so it returns only briefly after a
        // swipe.
        rootView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // A bare 1x1 view whose only job is to turn the screen on and dismiss the keyguard when
        // added.
        wakeScreenUpView = View(baseContext)
        wakeScreenUpViewParams = WindowManager.LayoutParams()
        wakeScreenUpViewParams.gravity = Gravity.TOP or Gravity.LEFT
        wakeScreenUpViewParams.width = 1
        wakeScreenUpViewParams.height = 1
        wakeScreenUpViewParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
        // Not focusable or touchable, so this tiny window never takes input from what is below it.
        wakeScreenUpViewParams.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
        wakeScreenUpViewParams.format = PixelFormat.TRANSLUCENT
    }


    /**
     * Initiate event
     */
    private fun initEvent() {
        // A double tap marks the overlay inactive and removes it, which reveals whatever lies
        // beneath.
        val mDetector = GestureDetector(baseContext, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent?): Boolean {
                isRootViewActive = false
                removeServiceViewFromWindow()
                return super.onDoubleTap(e)
            }
        })
        // Returning true consumes every touch, so single taps and swipes never reach windows under
        // the overlay.
        rootView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, motionEvent: MotionEvent?): Boolean {
                mDetector.onTouchEvent(motionEvent)
                return true
            }
        })
    }

    /**
     * Adds the overlay if it is not already attached, then refreshes colours, requests
     * notifications, arms the timeout, starts the clock, starts the pocket sensor and runs the
     * entry animation. Any exception in that work is caught and dropped.
     */
    private fun attachServiceViewToWindow() {
        // Both flags are updated even when the view is already attached and the rest of the method
        // is skipped.
        isRootViewActive = true
        attachRootViewNextScreenOn = false
        try {
            if (rootView.parent == null) {
                val windowManager = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager

                // Re-reading brightness here makes a changed setting take effect on the next
                // attach.
                rootViewParams.screenBrightness = (ContextSessionData.instance.brightnessPercent / 100.0f)
                //add new view to window
                windowManager.addView(rootView, rootViewParams)
                // Colours and the enable-notification prompt are applied before the first frame,
                // not only when settings change.
                updateUI()

                //notification fetch
                EventBus.getDefault().post(RequestFetchNotificationMessageEvent())

                //set time out
                rootView.removeCallbacks(timeOutRunnable)
                // Timeout index 0 skips the timeout; any other index looks up a number of seconds,
                // so index k fires after TIMEOUT_SECS_ARR[k] * 1000 ms.
                if (ContextSessionData.instance.timeOutIndex != 0) {
                    // The earlier removeCallbacks keeps a second attach from leaving two timeouts
                    // pending.
                    rootView.postDelayed(timeOutRunnable, (ContextSessionData.TIMEOUT_SECS_ARR[ContextSessionData.instance.timeOutIndex] * 1000).toLong())
                }

                //set update clock
                mTimerHandler.removeCallbacks(mTimerRunnable)
                // Posting without delay draws the clock at once; the runnable then reschedules
                // itself for the next minute.
                mTimerHandler.post(mTimerRunnable)

                //runProxySensor
                if ( ContextSessionData.instance.proximityEnable ) {
                    if (!pocketSensorDetector.isRegistered)
                        pocketSensorDetector.startSensor(baseContext)
                }

                // Cancels any entry or exit animation still running before a new one starts.
                if (rootViewAnimator != null) {
                    rootViewAnimator?.cancel()
                    rootViewAnimator = null
                }
                // FADE_OUT enters by shrinking from double size to normal in 400 ms. NO_ANIMATION
                // resets alpha and scale, which a previous exit animation may have left changed.
                when (ContextSessionData.instance.animationType) {
                    ContextSessionData.ANIMATION_TYPE.TYPE_FADE_OUT -> {
                        rootView.alpha = 1.0f
                        // The onStop callback clears rootViewAnimator so later code sees no
                        // animation in progress.
                        rootViewAnimator = ViewAnimator.animate(rootView).scale(2f, 1f).duration(400).onStop(object : AnimationListener.Stop {
                            override fun onStop() {
                                rootViewAnimator = null
                            }

                        }).start()
                    }
                    ContextSessionData.ANIMATION_TYPE.TYPE_NO_ANIMATION -> {
                        rootView.alpha = 1f
                        rootView.scaleX = 1f
                        rootView.scaleY = 1f
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Does nothing if the overlay is not attached. With FADE_OUT the view grows and fades for 300
     * ms and is removed only when the animation stops, so rootView.parent stays non-null until
     * then.
     */
    private fun removeServiceViewFromWindow() {
        if (rootView.parent != null) {
            val windowManger = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            // Only the two animation types are handled here; with any other value the view is not
            // removed.
            when (ContextSessionData.instance.animationType) {
                ContextSessionData.ANIMATION_TYPE.TYPE_FADE_OUT -> {
                    // Keeps the animator reference so a following attach can cancel it.
                    rootViewAnimator = ViewAnimator.animate(rootView).scale(1f, 2f)
                            .fadeOut().duration(300).onStop(object : AnimationListener.Stop {
                        override fun onStop() {
                            rootViewAnimator = null
                            windowManger.removeView(rootView)
                        }

                    }).start()
                }
                ContextSessionData.ANIMATION_TYPE.TYPE_NO_ANIMATION -> {
                    windowManger.removeView(rootView)
                }
            }
            if (rootViewAnimator == null) {
                rootViewAnimator?.cancel()
                rootViewAnimator = null
            }

            // Stops the timeout, the clock loop and the pocket sensor while the overlay is not shown;
            // attach restarts them. The pocket path keeps the sensor to tell when the phone leaves it.
            rootView.removeCallbacks(timeOutRunnable)
            mTimerHandler.removeCallbacks(mTimerRunnable)
            if (pocketSensorDetector.isRegistered && !ignoreNextScreenOff)
                pocketSensorDetector.stopSensor(baseContext)
        }
    }

    /**
     * Update service view orientation
     */
    var isPortrait = true

    /**
     * Only records the orientation reported by the configuration receiver.
     */
    private fun updateServiceViewOrientation(isPortrait: Boolean) {
        this.isPortrait = isPortrait
    }

    /**
     * Removes any existing copy first, because adding a view that is already attached to the
     * WindowManager fails.
     */
    private fun attachWakeScreenUpViewToWindow(autoRemove: Boolean) {
        if (wakeScreenUpView.parent != null)
            removeWakeScreenUpViewToWindow()

        val windowManger = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManger.addView(wakeScreenUpView, wakeScreenUpViewParams)
        // With autoRemove, the wake view is taken off after 5000 ms.
        if (autoRemove)
            wakeScreenUpView.postDelayed(wakeScreenUpRemoveRunnable, 5000)

    }

    /**
     * Does nothing unless the wake view is attached.
     */
    private fun removeWakeScreenUpViewToWindow() {
        if (wakeScreenUpView.parent != null) {
            // Cancels the pending auto-remove so it cannot run against a view that is already
            // gone.
            wakeScreenUpView.removeCallbacks(wakeScreenUpRemoveRunnable)
            val windowManger = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManger.removeView(wakeScreenUpView)
        }
    }

    /**
     * Register/unregister broadcast
     */

    private fun registerBroadcast() {
        //register rotation detection
        this.registerReceiver(mConfigurationChangeBroadcast, IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))

        //register screen off/on broadcast
        val intentFilter = IntentFilter()
        // Screen on and off are only delivered to receivers registered at runtime, which is why
        // they are registered here and not in a manifest.
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        this.registerReceiver(mScreenReceiver, intentFilter)

        //register battery change receiver
        val batteryFilter = IntentFilter()
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the battery icon is set from the last
        // known state soon after registration.
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED)
        this.registerReceiver(mBatteryChangeReceiver, batteryFilter)

        //register phone call state
        val telephonyManager = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Only onCallStateChanged is overridden, so only call state changes affect the overlay.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS or PhoneStateListener.LISTEN_CALL_STATE)
    }

    /**
     * Each receiver registered in registerBroadcast is unregistered here, and LISTEN_NONE detaches
     * the telephony listener.
     */
    private fun unregisterBroadcast() {
        this.unregisterReceiver(mConfigurationChangeBroadcast)
        this.unregisterReceiver(mScreenReceiver)
        this.unregisterReceiver(mBatteryChangeReceiver)

        val telephonyManager = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    /**
     * Feat Time out back to homeScreen
     */
    val timeOutRunnable = Runnable {
        // Timeout chain: the flags are set, the screen is locked, the SCREEN_OFF handler sees
        // isTimeOut and removes the overlay, then the next SCREEN_ON sees
        // attachRootViewNextScreenOn and attaches it again.
        Ultility.log("time out ...")
        isRootViewActive = false
        isTimeOut = true

        //when lockscreen with DeviceAdminUtils, that means screen OFF
        attachRootViewNextScreenOn = true
        // Locking through device admin turns the screen off, which produces the SCREEN_OFF that
        // finishes this sequence.
        DeviceAdminUtils.lockScreen(baseContext)
    }


    /**
     * notification
     * only 4 notification should show on main view
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NotificationService.NotificationFetchMessageEvent) {
        // Ignored while the overlay is not attached. Otherwise the fetched list is copied, the
        // first four models fill the four icon slots, and the first clearable model fills the
        // content panel.
        if (rootView.parent != null) {
            notifyModels.clear()
            event.notifyModels.forEach {
                notifyModels.add(it)
            }
            //prepare notification
            val imvData = arrayListOf(rootView.findViewById<ImageView>(R.id.imv_notification1),
                    rootView.findViewById<ImageView>(R.id.imv_notification2),
                    rootView.findViewById<ImageView>(R.id.imv_notification3),
                    rootView.findViewById<ImageView>(R.id.imv_notification4))

            //do show notification
            if (ContextSessionData.instance.notificationEnable) {
                // Slot i shows model i's icon; slots beyond the list are hidden. For example, 2
                // models fill slots 0 and 1 and hide slots 2 and 3. A model without an icon leaves
                // its slot as it was.
                for (i in 0..imvData.size - 1) {
                    if (i < event.notifyModels.size) {
                        val notificationModel = event.notifyModels.get(i)
                        if (notificationModel.iconDrawable != null) {
                            imvData[i].visibility = View.VISIBLE
                            imvData[i].setImageDrawable(notificationModel.iconDrawable)
                        }
                    } else {
                        imvData[i].visibility = View.GONE
                    }
                }

                // The content panel needs at least one notification and the show-content setting;
                // the forEach keeps only the first clearable model it meets.
                if (event.notifyModels.size != 0 && ContextSessionData.instance.showNotificationContent) {//there is notification
                    var foundItem = false
                    event.notifyModels.forEach {
                        if (it.isClearable && !foundItem) {
                            foundItem = true

                            rootView.findViewById<LinearLayout>(R.id.ll_notification).visibility = View.VISIBLE
                            rootView.findViewById<ImageView>(R.id.imv_notification_icon).setImageDrawable(it.iconDrawable)
                            rootView.findViewById<RobotoTextView>(R.id.tv_noti_app_name).text = it.appName
                            rootView.findViewById<RobotoTextView>(R.id.tv_noti_title).text = it.title
                            rootView.findViewById<RobotoTextView>(R.id.tv_noti_content).text = it.message
                        }
                    }
                    if (!foundItem) {
                        rootView.findViewById<LinearLayout>(R.id.ll_notification).visibility = View.GONE
                    }
                } else {
                    rootView.findViewById<LinearLayout>(R.id.ll_notification).visibility = View.GONE
                }

                // Media UI is refreshed now and again after 1500 ms. The pending recheck is
                // removed first, so a burst of events leaves only one recheck queued.
                updateMediaUI()
                mRecheckMediaHandler.removeCallbacks(mRecheckMediaRunnable)
                mRecheckMediaHandler.postDelayed(mRecheckMediaRunnable, 1500)

            } else {
                imvData.forEach {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Handler created on the thread that constructs the service, so the recheck runs on the main
     * thread.
     */
    val mRecheckMediaHandler = Handler()
    val mRecheckMediaRunnable = object : Runnable {
        override fun run() {
            updateMediaUI()
        }
    }

    /**
     * Handles taps on the enable-notification prompt, the four notification icons and the three
     * media buttons. Icon taps match no branch, so they are consumed without any action.
     */
    override fun onClick(v: View?) {

        val audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        when (v?.id) {
            // The overlay is removed so the settings screen is visible; FLAG_ACTIVITY_NEW_TASK is
            // required when a Service starts an activity.
            R.id.tv_enable_notification -> {//go to setting
                removeServiceViewFromWindow()
                val intent = Intent(baseContext, NotificationPermissionActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
            R.id.media_play_pause -> {


                // AudioManager.dispatchMediaKeyEvent exists from KitKat on, so older releases
                // ignore the media buttons.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val event = KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                    // A down event followed by an up event is sent, so the active player receives
                    // a complete key press.
                    audioManager.dispatchMediaKeyEvent(event)
                    val event2 = KeyEvent(KeyEvent.ACTION_UP,
                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                    audioManager.dispatchMediaKeyEvent(event2)
                }

            }
            R.id.media_previous -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val event = KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                    audioManager.dispatchMediaKeyEvent(event)
                    val event2 = KeyEvent(KeyEvent.ACTION_UP,
                            KeyEvent.KEYCODE_MEDIA_PREVIOUS)
                    audioManager.dispatchMediaKeyEvent(event2)
                }

            }
            R.id.media_next -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val event = KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_MEDIA_NEXT)
                    audioManager.dispatchMediaKeyEvent(event)
                    val event2 = KeyEvent(KeyEvent.ACTION_UP,
                            KeyEvent.KEYCODE_MEDIA_NEXT)
                    audioManager.dispatchMediaKeyEvent(event2)
                }
            }
        }
    }


    /**
     * Feat rotation
     */
    private val mConfigurationChangeBroadcast: BroadcastReceiver = object : BroadcastReceiver() {
        // Reads the orientation from the service's current resources instead of from the intent.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_CONFIGURATION_CHANGED) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Ultility.log("Configuration change to landscape ...")
                    updateServiceViewOrientation(false)
                } else {
                    Ultility.log("Configuration change to portrait ...")
                    updateServiceViewOrientation(true)
                }
            }
        }
    }

    /**
     * Receive/handle screen OFF event
     */
    private val mScreenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Decides what a screen change means from the flags set by the timeout, the pocket path
        // and earlier screen events.
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                Ultility.log("ACTION_SCREEN_OFF")
                // A SCREEN_OFF caused by the pocket lock is consumed once and changes nothing
                // else.
                if (ignoreNextScreenOff) {
                    ignoreNextScreenOff = false
                } else {
                    // A timeout lock removes the overlay and leaves the screen off until the next
                    // SCREEN_ON brings it back.
                    if (isTimeOut) {
                        isTimeOut = false
                        removeServiceViewFromWindow()
                    } else if (rootView.parent != null) {
                        //hide service view
                        isRootViewActive = false
                        // Screen went off while the overlay was shown: the overlay goes and the
                        // wake view turns the screen back on with the keyguard dismissed, then
                        // removes itself after 5 s.
                        removeServiceViewFromWindow()
                        attachWakeScreenUpViewToWindow(true)
                    } else {
                        //show service view
                        removeWakeScreenUpViewToWindow()
                        // Screen went off with no overlay: attaching it turns the screen on
                        // through FLAG_TURN_SCREEN_ON and shows the display.
                        attachServiceViewToWindow()
                    }
                }
            } else if (intent.action == Intent.ACTION_SCREEN_ON) {
                Ultility.log("ACTION_SCREEN_ON")
                // Only a screen-on that follows a timeout or pocket lock brings the overlay back;
                // other screen-ons leave it alone.
                if (attachRootViewNextScreenOn) {
                    removeWakeScreenUpViewToWindow()
                    attachServiceViewToWindow()
                }
            }
        }
    }


    /**
     * Clock
     */

    private var showColon = true
    /**
     * Seconds until the next whole minute, as computed by the last updateDateTime.
     */
    private var updateTimeInterval: Long = 0

    /**
     * Drives the once-a-minute clock loop. Attach starts it, removal and onDestroy stop it.
     */
    internal val mTimerHandler: Handler = Handler()

    /**
     * lazy lets the runnable reschedule itself through this same property.
     */
    internal val mTimerRunnable: Runnable by lazy {
        object : Runnable {
            override fun run() {
                updateDateTime()
                // The delay lands at the start of the next minute; for example, a tick at second
                // 42 waits 18 s.
                mTimerHandler.postDelayed(mTimerRunnable, updateTimeInterval * 1000)
            }
        }
    }

    /**
     * Writes the date line and the hour and minute fields, then stores how long remains until the
     * minute changes.
     */
    fun updateDateTime() {
        Ultility.log("updateDateTime")
        val c = Calendar.getInstance()
        val day = c.get(Calendar.DATE)
        val month = c.get(Calendar.MONTH) + 1
        val year = c.get(Calendar.YEAR)
        // The day and month are built without leading zeros; SimpleDateFormat parsing still
        // accepts single-digit fields against dd and MM.
        val input_date = "" + day.toString() + "/" + month + "/" + year

        val format1 = SimpleDateFormat("dd/MM/yyyy");
        try {
            val dt1 = format1.parse(input_date);

            // The date line reads as an upper-case weekday abbreviation, a comma, the upper-case
            // full month name and a two-digit day.
            val finalDay = DateFormat.format("EEE", dt1).toString().toUpperCase()
            val month = DateFormat.format("MMMM", dt1).toString().toUpperCase()
            val day = DateFormat.format("dd", dt1).toString()

            rootView.findViewById<RobotoTextView>(R.id.tv_date).text = "" + finalDay + ", " + month + " " + day

        } catch (e: ParseException) {
            e.printStackTrace();
        }

        // The hour comes from the 24-hour field and is converted only for the AM/PM setting.
        var hour = c.get(Calendar.HOUR_OF_DAY)
        val finalHour: String
        when (ContextSessionData.instance.clockFormat) {
            ContextSessionData.CLOCK_FORMAT.TYPE_AM_PM -> {
                // AM/PM mapping: 0 becomes 12, 12 stays 12, 13 to 23 lose 12. For example, 14
                // becomes 2 and is shown as "02".
                if (hour == 0) {
                    hour = 12
                } else if (hour == 12) {
                    hour = 12
                } else if (hour > 12) {
                    hour -= 12
                }
            }
            ContextSessionData.CLOCK_FORMAT.TYPE_24H -> {}
        }
        val minute = c.get(Calendar.MINUTE)
        val seconds = c.get(Calendar.SECOND)

        val minutesStr: String
        if (minute < 10) {
            minutesStr = "0$minute"
        } else {
            minutesStr = "$minute"
        }

        // Both fields are padded to two digits, so 9:05 shows as "09" and "05".
        finalHour = if (hour < 10) {
            "0$hour"
        } else {
            "$hour"
        }

        rootView.findViewById<RobotoTextView>(R.id.tv_hours).text = finalHour
        rootView.findViewById<RobotoTextView>(R.id.tv_minutes).text = minutesStr

        // Second 0 yields 60, so the next tick is a full minute later and is never scheduled with
        // zero delay.
        updateTimeInterval = (60 - seconds).toLong()
        Ultility.log("updateTimeInterval = " + updateTimeInterval)
    }

    /**
     * Each call flips the colon between visible and invisible.
     */
    private fun updateColon() {
        rootView.findViewById<RobotoTextView>(R.id.tv_colon).setVisibility(if (showColon) View.VISIBLE else View.INVISIBLE)
        showColon = !showColon
    }

    /**
     * Maps the battery broadcast to one icon; charging takes priority over level.
     */
    private val mBatteryChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctxt: Context, intent: Intent) {
            // you can use "getIntExtra to get other data"
            val rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            // Both extras default to -1, and a missing one selects the unknown icon.
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

            if (rawLevel != -1 && scale != -1) {
                // Level is converted to a percentage of scale; for example, rawLevel 90 with scale
                // 200 gives 45, which selects the 31..50 icon.
                val level = (rawLevel.toFloat() / scale * 100.0f).toInt()

                val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                // Any of AC, USB or wireless counts as charging; any other plugged value,
                // including -1, does not.
                val isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC
                        || plugged == BatteryManager.BATTERY_PLUGGED_USB
                        || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS

                // Ranges are tested in order, so the first range that contains the level picks the
                // icon; 90 and above falls through to the full icon.
                if (isCharging) {
                    rootView.findViewById<ImageView>(R.id.imv_battery).setImageResource(R.drawable.ic_battery_charging)
                } else if (level in 0..20) {
                    rootView.findViewById<ImageView>(R.id.imv_battery).setImageResource(R.drawable.ic_battery_alert)
                } else if (level in 11..30) {
                    rootView.findViewById<ImageView>(R.id.imv_battery).setImageResource(R.drawable.ic_battery_20)
                } else if (level in 31..50) {
                    rootView.findViewById<ImageView>(R.id.imv_battery).setImageResource(R.drawable.ic_battery_30)
                } else if (level in 51..70) {
                    rootView.findViewById<ImageView>(R.id.imv_battery).setImageResource(R.drawable.ic_battery_60)
                } else if (level in 71..89) {
                    rootView.findViewById<ImageView>(R.id.imv_battery).setImageResource(R.drawable.ic_battery_90)
                } else {
                    rootView.findViewById<ImageView>(R.id.imv_battery).setImageResource(R.drawable.ic_battery_full)
                }
            } else {
                // Shown when either extra was missing from the intent.
                rootView.findViewById<ImageView>(R.id.imv_battery).setImageResource(R.drawable.ic_battery_unknown)
            }
        }
    }


    /**
     * Scheduled by attachWakeScreenUpViewToWindow when autoRemove is true.
     */
    val wakeScreenUpRemoveRunnable = object : Runnable {
        override fun run() {
            removeWakeScreenUpViewToWindow()
        }

    }
    /**
     * Holds the running entry or exit animation so it can be cancelled; null when none is running.
     */
    var rootViewAnimator: ViewAnimator? = null

    /**
     * Reacts to pocket readings only when proximity is enabled, the overlay is meant to be active
     * and the state actually changed.
     */
    val pocketSensorDetector: PocketSensorDetector = PocketSensorDetector(object : PocketSensorDetector.OnPocketMotionListener {
        override fun onPocketSensorDataReceived(inPocket: Boolean) {
            // Comparing with isInPocket means repeated readings of the same state cause no further
            // action.
            if (ContextSessionData.instance.proximityEnable && isRootViewActive && isInPocket != inPocket) {
                if (inPocket) {
                    Ultility.log("isInPocket")
                    if (rootView.parent != null) {
                        // Entering a pocket schedules the overlay to return on the next screen-on
                        // and marks the coming SCREEN_OFF to be ignored, so the screen receiver
                        // does not reattach it at once.
                        attachRootViewNextScreenOn = true
                        // Because this flag is set first, the removal below keeps the pocket
                        // sensor running to detect when the phone leaves the pocket.
                        ignoreNextScreenOff = true
                        removeServiceViewFromWindow()
                        //put screen off
                        DeviceAdminUtils.lockScreen(baseContext)
                    }
                } else {
                    Ultility.log("not inPocket")
                    // Leaving the pocket adds the wake view, which turns the screen on; the
                    // SCREEN_ON that follows then attaches the overlay because
                    // attachRootViewNextScreenOn is set.
                    attachWakeScreenUpViewToWindow(true)
                }
                // Updated even when the overlay was not attached, so the next change is measured
                // from this reading.
                isInPocket = inPocket
            }
        }
    })

    /**
     * Hide the service view on an incoming call and show it again when the call ends
     */

    val phoneStateListener = object : PhoneStateListener() {
        // isRootViewActive is not changed here, so the idle state can bring back an overlay that a
        // ringing call removed.
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            super.onCallStateChanged(state, incomingNumber)

            // Only the idle and ringing states are handled; the off-hook state changes nothing.
            when (state) {
                //no call
                TelephonyManager.CALL_STATE_IDLE -> {
                    // Idle restores the overlay only if it is meant to be active, and removes any
                    // wake view first.
                    if (isRootViewActive) {
                        removeWakeScreenUpViewToWindow()
                        attachServiceViewToWindow()
                    }

                }
                //incomming call
                TelephonyManager.CALL_STATE_RINGING -> {
                    // Ringing removes the overlay so the incoming-call screen is visible.
                    if (isRootViewActive) {
                        removeServiceViewFromWindow()
                    }

                }
            }
        }
    }

    /**
     * Posted to request a notification fetch
     */
    class RequestFetchNotificationMessageEvent() {

    }


    /**
     * When the permission screen closes, updateUI decides again whether the enable-notification
     * prompt is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: NotificationPermissionActivity.NotificationPermissionActivityCloseMessageEvent) {
        // Only the prompt visibility and colours are refreshed here; nothing is attached or
        // fetched.
        updateUI()
    }

    /**
     * Sets the prompt visibility and applies the colour settings to the clock, date, divider and
     * unlock text.
     */
    fun updateUI() {
        Ultility.log("isNotificationServiceRunning = " + NotificationService.isNotificationServiceRunning)
        // The prompt shows only when notifications are enabled and the notification listener is
        // not running.
        if (ContextSessionData.instance.notificationEnable)
            rootView.findViewById<RobotoTextView>(R.id.tv_enable_notification).setVisibility(if (!NotificationService.isNotificationServiceRunning) View.VISIBLE else View.GONE)
        else
            rootView.findViewById<RobotoTextView>(R.id.tv_enable_notification).setVisibility(View.GONE)

        // Hours, colon and minutes share one colour; date, unlock text and divider each use their
        // own.
        rootView.findViewById<RobotoTextView>(R.id.tv_hours).setTextColor(ContextSessionData.instance.clockColorCode)
        rootView.findViewById<RobotoTextView>(R.id.tv_colon).setTextColor(ContextSessionData.instance.clockColorCode)
        rootView.findViewById<RobotoTextView>(R.id.tv_minutes).setTextColor(ContextSessionData.instance.clockColorCode)
        rootView.findViewById<RobotoTextView>(R.id.tv_date).setTextColor(ContextSessionData.instance.dateColorCode)
        rootView.findViewById<RobotoTextView>(R.id.tv_unlock).setTextColor(ContextSessionData.instance.textColorCode)
        rootView.findViewById<View>(R.id.view_divider).setBackgroundColor(ContextSessionData.instance.dividerColorCode)
        rootView.findViewById<RobotoTextView>(R.id.tv_unlock).setText("Double Tap To Unlock")
    }

    /**
     * Shows the media row when any stored notification comes from a package in MEDIA_PACKAGE_NAME,
     * and updates the play/pause icon from AudioManager's playback state.
     */
    fun updateMediaUI() {
        val audioManager = baseContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Only the presence of a player notification matters, and the first match is enough.
        var notify_media = notifyModels.firstOrNull {
            MEDIA_PACKAGE_NAME.contains(it.pkg)
        }



        if (notify_media != null) {
            rootView.findViewById<LinearLayout>(R.id.ll_media).setVisibility(View.VISIBLE)
            // The icon changes only when isMusicActive differs from the cached state, so frequent
            // rechecks do not replay the animation.
            if (media_play_pause_playing_state != audioManager.isMusicActive) {
                Ultility.log("update media = " + audioManager.isMusicActive)
                if (audioManager.isMusicActive) {
                    media_play_pause_playing_state = true
                    rootView.findViewById<PlayPauseView>(R.id.media_play_pause).change(false, true)
                } else {
                    media_play_pause_playing_state = false
                    rootView.findViewById<PlayPauseView>(R.id.media_play_pause).change(true, true)
                }
            }
        } else {
            rootView.findViewById<LinearLayout>(R.id.ll_media).setVisibility(View.GONE)
        }


    }
}
