// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileTypes.LanguageFileType: a file type of a language.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

abstract class LanguageFileType(val language: Language) : FileType
