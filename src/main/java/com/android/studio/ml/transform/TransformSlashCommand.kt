package com.android.studio.ml.transform

/** A command the transform prompt offers, typed as `/name` at the start of the query. */
interface TransformSlashCommand {
  /** The command's name, without the slash. */
  val name: String

  val description: String

  /** The command as typed: its name after a slash. */
  val command: String get() = "/$name"

  /** What the prompt holds once the command is picked. */
  val inputTextWhenSelected: String get() = "$command "
}
