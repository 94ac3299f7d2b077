package com.android.studio.ml.bot.parse

import com.android.tools.idea.studiobot.MimeType

/**
 * Guesses the language of a code block from its text, and from the text before it, which often names the
 * file the code belongs in. Null when nothing tells.
 */
class LanguageRecognizer {
  fun recognize(code: String, previousText: String?): MimeType? {
    val before = previousText.orEmpty()
    val trimmed = code.trimStart()
    return when {
      "AndroidManifest.xml" in before || MANIFEST_TAG.containsMatchIn(trimmed) -> MimeType.MANIFEST
      trimmed.startsWith("<") -> MimeType.XML
      "build.gradle.kts" in before || GRADLE_KTS_LINE.containsMatchIn(code) -> MimeType.GRADLE_KTS
      "build.gradle" in before || GRADLE_LINE.containsMatchIn(code) -> MimeType.GRADLE
      KOTLIN_LINE.containsMatchIn(code) -> MimeType.KOTLIN
      JAVA_LINE.containsMatchIn(code) -> MimeType.JAVA
      else -> null
    }
  }

  private companion object {
    /** A manifest, or an entry only a manifest has, at the start of the code. */
    val MANIFEST_TAG = Regex("""^<(manifest|uses-permission|uses-feature|uses-sdk|application|activity|service|receiver|provider|queries)\b""")
    val GRADLE_KTS_LINE = Regex("""^\s*(implementation|api|testImplementation|id)\s*\(\s*"""", RegexOption.MULTILINE)
    val GRADLE_LINE = Regex("""^\s*(implementation|api|testImplementation)\s+['"]""", RegexOption.MULTILINE)
    val KOTLIN_LINE = Regex("""^\s*(fun |val |var |data class |object |@Composable)""", RegexOption.MULTILINE)
    val JAVA_LINE = Regex("""^\s*(public |private |protected )?(static )?(class |void |final |[A-Z]\w*(<.*>)? \w+\s*=).*""", RegexOption.MULTILINE)
  }
}
