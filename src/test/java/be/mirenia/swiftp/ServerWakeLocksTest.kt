/*
 * Exercises ServerWakeLocks under Robolectric for each KeepAwake mode through its isHeld and
 * isScreenHeld flags. Time passes only through idle, which runs the main looper's delayed tasks,
 * so the ten-minute release after the last session can be probed to the millisecond.
 */
package be.mirenia.swiftp

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ServerWakeLocksTest {
  private val context = RuntimeEnvironment.getApplication()

  private fun locks(mode: KeepAwake) = ServerWakeLocks(context, mode)

  /**
   * Millis defaults to 0 for whole minutes, so idle(9, 59_999) lands one millisecond short of ten
   * minutes.
   */
  private fun idle(minutes: Long, millis: Long = 0) =
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes).plusMillis(millis))

  @Test
  fun holdsForTheWholeRun() {
    val always = locks(KeepAwake.ALWAYS)
    always.start()
    assertTrue(always.isHeld)
    assertFalse(always.isScreenHeld)
    always.sessionEnded()
    idle(11)
    assertTrue(always.isHeld)
    val screenOn = locks(KeepAwake.ALWAYS_SCREEN_ON)
    screenOn.start()
    assertTrue(screenOn.isScreenHeld)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun holdsWhileConnectedAndTenMinutesAfter() {
    val locks = locks(KeepAwake.WHILE_CONNECTED)
    locks.start()
    assertFalse(locks.isHeld)
    locks.sessionStarted()
    locks.sessionStarted()
    locks.sessionEnded()
    // One of the two sessions is still open, so eleven idle minutes must not release the lock.
    idle(11)
    assertTrue(locks.isHeld)
    locks.sessionEnded()
    idle(9)
    // A session opening and closing restarts the ten-minute count, so 9 plus 9 minutes still holds
    // and release comes only at minute 10.
    locks.sessionStarted()
    locks.sessionEnded()
    idle(9)
    assertTrue(locks.isHeld)
    idle(1)
    assertFalse(locks.isHeld)
    // An unmatched sessionEnded is expected not to disturb the next session's timing.
    locks.sessionEnded()
    locks.sessionStarted()
    locks.sessionEnded()
    idle(9, 59_999)
    assertTrue(locks.isHeld)
    idle(0, 1)
    assertFalse(locks.isHeld)
    locks.sessionStarted()
    // Expected to drop the lock even while a session is open.
    locks.releaseConnectionLocks()
    assertFalse(locks.isHeld)
  }

  @Test
  fun stopReleasesEverythingForGood() {
    val locks = locks(KeepAwake.ALWAYS_SCREEN_ON)
    locks.start()
    locks.stop()
    assertFalse(locks.isHeld || locks.isScreenHeld)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    // Once stopped, neither start nor sessionStarted may acquire a lock again.
    locks.start()
    assertFalse(locks.isHeld)
    val connected = locks(KeepAwake.WHILE_CONNECTED)
    connected.sessionStarted()
    connected.stop()
    connected.sessionStarted()
    assertFalse(connected.isHeld)
  }
}
