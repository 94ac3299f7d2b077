package com.android.studio.ml.transform

/** A command the transform prompt offers, typed as `/name` at the start of the query. */
interface TransformSlashCommand {
  /** The command's name, without the slash. */
  val name: String

  val description: String
}
