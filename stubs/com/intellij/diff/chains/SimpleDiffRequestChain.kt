// Stand-in for the IntelliJ Platform's com.intellij.diff.chains.SimpleDiffRequestChain: a fixed list of diffs.
package com.intellij.diff.chains

import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.util.UserDataHolderBase

class SimpleDiffRequestChain(override val requests: List<DiffRequest>) : UserDataHolderBase(), DiffRequestChain
