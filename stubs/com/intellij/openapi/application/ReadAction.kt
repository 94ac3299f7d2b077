// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ReadAction: runs at once.
package com.intellij.openapi.application

import com.intellij.openapi.util.ThrowableComputable

object ReadAction {
  @JvmStatic fun run(action: Runnable) = action.run()

  @JvmStatic fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()
}
