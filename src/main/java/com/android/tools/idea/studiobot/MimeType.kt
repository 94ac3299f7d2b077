/*
 * Wraps a media type string. Equality and hashing compare the whole string, so parameters count:
 * `text/kotlin` and `text/kotlin; role=gradle` are different types. The companion holds shared
 * constants for common text, code and image types.
 */
package com.android.tools.idea.studiobot

/**
 * A media type such as `text/kotlin` or `image/png`. Parameters after `;` refine a base type, e.g.
 * `text/kotlin; role=gradle` for Gradle Kotlin scripts; see the functions in the `mimetype`
 * package.
 */
data class MimeType(val mimeType: String) {
  /**
   * Returns the raw string, so string templates yield the media type itself.
   */
  override fun toString(): String = mimeType

  companion object {
    val TEXT = MimeType("text/plain")
    /**
     * The generic binary type.
     */
    val UNKNOWN = MimeType("application/octet-stream")
    val MARKDOWN = MimeType("text/markdown")
    val DIFF = MimeType("text/x-diff")
    val KOTLIN = MimeType("text/kotlin")
    val JAVA = MimeType("text/x-java")
    val GROOVY = MimeType("text/x-groovy")
    /**
     * GRADLE and GRADLE_KTS reuse the Groovy and Kotlin base types with a role parameter, and
     * MANIFEST does the same for XML.
     */
    val GRADLE = MimeType("text/x-groovy; role=gradle")
    val GRADLE_KTS = MimeType("text/kotlin; role=gradle")
    val XML = MimeType("text/xml")
    val MANIFEST = MimeType("text/xml; role=manifest")
    val SVG = MimeType("image/svg+xml")
    val JSON = MimeType("application/json")
    val TOML = MimeType("text/x-toml")
    val PROPERTIES = MimeType("text/x-java-properties")
    val PROGUARD = MimeType("text/x-proguard")
    val PROTO = MimeType("text/x-protobuf")
    val AIDL = MimeType("text/x-aidl")
    val AGSL = MimeType("text/x-agsl")
    val C = MimeType("text/x-c")
    val CPP = MimeType("text/x-c++")
    val DART = MimeType("text/x-dart")
    val PYTHON = MimeType("text/x-python")
    val RUST = MimeType("text/x-rust")
    val SHELL = MimeType("text/x-shellscript")
    val SQL = MimeType("text/x-sql")
    val REGEX = MimeType("text/x-regex")
    val JAVASCRIPT = MimeType("text/javascript")
    val TYPESCRIPT = MimeType("text/typescript")
    /**
     * The image constants are PNG, JPEG, WEBP and, above, SVG.
     */
    val PNG = MimeType("image/png")
    val JPEG = MimeType("image/jpeg")
    val WEBP = MimeType("image/webp")
  }
}
