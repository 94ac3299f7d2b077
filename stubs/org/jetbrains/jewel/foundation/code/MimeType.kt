// Stands in for Jewel (JetBrains' Compose UI kit for IntelliJ): the MIME type of a code block.
package org.jetbrains.jewel.foundation.code

/** A MIME type such as `text/kotlin`; a bare language name (`kotlin`) is taken as `text/<name>`. */
@JvmInline
value class MimeType(private val mimeType: String) {

  /** The type without parameters (`text/kotlin; charset=x` gives `text/kotlin`). */
  fun base(): MimeType = MimeType(normalized().substringBefore(';').trim())

  /** A readable name for the language, e.g. "Kotlin"; empty for plain text. */
  fun displayName(): String {
    val sub = base().normalized().substringAfter('/').removePrefix("x-")
    return when (sub) {
      "", "plain", "text" -> ""
      "kotlin", "kt", "kts" -> "Kotlin"
      "java" -> "Java"
      "xml" -> "XML"
      "json" -> "JSON"
      "yaml", "yml" -> "YAML"
      "sql" -> "SQL"
      "html" -> "HTML"
      "css" -> "CSS"
      "javascript", "js" -> "JavaScript"
      "typescript", "ts" -> "TypeScript"
      "python", "py" -> "Python"
      "groovy", "gradle" -> "Groovy"
      "shell", "sh", "bash", "shellscript" -> "Shell"
      "diff", "patch" -> "Diff"
      "cpp", "c++" -> "C++"
      else -> sub.replaceFirstChar { it.uppercase() }
    }
  }

  private fun normalized(): String = if ('/' in mimeType) mimeType.lowercase() else "text/${mimeType.lowercase()}"

  override fun toString(): String = normalized()

  object Known {
    val TEXT = MimeType("text/plain")
  }
}
