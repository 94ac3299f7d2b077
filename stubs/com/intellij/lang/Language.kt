// Stand-in for the IntelliJ Platform's com.intellij.lang.Language: a language by its id, with the file
// extension its files take.
package com.intellij.lang

import java.util.concurrent.ConcurrentHashMap

open class Language(val id: String, val defaultExtension: String = "txt") {
  open val displayName: String get() = id

  /** The file type of this language's files, by their extension. */
  open val associatedFileType: com.intellij.openapi.fileTypes.FileType?
    get() = com.intellij.openapi.fileTypes.FileTypeManager.getInstance().getFileTypeByExtension(defaultExtension)

  init {
    registered.putIfAbsent(id, this)
  }

  override fun toString(): String = "Language: $id"

  companion object {
    private val registered = ConcurrentHashMap<String, Language>()

    @JvmField val ANY: Language = Language("any")

    @JvmStatic fun findLanguageByID(id: String?): Language? = id?.let { registered[it] }
  }
}
