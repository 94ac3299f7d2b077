// Stands in for the IntelliJ Platform's com.intellij.execution.actions.ConfigurationFromContext: a configuration made for a place in the code.
package com.intellij.execution.actions

import com.intellij.execution.RunnerAndConfigurationSettings

class ConfigurationFromContext(val configurationSettings: RunnerAndConfigurationSettings)
