// Stands in for the Android SDK's ValueResourceNameValidator: checks that a name is a valid name
// for a resource declared in a values file.
package com.android.ide.common.resources

import com.android.resources.ResourceType

object ValueResourceNameValidator {
  private val KEYWORDS =
    setOf(
      "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue",
      "default", "do", "double", "else", "enum", "extends", "false", "final", "finally", "float", "for", "goto",
      "if", "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "null", "package",
      "private", "protected", "public", "return", "short", "static", "strictfp", "super", "switch",
      "synchronized", "this", "throw", "throws", "transient", "true", "try", "void", "volatile", "while",
    )

  /** Why [name] is not a valid resource name, or null when it is. */
  @JvmStatic
  fun getErrorText(name: String, type: ResourceType?): String? {
    if (name.isEmpty()) return "The resource name can't be empty"
    val javaName = if (type == ResourceType.STYLE) name.replace('.', '_') else name
    if (javaName in KEYWORDS) return "$name is a Java keyword"
    if (!Character.isJavaIdentifierStart(javaName[0])) return "The resource name must start with a letter or an underscore"
    val bad = javaName.firstOrNull { !Character.isJavaIdentifierPart(it) }
    if (bad != null) return "'$bad' is not a valid resource name character"
    return null
  }
}
