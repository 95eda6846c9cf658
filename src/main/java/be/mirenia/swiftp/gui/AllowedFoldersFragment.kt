/*
 * The fragment that AllowedFoldersActivity places in its container.
 */
package be.mirenia.swiftp.gui

import androidx.fragment.app.Fragment

class AllowedFoldersFragment : Fragment()
