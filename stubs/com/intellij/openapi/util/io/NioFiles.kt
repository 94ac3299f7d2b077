// Stand-in for the IntelliJ Platform's com.intellij.openapi.util.io.NioFiles: java.nio file helpers.
package com.intellij.openapi.util.io

import java.nio.file.Files
import java.nio.file.Path

object NioFiles {
  /** Deletes [path] and, for a folder, all it holds; a missing path is no error. */
  @JvmStatic
  fun deleteRecursively(path: Path) {
    if (!Files.exists(path)) return
    Files.walk(path).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach { Files.deleteIfExists(it) } }
  }
}
