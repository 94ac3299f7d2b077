package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType

/** A top-level piece of a parsed code block: its language, kind and text. */
data class CodeFragment(val language: MimeType, val type: CodeFragmentType, val text: String)

/** This code without its `package` lines. */
fun String.removePackageDeclarations(): String =
  lines().filterNot { it.trimStart().startsWith("package ") }.joinToString("\n").trimStart('\n')
