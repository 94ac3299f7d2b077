// The stand-in IDE's window: project tree, editor tabs, the registered tool windows as side tabs, a menu bar of
// the registered actions and groups, the editor's context menu (EditorPopupMenu), Alt+Enter intentions, a status
// bar of the registered widgets, and notifications as balloons.
package standin.ide

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.impl.status.TextPanel
import com.intellij.psi.PsiManager
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTree
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * Assembles a Swing frame for one project and implements StatusBar on top of it, so widgets and
 * callers find the status bar through this object. build() must run once: it lays out the frame
 * and subscribes, on the project's message bus, to notifications, file-system changes and editor
 * selection. It also shows balloons for notifications sent earlier. Menus are rebuilt from the
 * registered action groups each time they open, and each action's update decides whether it shows.
 * Status bar widgets come from statusBarWidgetFactory extensions in plugin.xml and are added or
 * removed as their factories report availability.
 */
class IdeWindow(override val project: Project) : StatusBar {
  private val actionManager = ActionManager.getInstance() as ActionManagerImpl
  val frame = JFrame("${project.name} - Stand-in IDE")
  private val editorTabs = JTabbedPane()
  private val toolTabs = JTabbedPane(JTabbedPane.RIGHT)
  private val statusPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 2))
  private val infoLabel = JLabel(" ")
  private val widgets = LinkedHashMap<String, Pair<StatusBarWidget, JLabel>>()
  private val balloons = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }

  override var info: String?
    get() = infoLabel.text
    set(value) {
      infoLabel.text = value ?: " "
    }

  fun build() {
    // The window's close button does nothing here, so the frame can only be left through File >
    // Exit, unlike IntelliJ, where closing the frame closes the project.
    frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
    frame.jMenuBar = menuBar()
    val tree = projectTree()
    val center = JPanel(BorderLayout()).apply { add(editorTabs, BorderLayout.CENTER) }
    val left = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(tree), center).apply { dividerLocation = 240 }
    val main = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, toolTabs).apply { resizeWeight = 0.6 }
    val status = JPanel(BorderLayout()).apply {
      add(infoLabel, BorderLayout.WEST)
      add(statusPanel, BorderLayout.EAST)
      border = BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY)
    }
    frame.contentPane.add(main, BorderLayout.CENTER)
    // Balloons stand above the status bar, at its right, beside the window's content rather than over it: a Swing
    // layer over the Compose tool windows would cut them out.
    frame.contentPane.add(JPanel(BorderLayout()).apply { add(balloons, BorderLayout.EAST); add(status, BorderLayout.SOUTH) }, BorderLayout.SOUTH)
    toolWindows()
    StatusInfo.register(project, this)
    statusBarWidgets()
    listenToEditors()
    project.messageBus.connect(project).subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) = SwingUtilities.invokeLater { showBalloon(notification) }
    })
    // Notifications sent before the window was there (by startup activities) show now.
    Notifications.Bus.sent.filter { (n, p) -> (p == null || p == project) && !n.isExpired && !n.isBalloonHidden }.forEach { showBalloon(it.first) }
    frame.size = Dimension(1400, 900)
    frame.setLocationRelativeTo(null)
    frame.isVisible = true
    main.setDividerLocation(0.6)
  }

  // --- menus ---

  private fun menuBar(): JMenuBar {
    val bar = JMenuBar()
    bar.add(JMenu("File").apply {
      add(JMenuItem("Settings…").apply { addActionListener { SettingsDialog.show(project, null, null) } })
      add(JMenuItem("Save All").apply { addActionListener { FileDocumentManager.getInstance().saveAllDocuments() } })
      add(JMenuItem("Exit").apply { addActionListener { Main.quit() } })
    })
    // The menu bar: the plug-in's own top-level groups and the platform's menus it adds to (ToolsMenu...);
    // the platform's other groups (toolbars) and the actions in no group go in an "Actions" menu. The
    // editor's context menu (EditorPopupMenu) is the editor's.
    val shown = HashSet<String>()
    fun collect(group: ActionGroup) {
      for (child in group.getChildren(null)) {
        actionManager.getId(child)?.let { shown += it }
        if (child is ActionGroup) collect(child)
      }
    }
    val menus = actionManager.topLevelGroupIds() + actionManager.referencedGroupIds().filter { it.endsWith("Menu") && !it.contains("Popup") }
    for (groupId in menus.distinct()) {
      val group = actionManager.getAction(groupId) as? ActionGroup ?: continue
      if (group.getChildren(null).isEmpty()) continue
      collect(group)
      bar.add(menuOf(group, group.templatePresentation.text?.takeIf { it != groupId } ?: groupId.removeSuffix("Menu")))
    }
    val others = com.intellij.openapi.actionSystem.DefaultActionGroup()
    for (groupId in actionManager.referencedGroupIds().filter { it !in menus && !it.contains("Popup") }) {
      val group = actionManager.getAction(groupId) as? ActionGroup ?: continue
      collect(group)
      group.templatePresentation.text = group.templatePresentation.text ?: groupId
      group.isPopup = true
      others.add(group)
    }
    actionManager.declaredActionIds().filter { it !in shown && !inPopupOnly(it) }.mapNotNull { actionManager.getAction(it) }.forEach { others.add(it) }
    if (others.childrenCount > 0) bar.add(menuOf(others, "Actions"))
    return bar
  }

  /** Whether the action is only in the editor's context menu. */
  private fun inPopupOnly(id: String): Boolean {
    val popup = actionManager.getAction("EditorPopupMenu") as? ActionGroup ?: return false
    fun has(group: ActionGroup): Boolean = group.getChildren(null).any { actionManager.getId(it) == id || (it is ActionGroup && has(it)) }
    return has(popup)
  }

  /** The action's presentation here and now (its update run), or null when it hides itself. */
  private fun presentationOf(action: AnAction, place: String, popup: Boolean): com.intellij.openapi.actionSystem.Presentation? {
    val kind = if (popup) ActionUiKind.POPUP else ActionUiKind.MAIN_MENU
    val event = AnActionEvent.createEvent(action, DataContexts.forProject(project), null, place, kind, null)
    return try {
      action.update(event)
      event.presentation.takeIf { it.isVisible }
    } catch (e: Throwable) {
      LOG.warn("Update of ${actionManager.getId(action)} failed", e)
      null
    }
  }

  /** Fills [menu] with the group's children as they update now (shown each time the menu opens). */
  private fun fill(menu: javax.swing.JComponent, group: ActionGroup, place: String, popup: Boolean) {
    val event = AnActionEvent.createEvent(group, DataContexts.forProject(project), null, place, ActionUiKind.POPUP, null)
    val children = runCatching { group.getChildren(event) }.getOrDefault(emptyArray())
    for (child in children) {
      if (child is Separator) {
        (menu as? JMenu)?.addSeparator() ?: (menu as? JPopupMenu)?.addSeparator()
        continue
      }
      val presentation = presentationOf(child, place, popup) ?: continue
      val text = presentation.text ?: actionManager.getId(child) ?: child.javaClass.simpleName
      if (child is ActionGroup && !child.isPopup) {
        // A group that is not a popup shows its children in place, as on the platform.
        fill(menu, child, place, popup)
        continue
      }
      val item = if (child is ActionGroup) menuOf(child, text, place, popup) else menuItem(child, text, place)
      item.isEnabled = presentation.isEnabled
      item.toolTipText = presentation.description
      menu.add(item)
    }
  }

  private fun menuOf(group: ActionGroup, title: String, place: String = ActionPlaces.MAIN_MENU, popup: Boolean = false): JMenu = JMenu(title).apply {
    addMenuListener(object : javax.swing.event.MenuListener {
      override fun menuSelected(e: javax.swing.event.MenuEvent) {
        removeAll()
        fill(this@apply, group, place, popup)
        if (itemCount == 0) add(JMenuItem("(empty)").apply { isEnabled = false })
      }
      override fun menuDeselected(e: javax.swing.event.MenuEvent) {}
      override fun menuCanceled(e: javax.swing.event.MenuEvent) {}
    })
  }

  private fun menuItem(action: AnAction, text: String, place: String): JMenuItem = JMenuItem(text).apply {
    actionManager.getId(action)?.let { id -> actionManager.shortcutOf(id)?.let { accelerator = ActionManagerImpl.keyStroke(it) } }
    addActionListener { runAction(action, place) }
  }

  fun runAction(action: AnAction, place: String): Boolean {
    val event = AnActionEvent.createEvent(action, DataContexts.forProject(project), null, place, ActionUiKind.NONE, null)
    return try {
      ActionUtil.performAction(action, event)
      event.presentation.isEnabled
    } catch (e: Throwable) {
      LOG.warn("Action ${actionManager.getId(action)} failed", e)
      false
    }
  }

  // --- project tree ---

  private fun projectTree(): JTree {
    val root = LocalFileSystem.getInstance().findFileByPath(project.basePath!!)!!
    fun node(file: VirtualFile): DefaultMutableTreeNode = DefaultMutableTreeNode(FileNode(file)).apply {
      // Every file or folder whose name starts with a dot is left out of the tree, unlike
      // IntelliJ's Project view, which shows such files as .gitignore.
      if (file.isDirectory) file.children.filter { !it.name.startsWith(".") }.sortedBy { !it.isDirectory }.forEach { add(node(it)) }
    }
    val tree = JTree(DefaultTreeModel(node(root)))
    // Files made, deleted or moved through the file system show at once (the open folders stay open).
    project.messageBus.connect(project).subscribe(com.intellij.openapi.vfs.VirtualFileManager.VFS_CHANGES, object : com.intellij.openapi.vfs.newvfs.BulkFileListener {
      override fun after(events: List<com.intellij.openapi.vfs.newvfs.events.VFileEvent>) {
        if (events.none { it !is com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent }) return
        SwingUtilities.invokeLater {
          val expanded = (0 until tree.rowCount).filter { tree.isExpanded(it) }.mapNotNull { tree.getPathForRow(it)?.let(::pathOf) }.toSet()
          (tree.model as DefaultTreeModel).setRoot(node(root))
          for (row in 0 until Int.MAX_VALUE) {
            if (row >= tree.rowCount) break
            val path = tree.getPathForRow(row) ?: continue
            if (pathOf(path) in expanded) tree.expandRow(row)
          }
        }
      }
    })
    tree.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount != 2) return
        val file = ((tree.getPathForLocation(e.x, e.y)?.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? FileNode)?.file ?: return
        if (!file.isDirectory) FileEditorManager.getInstance(project).openFile(file, true)
      }
    })
    return tree
  }

  private fun pathOf(treePath: javax.swing.tree.TreePath): String? =
    ((treePath.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? FileNode)?.file?.path

  private class FileNode(val file: VirtualFile) {
    override fun toString() = file.name
  }

  // --- editors ---

  private fun listenToEditors() {
    project.messageBus.connect(project).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun selectionChanged(event: FileEditorManagerEvent) = SwingUtilities.invokeLater { showEditor(event.newEditor) }
      override fun fileClosed(source: FileEditorManager, file: VirtualFile) = SwingUtilities.invokeLater {
        (0 until editorTabs.tabCount).firstOrNull { editorTabs.getToolTipTextAt(it) == file.path }?.let { editorTabs.removeTabAt(it) }
      }
    })
  }

  private fun showEditor(editor: FileEditor?) {
    editor ?: return
    val file = editor.file ?: return
    var index = (0 until editorTabs.tabCount).firstOrNull { editorTabs.getToolTipTextAt(it) == file.path }
    if (index == null) {
      editorTabs.addTab(file.name, null, editor.component, file.path)
      index = editorTabs.tabCount - 1
      if (editor is TextEditor) installEditorKeys(editor)
    }
    editorTabs.selectedIndex = index
  }

  private fun installEditorKeys(textEditor: TextEditor) {
    val area = textEditor.editor.contentComponent
    area.addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) = maybePopup(e)
      override fun mouseReleased(e: MouseEvent) = maybePopup(e)
      private fun maybePopup(e: MouseEvent) {
        if (e.isPopupTrigger) editorPopup().show(area, e.x, e.y)
      }
    })
    // Alt+Enter offers only the intention actions from Intentions.all() that report themselves
    // available at the caret, unlike IntelliJ, whose Alt+Enter also lists the quick fixes of
    // problems highlighted there.
    area.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.ALT_DOWN_MASK), "standin.intentions")
    area.actionMap.put("standin.intentions", object : javax.swing.AbstractAction() {
      override fun actionPerformed(e: java.awt.event.ActionEvent) {
        val caret = runCatching { (area as javax.swing.text.JTextComponent).let { it.modelToView2D(it.caretPosition) } }.getOrNull()
        intentionsPopup(textEditor).show(area, caret?.x?.toInt() ?: 0, (caret?.maxY?.toInt() ?: 0))
      }
    })
  }

  /** The editor's context menu: the EditorPopupMenu group that plugin.xml adds to. */
  fun editorPopup(): JPopupMenu = JPopupMenu().apply {
    (actionManager.getAction("EditorPopupMenu") as? ActionGroup)?.let { fill(this, it, ActionPlaces.EDITOR_POPUP, true) }
    if (componentCount == 0) add(JMenuItem("(no editor actions)").apply { isEnabled = false })
  }

  /** The intentions of plugin.xml that are available at the caret. */
  fun availableIntentions(textEditor: TextEditor): List<IntentionAction> {
    val psiFile = runCatching { textEditor.file?.let { PsiManager.getInstance(project).findFile(it) } }.getOrNull()
    return Intentions.all().filter {
      runCatching { it.isAvailable(project, textEditor.editor, psiFile) }.onFailure { e -> LOG.warn("Intention ${it.javaClass.name} failed", e) }.getOrDefault(false)
    }
  }

  private fun intentionsPopup(textEditor: TextEditor): JPopupMenu = JPopupMenu().apply {
    val available = availableIntentions(textEditor)
    if (available.isEmpty()) add(JMenuItem("No intentions here").apply { isEnabled = false })
    val psiFile = runCatching { textEditor.file?.let { PsiManager.getInstance(project).findFile(it) } }.getOrNull()
    for (intention in available) add(JMenuItem(intention.text).apply {
      addActionListener { runCatching { intention.invoke(project, textEditor.editor, psiFile) }.onFailure { LOG.warn("Intention failed", it) } }
    })
  }

  // --- tool windows ---

  private fun toolWindows() {
    val manager = ToolWindowManager.getInstance(project) as ToolWindowManagerImpl
    for (tw in manager.toolWindows) toolTabs.addTab(tw.stripeTitle, tw.icon, tw.component)
    toolTabs.addChangeListener {
      manager.toolWindows.elementAtOrNull(toolTabs.selectedIndex)?.let { tw ->
        if (!tw.isVisible) runCatching { tw.show() }.onFailure { LOG.warn("Tool window ${tw.id} failed to open", it) }
      }
    }
    manager.shownListeners += { tw ->
      SwingUtilities.invokeLater {
        val index = manager.toolWindows.indexOf(tw)
        if (index >= 0 && toolTabs.selectedIndex != index) toolTabs.selectedIndex = index
      }
    }
    runCatching { manager.toolWindows.firstOrNull()?.show() }.onFailure { LOG.warn("The first tool window failed to open", it) }
  }

  // --- status bar ---

  private val widgetFactories = LinkedHashMap<Class<*>, StatusBarWidgetFactory>()
  private val widgetOfFactory = HashMap<Class<*>, String>()

  private fun statusBarWidgets() {
    for (ext in StandInIde.application().pluginXml.extensions("com.intellij.statusBarWidgetFactory")) {
      val factory = runCatching { Instantiator.create(Instantiator.load(ext.className!!), project, null) as StatusBarWidgetFactory }
        .onFailure { LOG.warn("Cannot make status bar widget factory ${ext.className}", it) }.getOrNull() ?: continue
      widgetFactories[factory.javaClass] = factory
      refreshWidgetFactory(factory.javaClass)
    }
    Timer(2000) { widgets.keys.forEach { updateWidget(it) } }.start()
  }

  /** Adds the factory's widget when the factory is available, removes it when not. */
  fun refreshWidgetFactory(factoryClass: Class<*>) {
    val factory = widgetFactories[factoryClass] ?: return
    SwingUtilities.invokeLater {
      val available = runCatching { factory.isAvailable(project) }.onFailure { LOG.warn("Status bar widget ${factory.id} failed", it) }.getOrDefault(false)
      val shownId = widgetOfFactory[factoryClass]
      if (available && shownId == null) {
        val widget = runCatching { factory.createWidget(project) }.onFailure { LOG.warn("Status bar widget ${factory.id} failed", it) }.getOrNull()
          ?: return@invokeLater
        val label = if (widget.presentation is StatusBarWidget.IconPresentation) TextPanel.WithIconAndArrows() else TextPanel()
        widgets[widget.ID()] = widget to label
        widgetOfFactory[factoryClass] = widget.ID()
        runCatching { widget.install(this) }
        label.addMouseListener(object : MouseAdapter() {
          override fun mouseClicked(e: MouseEvent) {
            widget.presentation?.clickConsumer?.accept(e)
          }
        })
        statusPanel.add(label)
        statusPanel.revalidate()
        updateWidget(widget.ID())
      } else if (!available && shownId != null) {
        widgets.remove(shownId)?.let { (widget, label) ->
          statusPanel.remove(label)
          statusPanel.revalidate()
          statusPanel.repaint()
          runCatching { factory.disposeWidget(widget) }
        }
        widgetOfFactory.remove(factoryClass)
      }
    }
  }

  override val component: JComponent get() = statusPanel

  override fun updateWidget(id: String) {
    val (widget, label) = widgets[id] ?: return
    SwingUtilities.invokeLater {
      when (val p = widget.presentation) {
        is StatusBarWidget.TextPresentation -> label.text = p.text
        is StatusBarWidget.IconPresentation -> label.icon = p.icon
        else -> label.text = widget.ID()
      }
      label.toolTipText = widget.presentation?.tooltipText
      if (label.icon == null && label.text.isNullOrEmpty()) label.text = widget.ID()
    }
  }

  override fun getWidget(id: String): StatusBarWidget? = widgets[id]?.first

  // --- notifications ---

  private val shownNotifications = java.util.Collections.newSetFromMap(java.util.IdentityHashMap<Notification, Boolean>())

  private fun showBalloon(notification: Notification) {
    if (!shownNotifications.add(notification)) return
    val panel = JPanel(BorderLayout(4, 4)).apply {
      border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.DARK_GRAY), BorderFactory.createEmptyBorder(6, 8, 6, 8))
      background = Color(255, 255, 225)
      maximumSize = Dimension(420, 200)
    }
    val text = "<html><b>${notification.title}</b><br>${notification.content}</html>"
    panel.add(JLabel(text).apply { preferredSize = Dimension(380, preferredSize.height.coerceAtLeast(40)) }, BorderLayout.CENTER)
    val buttons = JPanel(FlowLayout(FlowLayout.LEFT)).apply { isOpaque = false }
    for (action in notification.actions) buttons.add(JButton(action.templatePresentation.text).apply {
      addActionListener {
        (action as? NotificationAction)?.notification = notification
        runAction(action, ActionPlaces.NOTIFICATION)
      }
    })
    buttons.add(JButton("×").apply { addActionListener { notification.hideBalloon() } })
    panel.add(buttons, BorderLayout.SOUTH)
    notification.balloonHider = {
      SwingUtilities.invokeLater {
        balloons.remove(panel)
        balloons.revalidate()
        frame.repaint()
      }
    }
    balloons.add(panel)
    balloons.revalidate()
    frame.repaint()
    println("notification: ${notification.title}: ${notification.content}")
    if (!notification.isImportant && notification.actions.isEmpty()) Timer(10_000) { notification.hideBalloon() }.apply { isRepeats = false }.start()
  }

  companion object {
    private val LOG = Logger.getInstance(IdeWindow::class.java)
  }
}
