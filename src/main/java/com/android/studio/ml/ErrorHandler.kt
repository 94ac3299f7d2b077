package com.android.studio.ml

import com.intellij.openapi.actionSystem.AnAction

/** Handles errors a model raises while it runs. */
interface ErrorHandler {
  /** Where an error happened. */
  enum class ErrorSource { Chat, Onboarding, CompleteCode, TransformCode }

  /** The error to show for [t]; null when this handler does not know [t] (a generic error is shown). */
  fun convertExceptionToModelError(t: Throwable, errorSource: ErrorSource = ErrorSource.Chat): ModelError? = null

  /** The actions that the keys of a [ModelError]'s actions stand for, in order. */
  fun convertKeysToActions(keys: List<String>): List<AnAction> = emptyList()
}
