/*
 * Keeps one application-wide, persisted switch for sandboxing shell commands, saved in
 * shellSandbox.xml. State holds the value, useSandbox reads and writes it, and getInstance returns
 * the application service.
 */
package com.google.studiobot.agentsdk.sandbox

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

/** Whether the agent's shell commands run in a sandbox. */
@Service(Service.Level.APP)
@State(name = "ShellSandboxSettings", storages = [Storage("shellSandbox.xml")])
class ShellSandboxSettings : SimplePersistentStateComponent<ShellSandboxSettings.State>(State()) {
  class State : BaseState() {
    /**
     * Defaults to false, so commands run unsandboxed until the switch is turned on.
     */
    var useSandbox by property(false)
  }

  var useSandbox: Boolean
    get() = state.useSandbox
    set(value) {
      // Writing through the BaseState property marks the state modified, so the platform saves it.
      state.useSandbox = value
    }

  companion object {
    fun getInstance(): ShellSandboxSettings = ApplicationManager.getApplication().getService(ShellSandboxSettings::class.java)
  }
}
