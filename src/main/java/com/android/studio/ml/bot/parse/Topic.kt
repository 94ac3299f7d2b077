package com.android.studio.ml.bot.parse

/** A documentation topic that an answer mentions, found by its keywords. */
data class Topic(
  val topic: String,
  val url: String,
  val keywords: List<String>,
  val caseSensitive: Boolean = false,
  val wholeWord: Boolean = true,
)
