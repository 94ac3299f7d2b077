// The stand-in IDE's layout of the Kotlin UI DSL (com.intellij.ui.dsl.builder): a form is a column of rows, each row a
// line of cells (a cell's comment under it); groups, indents and button groups are nested columns. Bindings register
// apply / reset / is-modified callbacks on the form's DialogPanel; a binding applies only when its value changed.
package standin.ide

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.JBIntSpinner
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.ButtonsGroup
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.HyperlinkEventAction
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.RowsRange
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.layout.ComponentPredicate
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JSpinner
import javax.swing.JToggleButton
import javax.swing.ListCellRenderer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.HyperlinkEvent
import javax.swing.text.JTextComponent

object Forms {
  fun build(init: Panel.() -> Unit): DialogPanel {
    val dialogPanel = DialogPanel(BorderLayout())
    val root = FormPanel(dialogPanel, 0, null)
    root.init()
    dialogPanel.add(root.container, BorderLayout.NORTH)
    return dialogPanel
  }

  internal fun html(text: String, action: HyperlinkEventAction, small: Boolean): JEditorPane = JEditorPane("text/html", "").apply {
    val body = if (text.trimStart().startsWith("<html>", ignoreCase = true)) text.replace(Regex("</?html>", RegexOption.IGNORE_CASE), "") else text
    this.text = "<html><body style='font-family:sans-serif;font-size:${if (small) 9 else 11}pt${if (small) ";color:#6c707e" else ""}'>$body</body></html>"
    isEditable = false
    isOpaque = false
    border = null
    addHyperlinkListener { if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) action.hyperlinkActivated(it) }
  }

  internal fun follow(predicate: ComponentPredicate, apply: (Boolean) -> Unit) {
    apply(predicate())
    predicate.addListener(apply)
  }

  internal fun follow(property: ObservableProperty<Boolean>, apply: (Boolean) -> Unit) {
    apply(property.get())
    property.afterChange(null, apply)
  }
}

internal open class FormPanel(val dialog: DialogPanel, val indentLevel: Int, val buttonGroup: ButtonGroup?) : Panel, RowsRange {
  val container = JPanel(GridBagLayout())
  private var nextRow = 0

  fun add(component: JComponent, top: Int = 2, bottom: Int = 2) {
    val c = GridBagConstraints().apply {
      gridx = 0
      gridy = nextRow++
      anchor = GridBagConstraints.WEST
      fill = GridBagConstraints.HORIZONTAL
      weightx = 1.0
      insets = Insets(top, 0, bottom, 0)
    }
    container.add(component, c)
  }

  /**
   * Each row is its own left-flowing line, so labels and cells of different rows do not line up in
   * columns as they do on IntelliJ's grid.
   */
  private fun newRow(label: JLabel?, init: Row.() -> Unit): FormRow = FormRow(this, label).also { add(it.panel); it.init() }

  override fun row(label: String, init: Row.() -> Unit): Row = newRow(JLabel(label), init)

  override fun row(label: JLabel?, init: Row.() -> Unit): Row = newRow(label, init)

  private fun nested(indent: Boolean, group: ButtonGroup? = buttonGroup): FormPanel = FormPanel(dialog, indentLevel + if (indent) 1 else 0, group)

  override fun group(title: String?, indent: Boolean, init: Panel.() -> Unit): Row {
    val inner = nested(indent)
    inner.init()
    return newRow(null) {
      (this as FormRow).column {
        // The title is a bold label, where IntelliJ draws a titled separator line above the group.
        if (title != null) add(JLabel(title).apply { font = font.deriveFont(Font.BOLD) })
        add(inner.container)
      }
    }
  }

  override fun collapsibleGroup(title: String, indent: Boolean, init: Panel.() -> Unit): CollapsibleRow {
    val inner = nested(indent)
    inner.init()
    val row = FormCollapsibleRow(this, title, inner)
    add(row.panel)
    return row
  }

  override fun buttonsGroup(title: String?, indent: Boolean, init: Panel.() -> Unit): ButtonsGroup {
    val inner = FormButtonsGroup(dialog, indentLevel + if (indent) 1 else 0)
    if (title != null) add(JLabel(title))
    inner.init()
    add(inner.container)
    return inner
  }

  override fun indent(init: Panel.() -> Unit): RowsRange = nested(true).also { it.init(); add(it.container) }

  override fun rowsRange(init: Panel.() -> Unit): RowsRange = nested(false).also { it.init(); add(it.container) }

  override fun separator(): Row = newRow(null) { cell(JSeparator()).align(AlignX.FILL) }

  override fun panel(init: Panel.() -> Unit): Panel = nested(false).also { it.init(); add(it.container) }

