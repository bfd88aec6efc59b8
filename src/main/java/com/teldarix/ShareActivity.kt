/*
 * Receives system share intents for one or several items and resends them to the app's own launch
 * activity, then closes with no animation. A fresh launch and a reused instance both go through
 * forwardShareIntent. It drops anything that is not a send action and copies the action, type,
 * extras and clip data. It also marks the new intent with a from_system_share extra.
 */
package com.teldarix

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class ShareActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    forwardShareIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    forwardShareIntent(intent)
  }

  private fun forwardShareIntent(sourceIntent: Intent?) {
    if (sourceIntent == null) {
      finish()
      return
    }

    val action = sourceIntent.action
    if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) {
      finish()
      return
    }

    // Carry over the URI permission grant flags of the shared content
    val flags = sourceIntent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or
      Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
      Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
    val launchIntent =
      packageManager.getLaunchIntentForPackage(packageName)
        ?: run {
          finish()
          return
        }

    // Copying the launch intent keeps the app's launcher component as the target, while the lines
    // below swap in the share payload.
    val forwarded = Intent(launchIntent)
    forwarded.action = sourceIntent.action
    forwarded.type = sourceIntent.type
    forwarded.putExtras(sourceIntent)
    forwarded.replaceExtras(sourceIntent.extras)
    forwarded.clipData = sourceIntent.clipData
    forwarded.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // With single top, an already running instance is brought forward and receives the intent in
    // place of a new copy.
    forwarded.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    forwarded.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    forwarded.addFlags(flags)
    forwarded.putExtra("from_system_share", true)

    startActivity(forwarded)
    // Zero animations keep this pass-through screen invisible.
    overridePendingTransition(0, 0)
    finish()
  }

  companion object {
    private const val TAG = "MTShareFlow"
  }
}
