/*
 * Backs the agent permissions settings page. createComponent loads the project's
 * PermissionSettings, builds a PermissionSettingsUi over them, fills it from the stored values and
 * selects any permission asked for earlier. isModified, apply and reset hand that same settings
 * object to the UI. They do nothing before createComponent runs or after disposeUIResources clears
 * both fields.
 */
package com.android.studio.ml.bot.permissions

import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

/** The agent permission settings page: hosts [PermissionSettingsUi] over the stored settings. */
class PermissionConfigurable(private val project: Project? = null) : Configurable {
  private var settings: PermissionSettings? = null
  private var ui: PermissionSettingsUi? = null
  private var initialPermissionId: String? = null

  override fun getDisplayName(): String = "Agent Permissions"

  /** The permission to show (expanded and highlighted) once the page opens. */
  fun setInitialData(permissionId: String?) {
    initialPermissionId = permissionId
    // Before the component exists ui is null, so the id is only kept; createComponent selects it
    // once the UI is built.
    if (permissionId != null) ui?.selectPermission(permissionId)
  }

  override fun createComponent(): JComponent {
    val settings = PermissionSettings.getPermissionSettings(project).also { settings = it }
    val ui = PermissionSettingsUi(settings).also { ui = it }
    ui.reset(settings)
    initialPermissionId?.let { ui.selectPermission(it) }
    return ui.component
  }

  override fun isModified(): Boolean {
    val settings = settings ?: return false
    return ui?.isModified(settings) ?: false
  }

  override fun apply() {
    val settings = settings ?: return
    ui?.apply(settings)
  }

  override fun reset() {
    val settings = settings ?: return
    ui?.reset(settings)
  }

  override fun disposeUIResources() {
    // Disposer.dispose takes a Disposable, so the UI is released through the platform's disposal
    // tree. Nulling both fields turns the other overrides into no-ops until createComponent runs
    // again.
    ui?.let { Disposer.dispose(it) }
    ui = null
    settings = null
  }
}
