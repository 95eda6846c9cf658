/*
 * Builds AllowedFoldersActivity through setup and expects one title on the activity, its support
 * action bar and the R.id.toolbar view, so that toolbar must be the action bar. It also expects an
 * AllowedFoldersFragment in the container.
 */
package be.mirenia.swiftp.gui

import androidx.appcompat.widget.Toolbar
import be.mirenia.swiftp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AllowedFoldersActivityTest {
  @Test
  fun opensWithToolbarTitleAndFragment() {
    val activity = Robolectric.buildActivity(AllowedFoldersActivity::class.java).setup().get()
    assertEquals("Allowed folders", activity.title)
    assertEquals("Allowed folders", activity.supportActionBar!!.title)
    assertEquals("Allowed folders", activity.findViewById<Toolbar>(R.id.toolbar)!!.title)
    assertTrue(
      activity.supportFragmentManager.findFragmentById(R.id.allowed_folders_activity_fragment)
        is AllowedFoldersFragment
    )
  }
}
