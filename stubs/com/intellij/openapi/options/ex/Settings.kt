// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.ex.Settings: the open Settings dialog, found in the
// data context of its components.
package com.intellij.openapi.options.ex

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.options.Configurable
import org.jetbrains.concurrency.Promise

abstract class Settings {
  /** The dialog's page of that class, made if not shown yet. */
  abstract fun <T : Configurable> find(type: Class<T>): T?

  abstract fun find(id: String): Configurable?

  /** Shows that page. */
  abstract fun select(configurable: Configurable?): Promise<Any?>

  companion object {
    @JvmField val KEY: DataKey<Settings> = DataKey.create("SettingsEditor")
  }
}
