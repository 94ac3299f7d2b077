package com.google.studiobot.controller

/** Escapes a user's query so markdown shows it as typed (no headings, lists, emphasis or html). */
object UserQueryEscaper {
  private val SPECIAL = setOf('\\', '`', '*', '_', '{', '}', '[', ']', '<', '>', '(', ')', '#', '+', '-', '!', '|', '~')

  fun escape(text: String): String =
    buildString {
      for (c in text) {
        if (c in SPECIAL) append('\\')
        append(c)
      }
    }
}
