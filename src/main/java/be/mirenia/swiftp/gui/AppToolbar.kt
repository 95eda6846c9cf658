/*
 * Makes the layout's Toolbar the activity's support action bar.
 */
package be.mirenia.swiftp.gui

import androidx.appcompat.app.AppCompatActivity
import be.mirenia.swiftp.R

object AppToolbar {
  fun install(activity: AppCompatActivity) {
    activity.setSupportActionBar(activity.findViewById(R.id.toolbar))
  }
}
