/*
 * Holds a partial wake lock, a Wi-Fi lock and, in ALWAYS_SCREEN_ON mode, a full wake lock,
 * depending on the KeepAwake mode. In the ALWAYS and ALWAYS_SCREEN_ON modes, start() takes the
 * locks for the whole run. In WHILE_CONNECTED mode, session calls count open clients and post a
 * delayed release on the main looper once the count reaches zero. Every public method and the
 * delayed release synchronize on this instance, so the counter and lock fields are guarded by one
 * monitor.
 */
package be.mirenia.swiftp

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import kotlin.time.Duration.Companion.minutes

/**
 * Wake/Wifi locks for the FTP server, driven by the KeepAwake mode.
 */
class ServerWakeLocks(context: Context, private val mode: KeepAwake) {

  companion object {
    private const val TAG = "ServerWakeLocks"
    private const val LOCK_TAG = "SwiFTP:server"
    private const val SCREEN_LOCK_TAG = "SwiFTP:screen"

    /** How long the locks outlive the last session. */
    private val RELEASE_DELAY = 10.minutes
  }
  private val powerManager =
    context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
  private val wifiManager =
    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?

  private var wakeLock: PowerManager.WakeLock? = null
  private var screenLock: PowerManager.WakeLock? = null
  private var wifiLock: WifiManager.WifiLock? = null
  /**
   * Changes only in WHILE_CONNECTED mode and never drops below zero.
   */
  private var openSessions = 0
  /**
   * Once stop() sets this, start, sessionStarted and sessionEnded do nothing, and nothing clears
   * it.
   */
  private var stopped = false
  val isHeld: Boolean
    /**
     * Reports only the partial wake lock, not the Wi-Fi or screen lock.
     */
    @Synchronized get() = wakeLock != null
  val isScreenHeld: Boolean
    @Synchronized get() = screenLock != null
  private val handler = Handler(Looper.getMainLooper())
  /**
   * One shared Runnable instance, so removeCallbacks cancels exactly the pending grace-period
   * release.
   */
  private val delayedRelease = Runnable { releaseIfIdle() }

  private val holdsWhileConnected: Boolean
    get() = mode == KeepAwake.WHILE_CONNECTED

  /** Called when the server starts. Holds for the whole run only in the "Always" modes. */
  @Synchronized
  fun start() {
    if (stopped) return
    when (mode) {
      KeepAwake.ALWAYS, KeepAwake.ALWAYS_SCREEN_ON -> acquire()
      else -> Unit
    }
  }

  /** Called when a client session starts. */
  @Synchronized
  fun sessionStarted() {
    if (stopped || !holdsWhileConnected) return
    openSessions++
    handler.removeCallbacks(delayedRelease)
    acquire()
  }

  /** Called when a client session ends. Releases after a grace period. */
  @Synchronized
  fun sessionEnded() {
    if (stopped || !holdsWhileConnected) return
    // An unmatched call leaves 0 rather than -1, so the next sessionStarted still brings the count
    // to 1.
    openSessions = (openSessions - 1).coerceAtLeast(0)
    if (openSessions > 0) return
    handler.removeCallbacks(delayedRelease)
    // Removing first keeps at most one release pending; the delay is 600000 ms.
    handler.postDelayed(delayedRelease, RELEASE_DELAY.inWholeMilliseconds)
  }

  /** Drops the grace period and releases the connection locks now. */
  @Synchronized
  fun releaseConnectionLocks() {
    if (!holdsWhileConnected) return
    handler.removeCallbacks(delayedRelease)
    release()
  }

  /** Server is shutting down: release everything immediately. */
  @Synchronized
  fun stop() {
    stopped = true
    handler.removeCallbacks(delayedRelease)
    openSessions = 0
    release()
  }

  // runs on the main handler after the grace period; keeps the locks if a session started meanwhile
  @Synchronized
  private fun releaseIfIdle() {
    // The Runnable may already be running and waiting on the monitor while sessionStarted runs, so
    // the count is checked again here.
    if (openSessions == 0) {
      release()
    }
  }

  private fun acquire() {
    // Each lock is created only when its field is null, and none are reference-counted, so
    // repeated acquire calls hold one lock that a single release frees.
    if (wakeLock == null) {
      Log.d(TAG, "acquire: Taking partial wake lock")
      wakeLock =
        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG).apply {
          setReferenceCounted(false)
          acquire()
        }
    }
    if (mode == KeepAwake.ALWAYS_SCREEN_ON && screenLock == null) {
      @Suppress("DEPRECATION")
      val fullWakeLock = PowerManager.FULL_WAKE_LOCK
      Log.d(TAG, "acquire: Taking full wake lock")
      screenLock =
        powerManager.newWakeLock(fullWakeLock, SCREEN_LOCK_TAG).apply {
          setReferenceCounted(false)
          acquire()
        }
    }
    // The Wi-Fi manager may be null, and then only the wake locks are taken.
    if (wifiLock == null && wifiManager != null) {
      Log.d(TAG, "acquire: Taking wifi lock")
      wifiLock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, LOCK_TAG)
      } else {
        @Suppress("DEPRECATION")
        wifiManager.createWifiLock(LOCK_TAG)
      }.apply {
        setReferenceCounted(false)
        acquire()
      }
    }
  }

  private fun release() {
    wifiLock?.let {
      Log.d(TAG, "release: Releasing wifi lock")
      it.release()
    }
    // Fields are nulled so the isHeld checks turn false and the next acquire creates new locks.
    wifiLock = null
    wakeLock?.let {
      Log.d(TAG, "release: Releasing wake lock")
      it.release()
    }
    wakeLock = null
    screenLock?.let {
      Log.d(TAG, "release: Releasing full wake lock")
      it.release()
    }
    screenLock = null
  }
}
