// Stand-in for the IntelliJ Platform's com.intellij.diff.chains.DiffRequestChain: the diffs one
// window steps through.
package com.intellij.diff.chains

import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.util.UserDataHolder

interface DiffRequestChain : UserDataHolder {
  val requests: List<DiffRequest>
}
