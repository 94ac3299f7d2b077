/*
 * Writes the bytes to the path, creating or overwriting the file.
 */
package com.android.studio.ml.bot.commands

import java.nio.file.Files
import java.nio.file.Path

internal fun Environment.writeImportedFile(destPath: Path, bytes: ByteArray): Path = Files.write(destPath, bytes)
