/*
 * Fills an IntelliJ FindModel from grep arguments, matching case-sensitively.
 */
package com.google.aiplugin.agents.tools.search

import com.intellij.find.FindModel

/** Builds the IDE's find-in-files settings for a grep call. */
object FindModelCreator {
  fun getFindModel(pattern: String, directory: String, fileFilter: String, regex: Boolean): FindModel =
    FindModel().apply {
      stringToFind = pattern
      isRegularExpressions = regex
      isCaseSensitive = true
      // An empty directory searches the whole project; otherwise the search covers that directory
      // and its subdirectories.
      isProjectScope = directory.isEmpty()
      directoryName = directory.ifEmpty { null }
      isWithSubdirectories = true
      // Empty strings become null, so no file mask is applied.
      this.fileFilter = fileFilter.ifEmpty { null }
    }
}
