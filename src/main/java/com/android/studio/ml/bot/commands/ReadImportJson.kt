/*
 * Reads a whole import file into one string, decoded as UTF-8.
 */
package com.android.studio.ml.bot.commands

import java.io.File

internal fun Environment.readImportJson(srcPath: File): String = srcPath.readText()
