// Stand-in for the IntelliJ Platform's Kotlin UI DSL bindings to observable properties, and the
// text of browse fields.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import javax.swing.JLabel
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

private fun onEdt(block: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block)

/** Shows [property]'s text in the label, following it. */
fun Cell<JLabel>.bindText(property: ObservableProperty<String>): Cell<JLabel> {
  component.text = property.get()
  property.afterChange(null) { onEdt { component.text = it } }
  return this
}

/** Keeps the combo box's selection and [property] the same. */
fun <T, C : ComboBox<T>> Cell<C>.bindItem(property: ObservableMutableProperty<T>): Cell<C> {
  component.selectedItem = property.get()
  property.afterChange(null) { onEdt { if (component.selectedItem != it) component.selectedItem = it } }
  @Suppress("UNCHECKED_CAST")
  component.addActionListener { (component.selectedItem as T?)?.let { if (it != property.get()) property.set(it) } }
  return this
}

/** Keeps the field's text and [property] the same. */
fun <T : TextFieldWithBrowseButton> Cell<T>.bindText(property: ObservableMutableProperty<String>): Cell<T> {
  component.text = property.get()
  property.afterChange(null) { onEdt { if (component.text != it) component.text = it } }
  component.textField.document.addDocumentListener(
    object : DocumentListener {
      private fun changed() {
        if (component.text != property.get()) property.set(component.text)
      }

      override fun insertUpdate(e: DocumentEvent) = changed()

      override fun removeUpdate(e: DocumentEvent) = changed()

      override fun changedUpdate(e: DocumentEvent) = changed()
    }
  )
  return this
}

fun <T : TextFieldWithBrowseButton> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> =
  bind({ it.text }, { c, v -> c.text = v }, MutableProperty(getter, setter))
