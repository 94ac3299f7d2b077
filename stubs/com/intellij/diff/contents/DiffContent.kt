// Stand-in for the IntelliJ Platform's com.intellij.diff.contents.DiffContent: one side of a diff.
package com.intellij.diff.contents

import com.intellij.openapi.util.UserDataHolderBase

abstract class DiffContent : UserDataHolderBase() {
  /** The side's text as shown. */
  abstract val text: String
}
