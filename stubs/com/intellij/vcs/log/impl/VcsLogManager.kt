// Stand-in for the IntelliJ Platform's com.intellij.vcs.log.impl.VcsLogManager.
package com.intellij.vcs.log.impl

import com.intellij.vcs.log.data.VcsLogData

class VcsLogManager(val dataManager: VcsLogData?)
