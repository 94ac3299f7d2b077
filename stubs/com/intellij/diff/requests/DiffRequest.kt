// Stand-in for the IntelliJ Platform's com.intellij.diff.requests.DiffRequest.
package com.intellij.diff.requests

import com.intellij.openapi.util.UserDataHolderBase

abstract class DiffRequest : UserDataHolderBase() {
  abstract val title: String?
}
