// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.Presentation: text, icon, enabled/visible.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.util.Key
import java.util.function.Supplier
import javax.swing.Icon

class Presentation() {
  @set:JvmName("setTextValue")
  var text: String? = null
  var description: String? = null
  var icon: Icon? = null
  var disabledIcon: Icon? = null
  var selectedIcon: Icon? = null
  @set:JvmName("setEnabledValue")
  var isEnabled: Boolean = true
  @set:JvmName("setVisibleValue")
  var isVisible: Boolean = true
  var isPerformGroup: Boolean = false
  var isPopupGroup: Boolean = false
  private val clientProperties = HashMap<Any, Any?>()

  constructor(text: String?) : this() {
    this.text = text
  }

  var isEnabledAndVisible: Boolean
    get() = isEnabled && isVisible
    @JvmName("setEnabledAndVisibleValue") set(value) {
      isEnabled = value
      isVisible = value
    }

  fun setText(text: String?) {
    this.text = text
  }

  fun setText(text: String?, mayContainMnemonic: Boolean) = setText(text)

  fun setText(text: Supplier<String>) = setText(text.get())

  fun setEnabled(enabled: Boolean) {
    isEnabled = enabled
  }

  fun setVisible(visible: Boolean) {
    isVisible = visible
  }

  fun setEnabledAndVisible(enabled: Boolean) {
    isEnabledAndVisible = enabled
  }

  fun <T> putClientProperty(key: Key<T>, value: T?) {
    clientProperties[key] = value
  }

  fun putClientProperty(key: String, value: Any?) {
    clientProperties[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getClientProperty(key: Key<T>): T? = clientProperties[key] as T?

  fun getClientProperty(key: String): Any? = clientProperties[key]

  /**
   * Copies only text, description, icon and the enabled and visible flags, so clone drops
   * disabledIcon, selectedIcon, both group flags and client properties, which the platform copies.
   */
  fun copyFrom(other: Presentation) {
    text = other.text
    description = other.description
    icon = other.icon
    isEnabled = other.isEnabled
    isVisible = other.isVisible
  }

  fun clone(): Presentation = Presentation().also { it.copyFrom(this) }
}
