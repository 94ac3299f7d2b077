// Stands in for the IntelliJ Platform's com.intellij.execution.RunnerAndConfigurationSettings: a run configuration and how it is shown.
package com.intellij.execution

import com.intellij.execution.configurations.RunConfiguration

class RunnerAndConfigurationSettings(val configuration: RunConfiguration) {
  var isActivateToolWindowBeforeRun: Boolean = true
  var isFocusToolWindowBeforeRun: Boolean = true
}
