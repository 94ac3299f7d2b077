package com.android.studio.ml.bot.diff.diffviewers

import com.intellij.openapi.Disposable
import java.util.EventListener
import org.jetbrains.annotations.TestOnly

/** What the transform session's window asks of the bot's diff viewers, split or unified. */
interface BotDiffViewer {
  /** Whether "Accept all" can take every change into the original file now. */
  fun canAcceptAllChanges(): Boolean

  /** Takes every change into the original file. */
  fun acceptAllChanges()

  fun addRediffListener(disposable: Disposable, listener: RediffListener)

  @TestOnly fun performRediffInTests()

  /** Hears each finished comparison of the two sides. */
  interface RediffListener : EventListener {
    fun onAfterRediff()
  }
}
