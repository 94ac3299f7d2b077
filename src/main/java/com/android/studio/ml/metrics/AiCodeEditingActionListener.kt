package com.android.studio.ml.metrics

/** Tells the edit-tracking code which kind of AI action the next document edits come from. */
object AiCodeEditingActionListener {
  enum class CodeEditingAction { AI_CODE_GENERATION }

  /** The action the current edits belong to, or null for the user's own edits. */
  @Volatile
  var currentAction: CodeEditingAction? = null
    private set

  fun setCodeEditingAction(action: CodeEditingAction?) {
    currentAction = action
  }
}
