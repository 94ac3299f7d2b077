package com.android.studio.ml.bot.diff

import com.intellij.diff.contents.DiffContent
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest

/**
 * One file's diff in a [TransformSession]: the original text (left) against the proposed one
 * (right), shown by the bot's diff viewers through [baseDiff]; [updateListener] hears what the user
 * does with it.
 */
class BotSimpleDiffRequest(
  override val title: String?,
  leftContent: DiffContent,
  rightContent: DiffContent,
  leftTitle: String?,
  rightTitle: String?,
  val updateListener: TransformSession.UpdateListener,
) : DiffRequest() {
  val baseDiff: SimpleDiffRequest = SimpleDiffRequest(title, leftContent, rightContent, leftTitle, rightTitle)

  override fun <T> putUserData(key: com.intellij.openapi.util.Key<T>, value: T?) {
    super.putUserData(key, value)
    baseDiff.putUserData(key, value)
  }
}