  override fun onApply(callback: () -> Unit): Panel = apply { dialog.applyCallbacks += callback }

  override fun onReset(callback: () -> Unit): Panel = apply { dialog.resetCallbacks += callback }

  override fun onIsModified(callback: () -> Boolean): Panel = apply { dialog.isModifiedCallbacks += callback }

  /**
   * Only AlignX.FILL has an effect here; every other alignment is ignored, while IntelliJ also
   * honours left, centre, right and vertical alignments.
   */
  override fun align(align: Align): Panel = apply {
    val line = container.parent as? JPanel
    if (align == AlignX.FILL && line != null && line.layout is FlowLayout) {
      line.layout = BorderLayout()
      line.remove(container)
      line.add(container, BorderLayout.CENTER)
    }
  }

  override fun visible(isVisible: Boolean): RowsRange = apply { container.isVisible = isVisible }

  override fun visibleIf(predicate: ComponentPredicate): RowsRange = apply { Forms.follow(predicate) { container.isVisible = it } }

  override fun visibleIf(property: ObservableProperty<Boolean>): FormPanel = apply { Forms.follow(property) { container.isVisible = it } }

  override fun enabled(isEnabled: Boolean): RowsRange = apply { setEnabledDeep(container, isEnabled) }

  override fun enabledIf(predicate: ComponentPredicate): RowsRange = apply { Forms.follow(predicate) { setEnabledDeep(container, it) } }

  override fun enabledIf(property: ObservableProperty<Boolean>): RowsRange = apply { Forms.follow(property) { setEnabledDeep(container, it) } }
}

internal fun setEnabledDeep(c: java.awt.Component, enabled: Boolean) {
  c.isEnabled = enabled
  if (c is java.awt.Container) c.components.forEach { setEnabledDeep(it, enabled) }
}

internal class FormButtonsGroup(dialog: DialogPanel, indentLevel: Int) : FormPanel(dialog, indentLevel, ButtonGroup()), ButtonsGroup {
  val values = mutableListOf<Pair<JBRadioButton, Any?>>()

  override fun visible(isVisible: Boolean): ButtonsGroup = apply { container.isVisible = isVisible }

  override fun <T> bind(prop: MutableProperty<T>, type: Class<T>): ButtonsGroup {
    fun selectedValue(): Any? = values.firstOrNull { it.first.isSelected }?.second
    fun select(value: Any?) = values.firstOrNull { it.second == value }?.first?.let { it.isSelected = true }
    select(prop.get())
    dialog.resetCallbacks += { select(prop.get()) }
    dialog.isModifiedCallbacks += { selectedValue() != prop.get() }
    @Suppress("UNCHECKED_CAST")
    dialog.applyCallbacks += { val v = selectedValue(); if (v != prop.get() && (v == null || type.isInstance(v) || type.isPrimitive)) prop.set(v as T) }
    return this
  }
}

