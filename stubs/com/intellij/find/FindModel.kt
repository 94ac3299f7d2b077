// Stand-in for the IntelliJ Platform's com.intellij.find.FindModel: the settings of a text search.
package com.intellij.find

class FindModel {
  var stringToFind: String = ""
  var isRegularExpressions: Boolean = false
  var isCaseSensitive: Boolean = false
  var isWholeWordsOnly: Boolean = false
  var isProjectScope: Boolean = true
  var directoryName: String? = null
  var isWithSubdirectories: Boolean = true
  /** Comma-separated file masks such as `*.kt, *.java`; a mask starting with `!` excludes. */
  var fileFilter: String? = null
  var isMultiline: Boolean = false
  var isFindAll: Boolean = true
}
