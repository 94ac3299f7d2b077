package com.android.tools.idea.studiobot.mimetype

import com.android.tools.idea.studiobot.MimeType
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

private val displayNames =
  mapOf(
    MimeType.TEXT to "Text",
    MimeType.MARKDOWN to "Markdown",
    MimeType.DIFF to "Diff",
    MimeType.KOTLIN to "Kotlin",
    MimeType.JAVA to "Java",
    MimeType.GROOVY to "Groovy",
    MimeType.GRADLE to "Gradle",
    MimeType.GRADLE_KTS to "Gradle Kotlin",
    MimeType.XML to "XML",
    MimeType.MANIFEST to "Android Manifest",
    MimeType.SVG to "SVG",
    MimeType.JSON to "JSON",
    MimeType.TOML to "TOML",
    MimeType.PROPERTIES to "Properties",
    MimeType.PROGUARD to "ProGuard",
    MimeType.PROTO to "Protocol Buffers",
    MimeType.AIDL to "AIDL",
    MimeType.AGSL to "AGSL",
    MimeType.C to "C",
    MimeType.CPP to "C++",
    MimeType.DART to "Dart",
    MimeType.PYTHON to "Python",
    MimeType.RUST to "Rust",
    MimeType.SHELL to "Shell Script",
    MimeType.SQL to "SQL",
    MimeType.REGEX to "RegExp",
    MimeType.JAVASCRIPT to "JavaScript",
    MimeType.TYPESCRIPT to "TypeScript",
    MimeType.PNG to "PNG",
    MimeType.JPEG to "JPEG",
    MimeType.WEBP to "WebP",
  )

/** Names used after ``` in Markdown code fences. */
private val markdownNames =
  mapOf(
    MimeType.TEXT to "text",
    MimeType.MARKDOWN to "markdown",
    MimeType.DIFF to "diff",
    MimeType.KOTLIN to "kotlin",
    MimeType.JAVA to "java",
    MimeType.GROOVY to "groovy",
    MimeType.XML to "xml",
    MimeType.SVG to "xml",
    MimeType.JSON to "json",
    MimeType.TOML to "toml",
    MimeType.PROPERTIES to "properties",
    MimeType.PROGUARD to "proguard",
    MimeType.PROTO to "protobuf",
    MimeType.AIDL to "aidl",
    MimeType.AGSL to "agsl",
    MimeType.C to "c",
    MimeType.CPP to "cpp",
    MimeType.DART to "dart",
    MimeType.PYTHON to "python",
    MimeType.RUST to "rust",
    MimeType.SHELL to "shell",
    MimeType.SQL to "sql",
    MimeType.REGEX to "regex",
    MimeType.JAVASCRIPT to "javascript",
    MimeType.TYPESCRIPT to "typescript",
  )

private val byExtension =
  mapOf(
    "kt" to MimeType.KOTLIN,
    "java" to MimeType.JAVA,
    "groovy" to MimeType.GROOVY,
    "gradle" to MimeType.GRADLE,
    "kts" to MimeType.KOTLIN,
    "xml" to MimeType.XML,
    "svg" to MimeType.SVG,
    "json" to MimeType.JSON,
    "toml" to MimeType.TOML,
    "properties" to MimeType.PROPERTIES,
    "pro" to MimeType.PROGUARD,
    "proto" to MimeType.PROTO,
    "aidl" to MimeType.AIDL,
    "agsl" to MimeType.AGSL,
    "c" to MimeType.C,
    "h" to MimeType.C,
    "cpp" to MimeType.CPP,
    "cc" to MimeType.CPP,
    "hpp" to MimeType.CPP,
    "dart" to MimeType.DART,
    "py" to MimeType.PYTHON,
    "rs" to MimeType.RUST,
    "sh" to MimeType.SHELL,
    "sql" to MimeType.SQL,
    "js" to MimeType.JAVASCRIPT,
    "ts" to MimeType.TYPESCRIPT,
    "md" to MimeType.MARKDOWN,
    "diff" to MimeType.DIFF,
    "patch" to MimeType.DIFF,
    "txt" to MimeType.TEXT,
    "png" to MimeType.PNG,
    "jpg" to MimeType.JPEG,
    "jpeg" to MimeType.JPEG,
    "webp" to MimeType.WEBP,
  )