internal open class FormRow(val owner: FormPanel, label: JLabel?) : Row {
  val line = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0))
  val panel = JPanel(BorderLayout()).apply {
    border = BorderFactory.createEmptyBorder(0, owner.indentLevel * 20, 0, 0)
    add(line, BorderLayout.CENTER)
  }
  private val below = JPanel(GridBagLayout())
  private var belowCount = 0

  init {
    label?.let { line.add(it) }
  }

  /** Puts a column of components in the row instead of a line. */
  fun column(init: FormPanel.() -> Unit) {
    val col = FormPanel(owner.dialog, 0, owner.buttonGroup)
    col.init()
    panel.remove(line)
    panel.add(col.container, BorderLayout.CENTER)
  }

  fun addBelow(component: JComponent) {
    if (belowCount == 0) panel.add(below, BorderLayout.SOUTH)
    below.add(component, GridBagConstraints().apply { gridx = 0; gridy = belowCount++; anchor = GridBagConstraints.WEST; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL; insets = Insets(0, 26, 2, 0) })
  }

  override fun <T : JComponent> cell(component: T): Cell<T> = FormCell(this, component).also { line.add(it.wrapper) }

  override fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text.htmlLabel()))

  override fun radioButton(text: String, value: Any?): Cell<JBRadioButton> {
    val button = JBRadioButton(text.htmlLabel())
    owner.buttonGroup?.add(button)
    (owner as? FormButtonsGroup)?.values?.add(button to value)
    return cell(button)
  }

  override fun <T> comboBox(model: ComboBoxModel<T>, renderer: ListCellRenderer<in T?>?): Cell<ComboBox<T>> =
    cell(ComboBox(model).also { box -> @Suppress("UNCHECKED_CAST") renderer?.let { box.renderer = it as ListCellRenderer<in T> } })

  override fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>?): Cell<ComboBox<T>> {
    val model = DefaultComboBoxModel<T>()
    items.forEach { model.addElement(it) }
    return comboBox(model, renderer)
  }

  override fun textField(): Cell<JBTextField> = cell(JBTextField(null, 20))

  override fun textFieldWithBrowseButton(descriptor: com.intellij.openapi.fileChooser.FileChooserDescriptor, project: com.intellij.openapi.project.Project?): Cell<com.intellij.openapi.ui.TextFieldWithBrowseButton> =
    cell(com.intellij.openapi.ui.TextFieldWithBrowseButton(descriptor, project))

  override fun passwordField(): Cell<JBPasswordField> = cell(JBPasswordField().apply { columns = 20 })

  override fun label(text: String): Cell<JLabel> = cell(JLabel(text.htmlLabel()))

  /**
   * maxLineLength is ignored here and in comment, rowComment and the cell's comment, so the HTML
   * wraps only at the panel width, unlike IntelliJ, which wraps such text at that many characters.
   */
  override fun text(text: String, maxLineLength: Int, action: HyperlinkEventAction): Cell<JEditorPane> = cell(Forms.html(text, action, false))

  override fun comment(comment: String, maxLineLength: Int, action: HyperlinkEventAction): Cell<JEditorPane> = cell(Forms.html(comment, action, true))

  override fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink> = cell(ActionLink(text, action))

  override fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> = cell(JButton(text).apply { addActionListener(actionListener) })

  override fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  override fun spinner(range: IntRange, step: Int): Cell<JBIntSpinner> = cell(JBIntSpinner(range.first, range.first, range.last, step))

  override fun panel(init: Panel.() -> Unit): Panel {
    val inner = FormPanel(owner.dialog, 0, owner.buttonGroup)
    inner.init()
    line.add(inner.container)
    return inner
  }

  override fun visible(isVisible: Boolean): Row = apply { panel.isVisible = isVisible }

  override fun visibleIf(predicate: ComponentPredicate): Row = apply { Forms.follow(predicate) { panel.isVisible = it } }

  override fun visibleIf(property: ObservableProperty<Boolean>): Row = apply { Forms.follow(property) { panel.isVisible = it } }

  override fun enabled(isEnabled: Boolean): Row = apply { setEnabledDeep(panel, isEnabled) }

  override fun enabledIf(predicate: ComponentPredicate): Row = apply { Forms.follow(predicate) { setEnabledDeep(panel, it) } }

  override fun enabledIf(property: ObservableProperty<Boolean>): Row = apply { Forms.follow(property) { setEnabledDeep(panel, it) } }

  override fun topGap(topGap: TopGap): Row = apply { addGap(top = gapSize(topGap.ordinal)) }

  override fun bottomGap(bottomGap: BottomGap): Row = apply { addGap(bottom = gapSize(bottomGap.ordinal)) }

  private fun gapSize(ordinal: Int) = ordinal * 8

  private fun addGap(top: Int = 0, bottom: Int = 0) {
    val b = panel.border as? javax.swing.border.EmptyBorder
    val i = b?.borderInsets ?: Insets(0, 0, 0, 0)
    panel.border = BorderFactory.createEmptyBorder(i.top + top, i.left, i.bottom + bottom, i.right)
  }

  /**
   * The row layout is ignored, whereas IntelliJ uses it to choose whether the row's cells align to
   * the parent grid or to its label.
   */
  override fun layout(rowLayout: RowLayout): Row = this

  /**
   * Does nothing here, while IntelliJ lets such a row take the extra height.
   */
  override fun resizableRow(): Row = this

  override fun rowComment(comment: String, maxLineLength: Int, action: HyperlinkEventAction): Row = apply { addBelow(Forms.html(comment, action, true)) }
}

private fun String.htmlLabel(): String = if (contains('<') && !startsWith("<html>", ignoreCase = true)) "<html>$this</html>" else this

internal class FormCollapsibleRow(owner: FormPanel, title: String, private val inner: FormPanel) : FormRow(owner, null), CollapsibleRow {
  private val toggle = JToggleButton("▸ $title").apply { isBorderPainted = false; isContentAreaFilled = false; font = font.deriveFont(Font.BOLD); horizontalAlignment = javax.swing.SwingConstants.LEFT }

  override var expanded: Boolean = false
    set(value) {
      field = value
      inner.container.isVisible = value
      toggle.text = (if (value) "▾ " else "▸ ") + toggle.text.drop(2)
    }

  override var title: String
    get() = toggle.text.drop(2)
    set(value) {
      toggle.text = (if (expanded) "▾ " else "▸ ") + value
    }

