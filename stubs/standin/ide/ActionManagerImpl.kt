// The stand-in IDE's ActionManager: the actions and groups of plugin.xml's <actions> (with <add-to-group>,
// <reference>, <separator>, <keyboard-shortcut>), made on first use; groups that are only referred to
// (EditorPopupMenu, ToolsMenu...) are plain groups of what is added to them. It is the keymap too: a key
// pressed outside dialogs that is an action's <keyboard-shortcut> performs the first of its actions that is
// enabled, before the focused component sees the key; while none is enabled the component gets it.
package standin.ide

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.ActionCallback
import org.w3c.dom.Element
import java.awt.Component
import java.awt.Dialog
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

class ActionManagerImpl : ActionManager() {
  class ActionDecl(val id: String, val element: Element?, val isGroup: Boolean) {
    /** Child ids in order; "" stands for a separator. */
    val children = mutableListOf<String>()
    /**
     * Only the first <keyboard-shortcut>'s first-keystroke is kept, and its second-keystroke and
     * keymap attributes are ignored. The platform's keymaps support two-keystroke shortcuts and
     * per-keymap bindings.
     */
    val shortcut: String? = element?.let { children(it, "keyboard-shortcut").firstOrNull()?.getAttribute("first-keystroke") }
  }

  private class AddToGroup(val actionId: String, val groupId: String, val anchor: String, val relativeTo: String?)

  private val decls = LinkedHashMap<String, ActionDecl>()
  private val additions = mutableListOf<AddToGroup>()
  private val made = ConcurrentHashMap<String, AnAction>()
  private val ids = ConcurrentHashMap<AnAction, String>()
  private val bundle: ResourceBundle? =
    StandInIde.application().pluginXml.resourceBundle?.let { runCatching { ResourceBundle.getBundle(it) }.getOrNull() }

  init {
    for (e in StandInIde.application().pluginXml.actionElements) read(e, null)
    registerAction("ResetGotItTooltips", com.intellij.ui.GotItTooltip.ResetAction())
    keymap = this
  }

  private fun read(e: Element, parent: ActionDecl?) {
    when (e.tagName) {
      "action", "group" -> {
        val id = e.getAttribute("id").ifEmpty { e.getAttribute("class") }
        val decl = ActionDecl(id, e, e.tagName == "group")
        decls[id] = decl
        parent?.children?.add(id)
        for (add in children(e, "add-to-group")) {
          additions += AddToGroup(id, add.getAttribute("group-id"), add.getAttribute("anchor").ifEmpty { "last" }, add.getAttribute("relative-to-action").ifEmpty { null })
        }
        if (decl.isGroup) for (child in childElements(e)) read(child, decl)
      }
      "separator" -> parent?.children?.add("")
      "reference" -> parent?.children?.add(e.getAttribute("ref").ifEmpty { e.getAttribute("id") })
    }
  }

  /** Declared actions (not groups) with their ids, in plugin.xml order. */
  fun declaredActionIds(): List<String> = decls.values.filter { !it.isGroup }.map { it.id }

  /** Top-level groups: declared groups not inside another, and the groups actions are added to. */
  fun declaredGroupIds(): List<String> = (topLevelGroupIds() + referencedGroupIds()).distinct()

  /** The groups plugin.xml declares at the top of <actions>. */
  fun topLevelGroupIds(): List<String> {
    val nested = decls.values.flatMap { it.children }.toSet()
    return decls.values.filter { it.isGroup && it.id !in nested }.map { it.id }
  }

  /** The platform's groups that plugin.xml adds to (EditorPopupMenu, ToolsMenu...), not declared by it. */
  fun referencedGroupIds(): List<String> = additions.map { it.groupId }.distinct().filter { it !in decls }

  fun shortcutOf(id: String): String? = decls[id]?.shortcut

  /** Performs the first enabled action whose shortcut [e] is; false when there is none (the key goes on). */
  private fun dispatchShortcut(e: KeyEvent): Boolean {
    if (e.id != KeyEvent.KEY_PRESSED || (e.component as? Window ?: SwingUtilities.getWindowAncestor(e.component)) is Dialog) return false
    val stroke = KeyStroke.getKeyStrokeForEvent(e)
    return decls.values.filter { !it.isGroup && it.shortcut?.let(::keyStroke) == stroke }.any { decl ->
      val action = getAction(decl.id) ?: return@any false
      runCatching { perform(action, ActionPlaces.KEYBOARD_SHORTCUT, e.component) }.onFailure { LOG.warn("Action ${decl.id} failed", it) }.getOrDefault(false)
    }
  }

