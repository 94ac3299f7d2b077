package com.android.studio.ml.bot.parse

/** The kind of a top-level piece of a parsed code block. */
enum class CodeFragmentType {
  IMPORTS,
  CLASS,
  DECLARATION,
  BLOCK,
  COMMENT,
}
