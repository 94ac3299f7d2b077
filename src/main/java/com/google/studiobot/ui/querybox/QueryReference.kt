package com.google.studiobot.ui.querybox

/** Something a query refers to with an @-reference: a file, a symbol, a terminal, a prompt of the library. */
interface QueryReference {
  /** The name shown in the query. */
  val shortName: String

  /** What the reference adds to the prompt. */
  val promptString: String

  val category: Category

  enum class Category { FILES, CODE, TERMINALS, SKILLS, PROMPT_LIBRARY, OTHER }
}
