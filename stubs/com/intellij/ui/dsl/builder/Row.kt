// Stand-in for the IntelliJ Platform's Kotlin UI DSL com.intellij.ui.dsl.builder.Row: one row of a form.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.JBIntSpinner
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.layout.ComponentPredicate
import java.awt.event.ActionEvent
import javax.swing.ComboBoxModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.ListCellRenderer

/**
 * Declares the row API: factory methods add one component and return its Cell, and row settings
 * return the row for chaining. CollapsibleRow, RowsRange and ButtonsGroup build on it, and
 * ButtonsGroup binds the value that radioButton was given for the selected button. The enums and
 * constants below are plain option values and defaults for these calls.
 */
interface Row {
  fun <T : JComponent> cell(component: T): Cell<T>

  fun checkBox(text: String): Cell<JBCheckBox>

  fun radioButton(text: String, value: Any? = null): Cell<JBRadioButton>

  fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>>

  fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>>

  fun textField(): Cell<JBTextField>

  fun passwordField(): Cell<JBPasswordField>

  /** A text field with a button choosing a file by [descriptor]. */
  fun textFieldWithBrowseButton(descriptor: com.intellij.openapi.fileChooser.FileChooserDescriptor, project: com.intellij.openapi.project.Project? = null): Cell<com.intellij.openapi.ui.TextFieldWithBrowseButton>

  fun label(text: String): Cell<JLabel>

  fun text(text: String, maxLineLength: Int = DEFAULT_COMMENT_WIDTH, action: HyperlinkEventAction = HyperlinkEventAction.HTML_HYPERLINK_INSTANCE): Cell<JEditorPane>

  fun comment(comment: String, maxLineLength: Int = DEFAULT_COMMENT_WIDTH, action: HyperlinkEventAction = HyperlinkEventAction.HTML_HYPERLINK_INSTANCE): Cell<JEditorPane>

  fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink>

  fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton>

  fun icon(icon: Icon): Cell<JLabel>

  fun spinner(range: IntRange, step: Int = 1): Cell<JBIntSpinner>

  fun panel(init: Panel.() -> Unit): Panel

  fun visible(isVisible: Boolean): Row

  fun visibleIf(predicate: ComponentPredicate): Row

  fun visibleIf(property: ObservableProperty<Boolean>): Row

  fun enabled(isEnabled: Boolean): Row

  fun enabledIf(predicate: ComponentPredicate): Row

  fun enabledIf(property: ObservableProperty<Boolean>): Row

  fun topGap(topGap: TopGap): Row

  fun bottomGap(bottomGap: BottomGap): Row

  fun layout(rowLayout: RowLayout): Row

  fun resizableRow(): Row

  fun rowComment(comment: String, maxLineLength: Int = DEFAULT_COMMENT_WIDTH, action: HyperlinkEventAction = HyperlinkEventAction.HTML_HYPERLINK_INSTANCE): Row
}

/** A row that opens and closes. */
interface CollapsibleRow : Row {
  var expanded: Boolean

  var title: String
}

/** Rows made together, shown or hidden together. */
interface RowsRange {
  fun visible(isVisible: Boolean): RowsRange

  fun visibleIf(predicate: ComponentPredicate): RowsRange

  fun visibleIf(property: ObservableProperty<Boolean>): RowsRange

  fun enabled(isEnabled: Boolean): RowsRange

  fun enabledIf(predicate: ComponentPredicate): RowsRange

  fun enabledIf(property: ObservableProperty<Boolean>): RowsRange
}

/** The rows of a group of radio buttons, of which one is selected. */
interface ButtonsGroup : RowsRange {
  override fun visible(isVisible: Boolean): ButtonsGroup

  /** Binds the selected button's value (radioButton(text, value)) to [prop]. */
  fun <T> bind(prop: MutableProperty<T>, type: Class<T>): ButtonsGroup
}

enum class TopGap { NONE, SMALL, MEDIUM }

enum class BottomGap { NONE, SMALL, MEDIUM }

enum class RightGap { SMALL, COLUMNS }

enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }

enum class LabelPosition { LEFT, TOP }

const val DEFAULT_COMMENT_WIDTH = 70

const val MAX_LINE_LENGTH_NO_WRAP = Int.MAX_VALUE

const val MAX_LINE_LENGTH_WORD_WRAP = -1