  override fun getAction(actionId: String): AnAction? {
    made[actionId]?.let { return it }
    synchronized(this) {
      made[actionId]?.let { return it }
      val decl = decls[actionId]
      if (decl == null && additions.none { it.groupId == actionId }) return null
      val action = try {
        create(actionId, decl)
      } catch (e: Throwable) {
        LOG.warn("Cannot make action $actionId", e)
        return null
      }
      made[actionId] = action
      ids[action] = actionId
      if (action is DefaultActionGroup) fillGroup(actionId, decl, action)
      return action
    }
  }

  private fun create(id: String, decl: ActionDecl?): AnAction {
    val e = decl?.element
    val className = e?.getAttribute("class")?.ifEmpty { null }
    val action = if (className != null) Instantiator.create(Instantiator.load(className), null, null) as AnAction
    else DefaultActionGroup(text(id, e) ?: id, e?.getAttribute("popup") == "true")
    val presentation = action.templatePresentation
    if (presentation.text == null) presentation.text = text(id, e)
    if (presentation.description == null) presentation.description = e?.getAttribute("description")?.ifEmpty { null } ?: bundleText("action.$id.description")
    if (action is ActionGroup && e?.hasAttribute("popup") == true) action.isPopup = e.getAttribute("popup") == "true"
    return action
  }

  private fun text(id: String, e: Element?): String? = e?.getAttribute("text")?.ifEmpty { null } ?: bundleText((if (e?.tagName == "group") "group." else "action.") + id + ".text")

  private fun bundleText(key: String): String? = bundle?.takeIf { it.containsKey(key) }?.getString(key)

  private fun fillGroup(id: String, decl: ActionDecl?, group: DefaultActionGroup) {
    for (child in decl?.children.orEmpty()) {
      if (child.isEmpty()) group.addSeparator() else getAction(child)?.let { group.add(it) }
    }
    for (add in additions.filter { it.groupId == id }) {
      val action = getAction(add.actionId) ?: continue
      val children = group.getChildren(null).toMutableList()
      val at = when (add.anchor) {
        "first" -> 0
        "before" -> children.indexOfFirst { ids[it] == add.relativeTo }.takeIf { it >= 0 } ?: children.size
        "after" -> children.indexOfFirst { ids[it] == add.relativeTo }.takeIf { it >= 0 }?.plus(1) ?: children.size
        else -> children.size
      }
      children.add(at, action)
      group.removeAll()
      group.addAll(children)
    }
  }

  override fun getId(action: AnAction): String? = ids[action]

  /**
   * A second registration under an id silently replaces the first here. The platform's
   * ActionManager instead reports the id as already taken and keeps the first action.
   */
  override fun registerAction(actionId: String, action: AnAction) {
    made[actionId] = action
    ids[action] = actionId
  }

  override fun unregisterAction(actionId: String) {
    made.remove(actionId)?.let { ids.remove(it) }
  }

  override fun replaceAction(actionId: String, newAction: AnAction) {
    unregisterAction(actionId)
    registerAction(actionId, newAction)
  }

  override fun getActionIdList(idPrefix: String): List<String> = (decls.keys + made.keys).filter { it.startsWith(idPrefix) }.distinct()

  override fun tryToExecute(action: AnAction, inputEvent: InputEvent?, contextComponent: Component?, place: String?, now: Boolean): ActionCallback {
    val callback = ActionCallback()
    val run = Runnable {
      try {
        perform(action, place ?: ActionPlaces.UNKNOWN, contextComponent)
        // The callback is set done even when perform returns false for a disabled action. The
        // platform's tryToExecute rejects the callback for a disabled action.
        callback.setDone()
      } catch (e: Throwable) {
        LOG.warn("Action ${getId(action)} failed", e)
        callback.setRejected()
      }
    }
    if (now && SwingUtilities.isEventDispatchThread()) run.run()
    else if (now) SwingUtilities.invokeAndWait(run)
    else SwingUtilities.invokeLater(run)
    return callback
  }

  /** Updates and performs an action in the current data context; false when it is disabled. */
  fun perform(action: AnAction, place: String, component: Component? = null): Boolean {
    val event = AnActionEvent.createEvent(action, DataContexts.current(component), null, place, ActionUiKind.NONE, null)
    ActionUtil.performAction(action, event)
    return event.presentation.isEnabled
  }

  companion object {
    private val LOG = Logger.getInstance(ActionManagerImpl::class.java)
    @Volatile private var keymap: ActionManagerImpl? = null

    init {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { keymap?.dispatchShortcut(it) == true }
    }

    /** The keystroke of a <keyboard-shortcut>'s first-keystroke. */
    fun keyStroke(text: String): KeyStroke? = KeyStroke.getKeyStroke(text.replace("ctrl", "control"))
  }
}