  init {
    column {
      add(toggle)
      add(inner.container)
    }
    inner.container.isVisible = false
    toggle.addActionListener { expanded = !expanded }
  }
}

internal class FormCell<T : JComponent>(private val row: FormRow, override val component: T) : Cell<T> {
  val wrapper = JPanel(BorderLayout()).apply {
    isOpaque = false
    add(component, BorderLayout.CENTER)
  }
  private val dialog get() = row.owner.dialog

  override fun align(align: Align): Cell<T> = apply {
    if (align == AlignX.FILL) {
      row.line.layout = BorderLayout()
      row.line.remove(wrapper)
      row.line.add(wrapper, BorderLayout.CENTER)
    }
  }

  /**
   * Does nothing here, while IntelliJ lets such a column take the extra width.
   */
  override fun resizableColumn(): Cell<T> = this

  override fun comment(comment: String?, maxLineLength: Int, action: HyperlinkEventAction): Cell<T> = apply {
    if (comment != null) wrapper.add(Forms.html(comment, action, true).apply { border = BorderFactory.createEmptyBorder(0, 22, 0, 0) }, BorderLayout.SOUTH)
  }

  override fun label(label: String, position: LabelPosition): Cell<T> = apply {
    wrapper.add(JLabel(label), if (position == LabelPosition.TOP) BorderLayout.NORTH else BorderLayout.WEST)
  }

  override fun applyToComponent(task: T.() -> Unit): Cell<T> = apply { component.task() }

  override fun bold(): Cell<T> = apply { component.font = component.font.deriveFont(java.awt.Font.BOLD) }

  /**
   * Shows the text as a plain label, whereas IntelliJ styles a right-hand comment as a comment, in
   * small grey text.
   */
  override fun commentRight(comment: String): Cell<T> = apply { wrapper.add(JLabel(comment), BorderLayout.EAST) }

  override fun enabled(isEnabled: Boolean): Cell<T> = apply { setEnabledDeep(wrapper, isEnabled) }

  override fun enabledIf(predicate: ComponentPredicate): Cell<T> = apply { Forms.follow(predicate) { setEnabledDeep(wrapper, it) } }

  override fun enabledIf(property: ObservableProperty<Boolean>): Cell<T> = apply { Forms.follow(property) { setEnabledDeep(wrapper, it) } }

  override fun visible(isVisible: Boolean): Cell<T> = apply { wrapper.isVisible = isVisible }

  override fun visibleIf(predicate: ComponentPredicate): Cell<T> = apply { Forms.follow(predicate) { wrapper.isVisible = it } }

  override fun visibleIf(property: ObservableProperty<Boolean>): Cell<T> = apply { Forms.follow(property) { wrapper.isVisible = it } }

  override fun columns(columns: Int): Cell<T> = apply { (component as? javax.swing.JTextField)?.columns = columns }

  /**
   * Does nothing here, while IntelliJ gives all cells of one width group the same width.
   */
  override fun widthGroup(group: String): Cell<T> = this

  /**
   * The gap is ignored, whereas IntelliJ sets the space to the right of the cell from it.
   */
  override fun gap(rightGap: RightGap): Cell<T> = this

  override fun focused(): Cell<T> = apply { dialog.preferredFocusedComponent = component }

  override fun onApply(callback: () -> Unit): Cell<T> = apply { dialog.applyCallbacks += callback }

  override fun onReset(callback: () -> Unit): Cell<T> = apply { dialog.resetCallbacks += callback }

  override fun onIsModified(callback: () -> Boolean): Cell<T> = apply { dialog.isModifiedCallbacks += callback }

  override fun onChanged(listener: (T) -> Unit): Cell<T> = apply {
    when (val c: JComponent = component) {
      is AbstractButton -> c.addItemListener { listener(component) }
      // Only a change of the selection counts: setting the same item again (a reset) tells no one.
      is JComboBox<*> -> c.addItemListener { if (it.stateChange == java.awt.event.ItemEvent.SELECTED) listener(component) }
      is JSpinner -> c.addChangeListener { listener(component) }
      is JTextComponent -> c.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(e: DocumentEvent) = listener(component)
        override fun removeUpdate(e: DocumentEvent) = listener(component)
        override fun changedUpdate(e: DocumentEvent) = listener(component)
      })
    }
  }

  override fun <V> bind(componentGet: (T) -> V, componentSet: (T, V) -> Unit, prop: MutableProperty<V>): Cell<T> = apply {
    componentSet(component, prop.get())
    dialog.resetCallbacks += { componentSet(component, prop.get()) }
    dialog.isModifiedCallbacks += { componentGet(component) != prop.get() }
    dialog.applyCallbacks += { val v = componentGet(component); if (v != prop.get()) prop.set(v) }
  }
}
