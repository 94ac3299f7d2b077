// The stand-in IDE's tool windows: one per <toolWindow> of plugin.xml, its factory's content made on first show;
// balloons go out as notifications.
package standin.ide

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import kotlinx.coroutines.runBlocking
import java.awt.BorderLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

class ToolWindowManagerImpl(private val project: Project) : ToolWindowManagerEx(), Disposable {
  private val windows: Map<String, ToolWindowImpl> by lazy {
    StandInIde.application().pluginXml.extensions("com.intellij.toolWindow").mapNotNull { ext ->
      val id = ext.attr("id") ?: return@mapNotNull null
      val factory = runCatching { Instantiator.create(Instantiator.load(ext.className!!), project, null) as ToolWindowFactory }
        .onFailure { LOG.warn("Cannot make the factory of tool window $id", it) }.getOrNull() ?: return@mapNotNull null
      val applicable = runCatching { factory.shouldBeAvailable(project) && runBlocking { factory.isApplicableAsync(project) } }.getOrDefault(false)
      if (!applicable) return@mapNotNull null
      // A <toolWindow> with no anchor attribute goes to the right here, unlike the IDE, whose
      // default anchor is the left.
      id to ToolWindowImpl(id, project, factory, ToolWindowAnchor.fromText(ext.attr("anchor") ?: "right"), this)
    }.toMap(LinkedHashMap())
  }

  /** Called when a tool window is shown; the window shows it as the selected side tab. */
  val shownListeners = CopyOnWriteArrayList<(ToolWindowImpl) -> Unit>()

  override fun getToolWindow(id: String?): ToolWindow? = windows[id]

  override val toolWindowIds: Array<String> get() = windows.keys.toTypedArray()

  @Volatile override var activeToolWindowId: String? = null

  val toolWindows: Collection<ToolWindowImpl> get() = windows.values

  override fun notifyByBalloon(toolWindowId: String, type: MessageType, htmlBody: String) {
    Notifications.Bus.notify(Notification("Tool window $toolWindowId", "", htmlBody, type.notificationType), project)
  }

  override fun dispose() {}

  companion object {
    private val LOG = Logger.getInstance(ToolWindowManagerImpl::class.java)
  }
}

class ToolWindowImpl(
  override val id: String,
  override val project: Project,
  private val factory: ToolWindowFactory,
  override val anchor: ToolWindowAnchor,
  private val manager: ToolWindowManagerImpl,
) : ToolWindow {
  override val contentManager = ContentManager()
  override val disposable: Disposable = Disposer.newDisposable("tool window $id").also { Disposer.register(manager, it) }
  // A fixed size, as the IDE gives its tool windows: the content (Compose panels with scrolling lists) is
  // never asked to measure itself unbounded.
  private val panel = object : JPanel(BorderLayout()) {
    override fun getPreferredSize() = java.awt.Dimension(480, 600)
    override fun getMinimumSize() = java.awt.Dimension(200, 200)
  }
  private var contentMade = false
  override var isVisible = false
    private set
  override var isAvailable = true
  override var title: String? = null
  override var stripeTitle: String = id
  var icon: Icon? = null
    private set

  init {
    factory.init(this)
    contentManager.addContentManagerListener(object : ContentManagerListener {
      override fun selectionChanged(event: ContentManagerEvent) = showSelected()
      override fun contentAdded(event: ContentManagerEvent) = showSelected()
      override fun contentRemoved(event: ContentManagerEvent) = showSelected()
    })
  }

  /** The buttons of the title actions; a press performs the action with the press as its input event. */
  var titleActions: List<com.intellij.openapi.actionSystem.AnAction> = emptyList()
    private set

  override fun setTitleActions(actions: List<com.intellij.openapi.actionSystem.AnAction>) {
    titleActions = actions
    showSelected()
  }

  /** Shows the selected content, under a row of tabs when there is more than one, and the title actions. */
  private fun showSelected() = onEdt {
    panel.removeAll()
    val contents = contentManager.contents
    val header = JPanel(BorderLayout())
    if (contents.size > 1) {
      val tabs = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 2))
      val group = javax.swing.ButtonGroup()
      for (content in contents) {
        val tab = javax.swing.JToggleButton(content.tabName ?: content.displayName ?: "Tab", content === contentManager.selectedContent)
        tab.addActionListener { contentManager.setSelectedContent(content, true) }
        group.add(tab)
        tabs.add(tab)
      }
      header.add(tabs, BorderLayout.CENTER)
    }
    if (titleActions.isNotEmpty()) {
      val buttons = JPanel(java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 2, 2))
      for (action in titleActions) {
        val button = javax.swing.JButton(action.templatePresentation.text, action.templatePresentation.icon)
        button.toolTipText = action.templatePresentation.description
        button.addMouseListener(object : java.awt.event.MouseAdapter() {
          override fun mousePressed(e: java.awt.event.MouseEvent) {
            val event = com.intellij.openapi.actionSystem.AnActionEvent.createEvent(action, DataContexts.current(button), null, "ToolwindowTitle", com.intellij.openapi.actionSystem.ActionUiKind.NONE, e)
            com.intellij.openapi.actionSystem.ex.ActionUtil.performAction(action, event)
          }
        })
        buttons.add(button)
      }
      header.add(buttons, BorderLayout.EAST)
    }
    if (header.componentCount > 0) panel.add(header, BorderLayout.NORTH)
    contentManager.selectedContent?.component?.let { panel.add(it, BorderLayout.CENTER) }
    panel.revalidate()
    panel.repaint()
  }

  /** Makes the factory's content once, on the event dispatch thread as the IDE does. */
  fun ensureContent() {
    synchronized(this) {
      if (contentMade) return
      contentMade = true
    }
    if (javax.swing.SwingUtilities.isEventDispatchThread()) factory.createToolWindowContent(project, this)
    else javax.swing.SwingUtilities.invokeAndWait { factory.createToolWindowContent(project, this) }
  }

  override val component: JComponent get() = panel
  override val isActive: Boolean get() = manager.activeToolWindowId == id

  /**
   * Showing only calls this stub's shownListeners and publishes nothing on the
   * ToolWindowManagerListener topic, unlike the IDE, which reports tool window state changes
   * there.
   */
  override fun show(runnable: Runnable?) {
    ensureContent()
    isVisible = true
    manager.shownListeners.forEach { it(this) }
    runnable?.run()
  }

  override fun hide(runnable: Runnable?) {
    isVisible = false
    runnable?.run()
  }

  override fun activate(runnable: Runnable?) {
    manager.activeToolWindowId = id
    show(runnable)
  }

  override fun setIcon(icon: Icon) {
    this.icon = icon
  }

  private fun onEdt(block: () -> Unit) = if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block)
}
