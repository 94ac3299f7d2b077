package com.google.studiobot.ui.querybox

import com.android.studio.ml.bot.ui.compose.KnownIcon

/** Something a query refers to with an @-reference: a file, a symbol, a terminal, a prompt of the library. */
interface QueryReference {
  /** The name shown in the query. */
  val shortName: String

  /** The full name (a path, a qualified name), shown in completion and tooltips. */
  val detailedName: String
    get() = shortName

  /** What the reference adds to the prompt. */
  val promptString: String

  val category: Category

  /** The icon shown on the reference's chip, if any. */
  val icon: KnownIcon?
    get() = null

  enum class Category {
    PREVIEW, CODE, FILES, FOLDERS, TOOLS, PROMPT_LIBRARY, REMOTE_CONTEXT, TERMINALS, SKILLS, SUGGESTIONS, CODE_SNIPPET, OTHER
  }
}
