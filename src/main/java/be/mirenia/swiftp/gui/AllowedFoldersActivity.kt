/*
 * Shows the allowed-folders screen: sets the layout, toolbar and title, then places an
 * AllowedFoldersFragment in the layout's container.
 */
package be.mirenia.swiftp.gui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import be.mirenia.swiftp.R

class AllowedFoldersActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.allowed_folders_layout)
    AppToolbar.install(this)
    setTitle(R.string.allowed_folders_title)
    supportFragmentManager.beginTransaction()
      .replace(R.id.allowed_folders_activity_fragment, AllowedFoldersFragment())
      .commit()
  }
}
