// Stand-in for the IntelliJ Platform's Kotlin UI DSL com.intellij.ui.dsl.builder.Cell: one component of a form row,
// with its bindings.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.JBIntSpinner
import com.intellij.ui.layout.ComponentPredicate
import java.awt.event.ItemEvent
import javax.swing.JComponent
import javax.swing.JToggleButton
import javax.swing.event.HyperlinkEvent
import javax.swing.text.JTextComponent
import kotlin.reflect.KMutableProperty0

/**
 * Declares the fluent cell API, where each call returns the cell for chaining. The bindSelected,
 * bindItem, bindText and bindIntValue overloads turn a getter/setter pair or a KMutableProperty0
 * into a MutableProperty. They then hand it to bind, together with lambdas that read and write the
 * component. The observable bindSelected instead copies the property into the button at once and
 * then mirrors changes both ways, setting the button only when its state differs.
 */
interface Cell<out T : JComponent> {
  val component: T

  fun align(align: Align): Cell<T>

  fun resizableColumn(): Cell<T>

  fun comment(comment: String?, maxLineLength: Int = DEFAULT_COMMENT_WIDTH, action: HyperlinkEventAction = HyperlinkEventAction.HTML_HYPERLINK_INSTANCE): Cell<T>

  fun label(label: String, position: LabelPosition = LabelPosition.LEFT): Cell<T>

  fun applyToComponent(task: T.() -> Unit): Cell<T>

  fun bold(): Cell<T>

  /** A comment shown to the right of the cell. */
  fun commentRight(comment: String): Cell<T>

  fun enabled(isEnabled: Boolean): Cell<T>

  fun enabledIf(predicate: ComponentPredicate): Cell<T>

  fun enabledIf(property: ObservableProperty<Boolean>): Cell<T>

  fun visible(isVisible: Boolean): Cell<T>

  fun visibleIf(predicate: ComponentPredicate): Cell<T>

  fun visibleIf(property: ObservableProperty<Boolean>): Cell<T>

  fun columns(columns: Int): Cell<T>

  fun widthGroup(group: String): Cell<T>

  fun gap(rightGap: RightGap): Cell<T>

  fun focused(): Cell<T>

  fun onApply(callback: () -> Unit): Cell<T>

  fun onReset(callback: () -> Unit): Cell<T>

  fun onIsModified(callback: () -> Boolean): Cell<T>

  /** Calls [listener] when the user changes the component's value. */
  fun onChanged(listener: (T) -> Unit): Cell<T>

  /** Binds the component's value (read with [componentGet], written with [componentSet]) to [prop]. */
  fun <V> bind(componentGet: (T) -> V, componentSet: (T, V) -> Unit, prop: MutableProperty<V>): Cell<T>
}

sealed interface Align {
  companion object {
    /** Fills the space both ways. */
    @JvmField val FILL: Align = AlignX.FILL
  }
}

enum class AlignX : Align { LEFT, CENTER, RIGHT, FILL }

enum class AlignY : Align { TOP, CENTER, BOTTOM, FILL }

/** What a click on a link in a comment does. */
fun interface HyperlinkEventAction {
  fun hyperlinkActivated(e: HyperlinkEvent)

  companion object {
    /** Opens the link in the browser. */
    @JvmField val HTML_HYPERLINK_INSTANCE = HyperlinkEventAction { e -> e.url?.let { com.intellij.ide.BrowserUtil.browse(it.toString()) } }
  }
}

fun <T : JToggleButton> Cell<T>.bindSelected(prop: MutableProperty<Boolean>): Cell<T> =
  bind({ it.isSelected }, { c, v -> c.isSelected = v }, prop)

fun <T : JToggleButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> = bindSelected(MutableProperty(getter, setter))

fun <T : JToggleButton> Cell<T>.bindSelected(prop: KMutableProperty0<Boolean>): Cell<T> = bindSelected(prop.toMutableProperty())

fun <T : JToggleButton> Cell<T>.bindSelected(prop: ObservableMutableProperty<Boolean>): Cell<T> {
  component.isSelected = prop.get()
  component.addItemListener { prop.set(component.isSelected) }
  prop.afterChange(null) { if (component.isSelected != it) component.isSelected = it }
  return this
}

/** Whether the check box or radio button is selected, following it. */
val Cell<JToggleButton>.selected: ComponentPredicate
  get() {
    val button = component
    return object : ComponentPredicate() {
      override fun invoke() = button.isSelected
      override fun addListener(listener: (Boolean) -> Unit) = button.addItemListener { listener(it.stateChange == ItemEvent.SELECTED) }
    }
  }

fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: MutableProperty<T?>): Cell<C> =
  bind({ it.item }, { c, v -> c.selectedItem = v }, prop)

fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> = bindItem(MutableProperty(getter, setter))

fun <T, C : ComboBox<T>> Cell<C>.bindItem(prop: KMutableProperty0<T?>): Cell<C> = bindItem(prop.toMutableProperty())

fun <T : JTextComponent> Cell<T>.bindText(prop: MutableProperty<String>): Cell<T> = bind({ it.text }, { c, v -> c.text = v }, prop)

fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> = bindText(MutableProperty(getter, setter))

fun <T : JTextComponent> Cell<T>.bindText(prop: KMutableProperty0<String>): Cell<T> = bindText(prop.toMutableProperty())

fun <T : JBIntSpinner> Cell<T>.bindIntValue(prop: MutableProperty<Int>): Cell<T> = bind({ it.number }, { c, v -> c.number = v }, prop)

fun <T : JBIntSpinner> Cell<T>.bindIntValue(getter: () -> Int, setter: (Int) -> Unit): Cell<T> = bindIntValue(MutableProperty(getter, setter))

fun <T : JBIntSpinner> Cell<T>.bindIntValue(prop: KMutableProperty0<Int>): Cell<T> = bindIntValue(prop.toMutableProperty())
