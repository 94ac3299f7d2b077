package com.android.studio.ml.aiexclude

import java.nio.file.Files
import java.nio.file.Path

/** Matches paths against exclude-file patterns in gitignore syntax. */
object PathPatternMatcher {
  /**
   * Whether [pattern] matches [path] (absolute, with "/" separators) or one of its folders below the
   * pattern's folder. A pattern ending with "/" matches folders only; one with an inner "/" is anchored at
   * the pattern's folder, others match at any depth; `*` and `?` stay within a path segment, `**` spans them.
   */
  fun matches(path: String, pattern: ExcludePattern): Boolean {
    val base = pattern.baseDir.trimEnd('/') + "/"
    if (!path.startsWith(base)) return false
    val relativePath = path.removePrefix(base)
    val dirOnly = pattern.pattern.endsWith("/")
    val body = pattern.pattern.trim('/')
    if (body.isEmpty() || relativePath.isEmpty()) return false
    val anchored = pattern.pattern.startsWith("/") || body.contains('/')
    val regex =
      Regex(
        (if (anchored) "" else "(.*/)?") +
          Regex.escape(body).replace("**/", "\u0001").replace("**", "\u0000").replace("*", "\\E[^/]*\\Q").replace("?", "\\E[^/]\\Q")
            .replace("\u0000", "\\E.*\\Q").replace("\u0001", "\\E(.*/)?\\Q")
      )
    val parts = relativePath.split('/')
    // A pattern naming a folder excludes everything below it.
    return (1..parts.size).any { n ->
      val prefix = parts.take(n).joinToString("/")
      val isDir = n < parts.size || Files.isDirectory(Path.of(path))
      (!dirOnly || isDir) && regex.matches(prefix)
    }
  }
}
