// Stand-in for the IntelliJ Platform's com.intellij.execution.process.ProcessOutputTypes: the
// kinds of process output.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

object ProcessOutputTypes {
  @JvmField val STDOUT: Key<Any> = Key.create("stdout")
  @JvmField val STDERR: Key<Any> = Key.create("stderr")
  @JvmField val SYSTEM: Key<Any> = Key.create("system")
}
