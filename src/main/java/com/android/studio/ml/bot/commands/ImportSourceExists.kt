/*
 * Checks whether the import source path exists on disk.
 */
package com.android.studio.ml.bot.commands

import java.io.File

internal fun Environment.importSourceExists(srcPath: File) = srcPath.exists()
