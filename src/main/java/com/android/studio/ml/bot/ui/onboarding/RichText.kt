package com.android.studio.ml.bot.ui.onboarding

/** Marks what kind of rich text a string holds. */
object RichText {
  /** The string is Markdown. */
  @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD, AnnotationTarget.TYPE)
  @Retention(AnnotationRetention.SOURCE)
  annotation class Markdown
}
