/*
 * When the FTP server keeps the device awake; ServerWakeLocks takes its locks by this mode.
 */
package be.mirenia.swiftp

enum class KeepAwake { ALWAYS, ALWAYS_SCREEN_ON, WHILE_CONNECTED }