/** The type without its parameters, e.g. `text/kotlin` for Gradle Kotlin scripts. */
fun MimeType.base(): MimeType = MimeType(mimeType.substringBefore(';').trim())

/** The same type in its canonical spelling (lower case, single spaces after `;`). */
fun MimeType.normalize(): MimeType =
  MimeType(mimeType.split(';').joinToString("; ") { it.trim().lowercase() })

/** A name of the type to show to users. */
fun MimeType.displayName(): String = displayNames[normalize()] ?: displayNames[base()] ?: mimeType

/** The language name to write after ``` in Markdown, if it has one. */
fun markdownLanguageName(mimeType: MimeType): String? = markdownNames[mimeType.normalize()] ?: markdownNames[mimeType.base()]

/** Whether code of type [a] may be put into a file of type [b]: their base types match. */
fun isCompatibleWith(a: MimeType, b: MimeType): Boolean = a.normalize().base() == b.normalize().base()

@JvmName("isCompatibleWithExtension")
fun MimeType.isCompatibleWith(other: MimeType): Boolean = isCompatibleWith(this, other)

fun MimeType?.isKotlin(): Boolean = this != null && base() == MimeType.KOTLIN

fun MimeType?.isJava(): Boolean = this != null && base() == MimeType.JAVA

fun MimeType?.isXml(): Boolean = this != null && base() == MimeType.XML

fun MimeType?.isGradle(): Boolean = this == MimeType.GRADLE || this == MimeType.GRADLE_KTS

fun MimeType?.isSql(): Boolean = this != null && base() == MimeType.SQL

fun MimeType?.isRegex(): Boolean = this != null && base() == MimeType.REGEX

/** The type of [file] by its name, or null when the name tells nothing. */
@Suppress("UNUSED_PARAMETER")
fun MimeType.Companion.forVirtualFile(project: Project?, file: VirtualFile): MimeType? {
  val name = file.name
  return when {
    name == "AndroidManifest.xml" -> MimeType.MANIFEST
    name.endsWith(".gradle.kts") -> MimeType.GRADLE_KTS
    name.startsWith("proguard") && name.endsWith(".txt") -> MimeType.PROGUARD
    else -> byExtension[name.substringAfterLast('.', "").lowercase()]
  }
}

/** Language id and file extension of the IDE languages the stand-in host knows, by base mime type. */
private val ideLanguages =
  mapOf(
    MimeType.KOTLIN to ("kotlin" to "kt"),
    MimeType.JAVA to ("JAVA" to "java"),
    MimeType.XML to ("XML" to "xml"),
    MimeType.GROOVY to ("Groovy" to "groovy"),
    MimeType.JSON to ("JSON" to "json"),
    MimeType.TOML to ("TOML" to "toml"),
    MimeType.PROPERTIES to ("Properties" to "properties"),
    MimeType.PYTHON to ("Python" to "py"),
    MimeType.SHELL to ("Shell Script" to "sh"),
    MimeType.SQL to ("SQL" to "sql"),
    MimeType.JAVASCRIPT to ("JavaScript" to "js"),
    MimeType.TYPESCRIPT to ("TypeScript" to "ts"),
    MimeType.MARKDOWN to ("Markdown" to "md"),
  )

/** The IDE language of this type; plain text for types the IDE has no language for. */
fun MimeType.ideLanguage(): Language =
  (ideLanguages[normalize().base()] ?: ideLanguages[base()])?.let { (id, extension) ->
    Language.findLanguageByID(id) ?: Language(id, extension)
  } ?: PlainTextLanguage.INSTANCE

/** The type of code in [language], or null when it has none. */
fun MimeType.Companion.fromLanguage(language: Language): MimeType? =
  ideLanguages.entries.firstOrNull { (_, idAndExtension) -> idAndExtension.first.equals(language.id, ignoreCase = true) }?.key
    ?: MimeType.TEXT.takeIf { language == PlainTextLanguage.INSTANCE }

/** [Editor.getLanguage] in call form. */
@JvmName("languageOf")
fun getLanguage(editor: Editor): MimeType? = editor.getLanguage()

/** The type of the file in this editor, or null when the editor shows no file of a known type. */
fun Editor.getLanguage(): MimeType? {
  val file = virtualFile ?: FileDocumentManager.getInstance().getFile(document) ?: return null
  return MimeType.forVirtualFile(project, file)
}
