/*
 * Builds the settings page where the user picks the agent's permission mode and sets, for each
 * permission, whether it is always allowed, asked every time or not allowed, along with lists of
 * allowed and blocked files, URLs, shell commands and MCP tools. The constructor reads the
 * permission groups from PermissionProvider and renders them recursively into a Kotlin UI DSL
 * panel. Each permission becomes a PermissionNode whose state is edited in place, either by a
 * combo box or by the add and remove actions of its lists. The ConfigurableUi methods reset, apply
 * and check modification across the main panel, every per-permission child panel and every node,
 * in that order. selectPermission and openSettings let other code open the page and scroll to one
 * permission.
 */
package com.android.studio.ml.bot.permissions

import com.android.studio.ml.bot.StudioBotFlags
import com.google.aiplugin.mcp.config.McpServersConfigurable
import com.google.studiobot.agentsdk.permissions.ExecutePermission
import com.google.studiobot.agentsdk.permissions.ExecutePermissionState
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionState
import com.google.studiobot.agentsdk.permissions.McpPermission
import com.google.studiobot.agentsdk.permissions.McpPermissionState
import com.google.studiobot.agentsdk.permissions.Permission
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionGroup
import com.google.studiobot.agentsdk.permissions.PermissionPolicy
import com.google.studiobot.agentsdk.permissions.PermissionPolicy.AgentMode
import com.google.studiobot.agentsdk.permissions.PermissionProvider
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.permissions.PermissionState
import com.google.studiobot.agentsdk.permissions.SimplePermissionState
import com.google.studiobot.agentsdk.permissions.UrlPermission
import com.google.studiobot.agentsdk.permissions.UrlPermissionState
import com.google.studiobot.agentsdk.permissions.safeCanonicalFile
import com.google.studiobot.agentsdk.permissions.toExecutePermissionState
import com.google.studiobot.agentsdk.permissions.toFilePermissionState
import com.google.studiobot.agentsdk.permissions.toMcpPermissionState
import com.google.studiobot.agentsdk.permissions.toUrlPermissionState
import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionToolbarPosition
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.options.ConfigurableUi
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.ui.CollectionListModel
import com.intellij.ui.ColorUtil
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.InlineBanner
import com.intellij.ui.JBColor
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.MutableProperty
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.TopGap
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import icons.SmlIcons
import java.awt.Dimension
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import java.io.File
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking

/**
 * Settings UI listing the mechanisms that the user can tweak in their own machine to allow
 * the agent to perform some operations or only prompt the user when these operations
 * occur. Each of these mechanisms are defined by skeleton objects by the provider
 * that also describe the level of control (is it just a yes/no, a list of files/urls
 * commands per the provider needs, etc.).
 */
class PermissionSettingsUi(val settings: PermissionSettings) : ConfigurableUi<PermissionSettings>, Disposable {
  /**
   * True only while the constructor builds the panels, so list refreshes do not call reset on ui
   * before it has been assigned.
   */
  private var isInitializing = true
  /**
   * Every node created by addGroup, in creation order; reset, apply and isModified walk this list.
   */
  private val allNodes = mutableListOf<PermissionNode>()
  /**
   * One inner DialogPanel per permission row. Its combo binding is not part of ui's own bindings,
   * so each panel must be reset and applied separately.
   */
  private val childPanels = mutableListOf<com.intellij.openapi.ui.DialogPanel>()
  private val ui: com.intellij.openapi.ui.DialogPanel
  private val scrollPane: com.intellij.ui.components.JBScrollPane
  /**
   * Maps a permission id to its row component so selectPermission can scroll to that row and
   * highlight it.
   */
  private val permissionRows = mutableMapOf<String, JComponent>()
  /**
   * File, URL and command permissions each have two lists (allowed and blocked), so each id maps
   * to a list of collapsible rows.
   */
  private val collapsibleRows = mutableMapOf<String, MutableList<CollapsibleRow>>()

  /**
   * Uses the settings' own project first, then the first open project, and finally the default
   * project, so the field is never null.
   */
  private val project = settings.project ?: ProjectManager.getInstance().openProjects.firstOrNull() ?: ProjectManager.getInstance().defaultProject
  internal val context = PermissionChecker.Context(project, PermissionChecker(project, settings))

  init {
    val openProjects = ProjectManager.getInstance().openProjects.toList()
    // The groups come from all open projects, not only the chosen one. Top-level groups are the
    // ones with a null parent.
    val groups = PermissionProvider.getPermissionGroups(openProjects)
    ui =
      panel {
        var strictButton: Cell<JRadioButton>? = null
        var supervisedButton: Cell<JRadioButton>? = null
        var unrestrictedButton: Cell<JRadioButton>? = null
        buttonsGroup {
          val modeLabel = JLabel("Mode:", SmlIcons.SecurityLarge, JLabel.LEFT)
          row(modeLabel) {
            // A null effective policy means no administrator policy applies, so Unrestricted stays
            // enabled. Otherwise the policy decides whether FULL_YOLO is allowed.
            val effectivePolicy = settings.getEffectivePolicy()
            strictButton = radioButton("Strict", PermissionPolicy.AgentMode.STRICT)
            supervisedButton = radioButton("Agent supervised", PermissionPolicy.AgentMode.AGENT_SUPERVISION)
            val unrestrictedAllowed = effectivePolicy == null || effectivePolicy.isModeAllowed(PermissionPolicy.AgentMode.FULL_YOLO)
            unrestrictedButton = radioButton("Unrestricted", PermissionPolicy.AgentMode.FULL_YOLO).enabled(unrestrictedAllowed)
            if (!unrestrictedAllowed) {
              label("<html><i>Locked by administrator</i></html>")
            }
          }
        }
          .bind(MutableProperty({ settings.agentMode }, { mode -> settings.agentMode = mode }), PermissionPolicy.AgentMode::class.java)
          .visible(StudioBotFlags.getInstance().isAgentPermissionModesEnabled())

        val explanationBanner = InlineBanner("", EditorNotificationPanel.Status.Info)
          .showCloseButton(false)

        var groupsPanel: DialogPanel? = null

        // Runs on every radio selection and once at the end of the builder. It swaps the banner's
        // status and text, and shows the permission groups only in STRICT mode. This is a live
        // preview only; settings.agentMode changes only when apply runs the buttonsGroup binding.
        val updatePanel = { mode: AgentMode ->
          val (statusType, text) = when (mode) {
            AgentMode.STRICT -> {
              EditorNotificationPanel.Status.Info to
                "<html>Safe commands and operations are automatically performed; for accessing URLs or files outside the project you will be asked and you can approve individually or permanently additional locations.</html>"
            }

            AgentMode.AGENT_SUPERVISION -> {
              EditorNotificationPanel.Status.Warning to
                "<html>The agent is generally allowed to perform actions. But we'll use a separate supervisor agent to evaluate whether each new command is safe or should be reviewed by the user.</html>"
            }

            AgentMode.FULL_YOLO -> {
              EditorNotificationPanel.Status.Warning to
                "<html>No permissions are checked. Only do this on machines without sensitive data or resources.</html>"
            }
          }
          explanationBanner.setStatus(statusType)
          explanationBanner.setMessage(text)
          groupsPanel?.isVisible = mode == AgentMode.STRICT
          explanationBanner.revalidate()
          explanationBanner.repaint()
        }

        row {
          cell(explanationBanner).align(AlignX.FILL)
        }.topGap(TopGap.SMALL).bottomGap(BottomGap.NONE).visible(StudioBotFlags.getInstance().isAgentPermissionModesEnabled())

        row {
          // Wrap the group listing in a child panel so we can show/hide it.
          val groupsContent = com.intellij.ui.dsl.builder.panel {
            // Only roots are added here. addGroup recurses into the children, so a group whose
            // parent is not in the list is never shown.
            for (group in groups) {
              if (group.parent == null) {
                addGroup(this, group, groups)
              }
            }
          }
          cell(groupsContent).align(AlignX.FILL)
          groupsPanel = groupsContent
        }
        // Only SELECTED events are handled. Switching radio buttons also fires a DESELECTED event
        // for the previous button, and handling it would apply the wrong mode.
        val itemListener = ItemListener {
          if (it.stateChange == ItemEvent.SELECTED) {
            val newMode = when (it.source) {
              strictButton?.component -> AgentMode.STRICT
              supervisedButton?.component -> AgentMode.AGENT_SUPERVISION
              unrestrictedButton?.component -> AgentMode.FULL_YOLO
              else -> null
            }
            if (newMode != null) {
              updatePanel(newMode)
            }
          }
        }
        strictButton?.component?.addItemListener(itemListener)
        supervisedButton?.component?.addItemListener(itemListener)
        unrestrictedButton?.component?.addItemListener(itemListener)

        // Initialize with current mode
        updatePanel(settings.agentMode)
      }.apply {
        border = JBUI.Borders.empty(10, 0)
      }
    // The horizontal scrollbar is disabled and 20 px of side padding goes on the viewport border,
    // so wide rows wrap inside the dialog instead of scrolling sideways.
    scrollPane = {
      val scrollPane = JBScrollPane(ui)
      scrollPane.border = JBUI.Borders.empty()
      scrollPane.setViewportBorder(JBUI.Borders.empty(0, 20))
      scrollPane.viewport.isOpaque = false
      scrollPane.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
      scrollPane
    }()
    // From here on, list refreshes may reset ui and the child panels.
    isInitializing = false
  }

  /**
   * Emits a bold header, then optional details text, then the group's own permissions, then each
   * direct subgroup, depth first. Subgroups are found by scanning allGroups for a matching parent.
   */
  private fun addGroup(panel: Panel, group: PermissionGroup, allGroups: List<PermissionGroup>) {
    panel.row {
      label(group.displayName).bold()
    }.topGap(TopGap.MEDIUM)
    if (group.details.isNotBlank()) {
      panel.row {
        text(group.details) { hyperlink ->
          if (hyperlink.description == "mcp") {
            val actionProject = ProjectManager.getInstance().openProjects.firstOrNull() ?: project
            val dataContext =
              DataManager.getInstance().getDataContext((hyperlink.source as? JComponent) ?: ui)
            val settings = Settings.KEY.getData(dataContext)
            if (settings != null) {
              settings.select(settings.find(McpServersConfigurable::class.java))
            } else {
              ShowSettingsUtil.getInstance().showSettingsDialog(actionProject, McpServersConfigurable::class.java)
            }
          }
        }
      }
    }
    for (permission in group.permissions) {
      // A node is created and registered for every permission before its row is built, so reset,
      // apply and isModified cover it even if the row is skipped.
      val node = PermissionNode(settings, permission)
      allNodes.add(node)
      addPermissionRow(panel, node)
    }
    for (subGroup in allGroups.filter { it.parent == group }) {
      addGroup(panel, subGroup, allGroups)
    }
  }

  private fun addPermissionRow(panel: Panel, node: PermissionNode) {
    // A node without a permission gets no row.
    val permission = node.permission ?: return
    panel.row {
      val permissionInnerPanel = com.intellij.ui.dsl.builder.panel {
        row {
          icon(getSwingIcon(permission))
          label(permission.displayName).applyToComponent {
            if (permission.hint.isNotEmpty()) {
              toolTipText = permission.hint
            }
          }.resizableColumn()

          // Permissions whose node has no state get no combo box, only the icon, the label and any
          // list controls below.
          if (node.state != null) {
            // An administrator policy decision, if present, locks the combo. The
            // LockedByAdministrator item is added only in that case, so the box can display it.
            val policyDecision = runBlocking { node.loadPolicyDecision(project, permission) }
            val isLocked = policyDecision != null
            val items =
              if (isLocked) {
                arrayOf(
                  PermissionDecision.APPROVED,
                  PermissionDecision.ASK,
                  PermissionDecision.DENIED,
                  PermissionDecision.LockedByAdministrator,
                )
              } else {
                arrayOf(PermissionDecision.APPROVED, PermissionDecision.ASK, PermissionDecision.DENIED)
              }
            val listModel = DefaultComboBoxModel(items)

            comboBox(listModel, listCellRenderer {
              val decision = value
              if (decision != null) {
                text(
                  when (decision) {
                    PermissionDecision.APPROVED -> "Always allow"
                    PermissionDecision.ASK -> "Ask every time"
                    PermissionDecision.DENIED -> "Don't allow"
                    PermissionDecision.LockedByAdministrator -> "Locked by administrator"
                    else -> ""
                  }
                )
              }
            })
            .widthGroup("permission_decision")
            .enabled(!isLocked)
            .bindItem(
              {
                // A policy decision takes precedence over the node's own state. Any Approved or
                // Denied decision collapses to the APPROVED or DENIED constant, so the combo can
                // match one of its fixed items.
                val decision = if (policyDecision != null) policyDecision else getDecision(node.state)
                when (decision) {
                  is PermissionDecision.Approved -> PermissionDecision.APPROVED
                  is PermissionDecision.Denied -> PermissionDecision.DENIED
                  PermissionDecision.LockedByAdministrator -> PermissionDecision.LockedByAdministrator
                  else -> PermissionDecision.ASK
                } },
              { decision ->
                if (!isLocked && decision != null && decision != getDecision(node.state)) {
                  node.state = updateState(permission, node.state, decision)
                }
              }
            ).onChanged { cb ->
              (cb.selectedItem as? PermissionDecision)?.let { decision ->
                if (decision != getDecision(node.state)) {
                  node.state = updateState(permission, node.state, decision)
                }
              }
            }.widthGroup("permission_decision")
            .align(AlignX.RIGHT)
          }
        }
        indent {
          // Only an exact LockedByAdministrator decision hides the list editors. Other policy
          // decisions lock the combo but still show the lists.
          val policyDecision = runBlocking { node.loadPolicyDecision(project, permission) }
          val isHardLock = policyDecision == PermissionDecision.LockedByAdministrator
          if (isHardLock) {
            row {
              label("<html><i>Locked by administrator</i></html>")
            }
          } else {
            addComplexStateControls(this, node)
          }
        }
      }
      childPanels.add(permissionInnerPanel)
      cell(permissionInnerPanel).applyToComponent {
        permissionRows[permission.id] = this
      }.align(AlignX.FILL)
    }
  }

  /**
   * Folds a detailed state into one decision. For files, URLs and commands, the included or
   * allowed list is checked first, so it wins if both lists pass the all-match test. MCP states
   * have no denied branch and fall back to ASK. A null state counts as ASK.
   */
  private fun getDecision(state: PermissionState?): PermissionDecision {
    if (state == null) return PermissionDecision.ASK
    return when (state) {
      is SimplePermissionState -> state.decision
      is FilePermissionState -> {
        if (PermissionState.isAllFiles(state.included)) PermissionDecision.APPROVED
        else if (PermissionState.isAllFiles(state.excluded)) PermissionDecision.DENIED
        else PermissionDecision.ASK
      }
      is UrlPermissionState -> {
        if (PermissionState.isAllMatch(state.included)) PermissionDecision.APPROVED
        else if (PermissionState.isAllMatch(state.excluded)) PermissionDecision.DENIED
        else PermissionDecision.ASK
      }
      is ExecutePermissionState -> {
        if (PermissionState.isAllMatch(state.allowedCommands)) PermissionDecision.APPROVED
        else if (PermissionState.isAllMatch(state.disallowedCommands)) PermissionDecision.DENIED
        else PermissionDecision.ASK
      }
      is McpPermissionState -> {
        if (PermissionState.isAllMatch(state.allowedTools)) PermissionDecision.APPROVED
        else PermissionDecision.ASK
      }
    }
  }

  /**
   * Turns a combo choice into a new state. Approve or deny adds a "*" entry to the included or
   * excluded list of the matching state type. For example, approving a FilePermission adds
   * File("*") to included. Denying MCP becomes a plain denied state, because MCP states have no
   * blocked list. The when branches match on the state's type or the permission's type, and the
   * first match wins, in the order file, URL, execute, MCP.
   */
  private fun updateState(permission: Permission, state: PermissionState?, decision: PermissionDecision): PermissionState {
    val effectiveState = state ?: permission.defaultState
    if (decision == PermissionDecision.APPROVED || decision == PermissionDecision.DENIED) {
      val approved = decision == PermissionDecision.APPROVED
      return when {
        effectiveState is FilePermissionState || permission is FilePermission -> {
          val newState = toFilePermissionState(effectiveState)
          val files = listOf(File("*"))
          if (approved) FilePermissionState.updateIncludedFiles(newState, files)
          else FilePermissionState.updateExcludedFiles(newState, files)
        }
        effectiveState is UrlPermissionState || permission is UrlPermission -> {
          val newState = toUrlPermissionState(effectiveState)
          val urls = listOf("*")
          if (approved) UrlPermissionState.updateIncludedUrls(newState, urls)
          else UrlPermissionState.updateExcludedUrls(newState, urls)
        }
        effectiveState is ExecutePermissionState || permission is ExecutePermission -> {
          val newState = toExecutePermissionState(effectiveState)
          val commands = listOf("*")
          if (approved) ExecutePermissionState.updateAllowedCommands(newState, commands)
          else ExecutePermissionState.updateDisallowedCommands(newState, commands)
        }
        effectiveState is McpPermissionState || permission is McpPermission -> {
          if (approved) {
            McpPermissionState.updateAllowedTools(toMcpPermissionState(effectiveState), listOf("*"))
          } else {
            SimplePermissionState(PermissionDecision.DENIED)
          }
        }
        else -> SimplePermissionState(decision)
      }
    } else if (decision == PermissionDecision.ASK && getDecision(permission.defaultState) == PermissionDecision.ASK) {
      return permission.defaultState
    }
    return SimplePermissionState(decision)
  }

  /**
   * The branch is chosen by the permission's type or the current state's type. MCP gets only an
   * allowed list, and other permission kinds get no list controls.
   */
  private fun addComplexStateControls(panel: Panel, node: PermissionNode) {
    val permission = node.permission ?: return
    val state = node.state
    if (permission is FilePermission || state is FilePermissionState) {
      addListRow(panel, "Always allowed files and folders", node, SettingsType.FILE, true)
      addListRow(panel, "Blocked folders", node, SettingsType.FILE, false)
    } else if (permission is UrlPermission || state is UrlPermissionState) {
      addListRow(panel, "Always allowed URLs", node, SettingsType.URL, true)
      addListRow(panel, "Blocked URLs", node, SettingsType.URL, false)
    } else if (permission is ExecutePermission || state is ExecutePermissionState) {
      addListRow(panel, "Always allowed shell commands", node, SettingsType.EXECUTION, true)
      addListRow(panel, "Blocked shell commands", node, SettingsType.EXECUTION, false)
    } else if (permission is McpPermission || state is McpPermissionState) {
      addListRow(panel, "Allowed tools", node, SettingsType.MCP, true)
    }
  }

  /**
   * Builds the grey count text shown after a list's title. If the shortened entries joined
   * together are under 40 characters, they are shown as they are. Otherwise each entry gets
   * max(10, 40 / count) characters; for example, 3 items get 13 each and 5 items get 10 each. The
   * joined result is then cut to 40. "none" stands for an empty list.
   */
  private fun getSummary(items: List<String>, type: SettingsType): String {
    if (items.isEmpty()) return "none"
    val sep = File.separator
    val max = 40
    val all = items.joinToString(", ") { it.getSummaryLast(type, sep) }
    if (all.length < max) return all
    val allowance = Math.max(10, max / items.size)
    val paths = items.map { truncate(it.getSummaryLast(type, sep), allowance) }
    val joined = paths.joinToString(", ")
    return truncate(joined, max)
  }

  // Shortens an entry for the summary: the last path segment for files (keeping a leading root), the last URL segment for URLs.
  private fun String.getSummaryLast(type: SettingsType, sep: String): String {
    // On Unix, "/a/b/c" gives "c" because its parent "/a/b" is a real folder, while "/d" keeps its
    // root and gives "/d". A bare separator or "/" is returned unchanged.
    if (type.isFile) {
      if (this != sep && this != "/") {
        val name = substringAfterLast(sep)
        val parent = substringBeforeLast(sep)
        return if (parent != "" && parent != sep && parent != "/") name
        else (if (startsWith(sep)) sep else "/") + name
      }
      return this
    }
    if (type == SettingsType.URL) {
      // URLs keep only the text after their last slash, so an entry ending in "/docs/page" shows
      // as "page".
      return substringAfterLast("/")
    }
    return this
  }

  private fun truncate(text: String, max: Int = 20): String {
    // StringUtil.first with true appends an ellipsis when the text is longer than max.
    return StringUtil.first(text, max, true)
  }

  /**
   * Builds one collapsible list editor over one side (included or excluded) of the node's state.
   * getItems reads node.state at call time, so the title and the list always reflect the latest
   * state rather than the one captured at build time.
   */
  private fun addListRow(panel: Panel, title: String, node: PermissionNode, type: SettingsType, isIncluded: Boolean) {
    panel.row {
      panel {
        val getItems = {
          when (val s = node.state) {
            is FilePermissionState -> if (isIncluded) s.included.map { it.path } else s.excluded.map { it.path }
            is UrlPermissionState -> if (isIncluded) s.included else s.excluded
            is ExecutePermissionState -> if (isIncluded) s.allowedCommands else s.disallowedCommands
            is McpPermissionState -> if (isIncluded) s.allowedTools else emptyList()
            else -> emptyList()
          }
        }
        val getFullTitle = {
          val items = getItems()
          val summary = getSummary(items, type)
          @Suppress("UnstableApiUsage") val color = ColorUtil.toHtmlColor(UIUtil.getContextHelpForeground())
          "<html>$title <font color='$color'>($summary)</font></html>"
        }

        var listModel: CollectionListModel<String>? = null
        var list: JBList<String>? = null
        // The title is computed once here. updateListAndTitle recomputes it whenever the node
        // notifies its listeners.
        val collapsibleGroup = collapsibleGroup(getFullTitle()) {
          val items = getItems()
          val model = CollectionListModel(items)
          listModel = model
          list = JBList(model).apply {
            cellRenderer = listCellRenderer {
              val path = value as String
              // The icon for a file path depends on whether that path is a regular file on disk
              // now. Missing paths and "*" get the folder icon.
              if (type.isFile) {
                val file = File(path)
                if (file.isFile) {
                  icon(AllIcons.FileTypes.Text)
                } else {
                  icon(AllIcons.Nodes.Folder)
                }
              } else {
                when (type) {
                  SettingsType.URL -> {
                    icon(AllIcons.General.Web)
                  }
                  SettingsType.EXECUTION -> {
                    icon(AllIcons.Actions.Execute)
                  }
                  SettingsType.MCP -> {
                    icon(AllIcons.Webreferences.Server)
                  }
                  else -> {}
                }
              }
              text(path)
            }
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            // A "*" entry, which the combo writes for approve or deny, is preselected so it stands
            // out.
            if (items.contains("*")) {
              selectedIndex = items.indexOf("*")
            }
          }
          val panel = ToolbarDecorator.createDecorator(list!!)
            .setAddAction { addToList(list!!, node, type, isIncluded) }
            .setRemoveAction { removeSelectionFromList(list!!, node, type, isIncluded) }
            .setToolbarPosition(ActionToolbarPosition.TOP)
            .disableUpAction()
            .disableDownAction()
            .createPanel()
          // Fixes the height at 150 scaled pixels while keeping the natural width, so an empty
          // list does not collapse and a long list scrolls.
          panel.preferredSize = Dimension(panel.preferredSize.width, JBUI.scale(150))
          row {
            cell(panel).align(AlignX.FILL)
          }
        }
        // Registered so selectPermission can expand every list of that permission.
        node.permission?.let { perm ->
          collapsibleRows.getOrPut(perm.id) { mutableListOf() }.add(collapsibleGroup)
        }
        // If the model is changed externally, we must also update the title and declare initial state be changed.
        val updateListAndTitle = {
          val items = getItems()
          listModel?.let {
            // The model is replaced only when its contents differ, which keeps the current
            // selection when nothing changed.
            if (it.items != items) {
              it.replaceAll(items)
            }
          }
          if (items.contains("*")) {
            list?.selectedIndex = items.indexOf("*")
          }
          collapsibleGroup.title = getFullTitle()
          if (!isInitializing) {
            // Resetting re-reads every binding, including the combo getter based on node.state, so
            // adding or removing "*" here also updates the combo box.
            ui.reset()
            for (child in childPanels) {
              child.reset()
            }
          }
        }
        // Each list row adds its own refresh lambda to the node, so one state change refreshes
        // both lists of a permission.
        node.listeners.add(updateListAndTitle)
      }.align(AlignX.FILL)
    }
  }

  /**
   * Files go through a file chooser. URLs, commands and MCP tools are typed in.
   */
  private fun addToList(list: JBList<String>, node: PermissionNode, type: SettingsType, isIncluded: Boolean) {
    if (type == SettingsType.FILE) {
      addFileToList(list, node, isIncluded)
    } else {
      addStringToList(node, type, isIncluded)
    }
  }

  private fun addStringToList(node: PermissionNode, type: SettingsType, isIncluded: Boolean) {
    when (type) {
      SettingsType.URL -> {
        // The URL is added only when the dialog is confirmed.
        val dialog = UrlEntryDialog()
        if (dialog.showAndGet()) {
          val url = dialog.enteredUrl
          val newState = toUrlPermissionState(node.state)
          node.state =
            if (isIncluded) {
              UrlPermissionState.updateIncludedUrls(newState, listOf(url))
            } else {
              UrlPermissionState.updateExcludedUrls(newState, listOf(url))
            }
        }
      }
      SettingsType.EXECUTION -> {
        // showInputDialog returns null on cancel. Null and blank input are ignored.
        val command = Messages.showInputDialog("Enter command prefix", "Add Command Prefix", null)
        if (!command.isNullOrBlank()) {
          val newState = toExecutePermissionState(node.state)
          node.state =
            if (isIncluded) {
              ExecutePermissionState.updateAllowedCommands(newState, listOf(command))
            } else {
              ExecutePermissionState.updateDisallowedCommands(newState, listOf(command))
            }
        }
      }
      SettingsType.MCP -> {
        val tool = Messages.showInputDialog("Enter name of MCP tool", "Add MCP Tool", null)
        if (!tool.isNullOrBlank()) {
          val newState = toMcpPermissionState(node.state)
          // MCP has only an allowed list, so isIncluded is not used here.
          node.state = McpPermissionState.updateAllowedTools(newState, listOf(tool))
        }
      }
      else -> {}
    }
  }

  private fun addFileToList(list: JBList<String>, node: PermissionNode, isIncluded: Boolean) {
    // Allows files and folders but not jars, with multiple selection and hidden files visible, so
    // the user can pick dot-folders.
    val descriptor =
      FileChooserDescriptor(true, true, false, false, false, true)
        .withTitle("Select file or directory to ${if (isIncluded) "include" else "exclude"}")
        .withShowHiddenFiles(true)
    val openProjects = ProjectManager.getInstance().openProjects
    val project = openProjects.firstOrNull()
    // The chooser reports its result in a callback. All state changes and selection happen inside
    // it.
    FileChooser.chooseFiles(descriptor, project, null) { files ->
      var fileState = toFilePermissionState(node.state)
      val filesToAdd = mutableListOf<File>()
      val pathsToSelect = mutableListOf<String>()

      // Files already covered by an existing entry only select that entry instead of being added.
      for (file in files.map { VfsUtilCore.virtualToIoFile(it) }) {
        // Paths are canonicalized before the coverage check, so a symlink or a relative form
        // matches an existing canonical entry.
        val canonicalFile = file.safeCanonicalFile()
        val coveringRule = fileState.findCoveringAncestor(canonicalFile, isIncluded)
        if (coveringRule != null) {
          pathsToSelect.add(coveringRule.path)
        } else {
          filesToAdd.add(canonicalFile)
        }
      }

      if (filesToAdd.isNotEmpty()) {
        fileState =
          if (isIncluded) {
            FilePermissionState.updateIncludedFiles(fileState, filesToAdd)
          } else {
            FilePermissionState.updateExcludedFiles(fileState, filesToAdd)
          }
        // Setting node.state is what refreshes the list model through the node's listeners. The
        // selection below then uses positions in the updated state's list.
        node.state = fileState

        val addedPaths =
          if (isIncluded) fileState.included.map { it.path } else fileState.excluded.map { it.path }
        for (file in filesToAdd) {
          val idx = addedPaths.indexOf(file.path)
          if (idx != -1) list.addSelectionInterval(idx, idx)
        }
      }

      if (pathsToSelect.isNotEmpty()) {
        // node.state is read again, because the block above may have replaced it.
        val newState = toFilePermissionState(node.state)
        val allPaths =
          if (isIncluded) newState.included.map { it.path } else newState.excluded.map { it.path }
        for (path in pathsToSelect) {
          val idx = allPaths.indexOf(path)
          if (idx != -1) list.addSelectionInterval(idx, idx)
        }
      }
    }
  }

  private fun removeSelectionFromList(list: JBList<String>, node: PermissionNode, type: SettingsType, isIncluded: Boolean) {
    // Only the first selected entry is removed. Nothing happens when no entry is selected.
    val value = list.selectedValue ?: return
    node.state = when (type) {
      SettingsType.URL -> {
        val newState = toUrlPermissionState(node.state)
        // The update functions take the entries to add, then the entries to remove; an empty add
        // list makes this a pure removal.
        if (isIncluded) UrlPermissionState.updateIncludedUrls(newState, emptyList(), listOf(value))
        else UrlPermissionState.updateExcludedUrls(newState, emptyList(), listOf(value))
      }
      SettingsType.EXECUTION -> {
        val newState = toExecutePermissionState(node.state)
        if (isIncluded) ExecutePermissionState.updateAllowedCommands(newState, emptyList(), listOf(value))
        else ExecutePermissionState.updateDisallowedCommands(newState, emptyList(), listOf(value))
      }
      SettingsType.MCP -> {
        val newState = toMcpPermissionState(node.state)
        McpPermissionState.updateAllowedTools(newState, emptyList(), listOf(value))
      }
      SettingsType.FILE -> {
        val newState = toFilePermissionState(node.state)
        if (isIncluded) FilePermissionState.updateIncludedFiles(newState, emptyList(), listOf(File(value)))
        else FilePermissionState.updateExcludedFiles(newState, emptyList(), listOf(File(value)))
      }
    }
  }

  /**
   * Nodes are reset first, so the bound getters in ui and the child panels read the restored node
   * states.
   */
  override fun reset(settings: PermissionSettings) {
    for (node in allNodes) node.reset()
    ui.reset()
    for (child in childPanels) child.reset()
  }

  override fun isModified(settings: PermissionSettings): Boolean {
    // The checks cover the mode radio binding, the combo bindings in each child panel, and the
    // node states changed by list edits that no binding tracks.
    if (ui.isModified) return true
    if (childPanels.any { it.isModified }) return true
    return allNodes.any { it.hasChanged() }
  }

  override fun apply(settings: PermissionSettings) {
    // ui.apply stores the agent mode and the child panels run the combo setters, which may replace
    // node.state. Nodes are applied only after that, so those changes are included, and
    // settings.store() runs last.
    ui.apply()
    for (child in childPanels) child.apply()
    for (node in allNodes) node.apply()
    settings.store()
  }

  override fun getComponent(): JComponent = scrollPane

  override fun dispose() {}

  /**
   * Only FILE sets isFile, which switches the summaries to path segments and the list icons to
   * file and folder icons.
   */
  private enum class SettingsType(val isFile: Boolean) {
    FILE(isFile = true),
    URL(isFile = false),
    MCP(isFile = false),
    EXECUTION(isFile = false),
  }

  /**
   * Does nothing for an unknown id. Otherwise it expands that permission's lists, then scrolls its
   * row into view and highlights it. If the panel is not yet on screen, a hierarchy listener waits
   * for SHOWING_CHANGED and then removes itself, so the scroll runs once.
   */
  fun selectPermission(permissionId: String) {
    val component = permissionRows[permissionId] ?: return
    collapsibleRows[permissionId]?.let { groups ->
      for (group in groups) {
        group.expanded = true
      }
    }
    fun doScroll() {
      // Layout is forced first because expanding the lists changes sizes; otherwise the row bounds
      // would be stale.
      ui.revalidate()
      ui.doLayout()
      val boundsInUi = SwingUtilities.convertRectangle(component.parent, component.bounds, ui)
      // Adds 20 px above and below. For example, a row at y=300 with height 50 becomes y=280 with
      // height 90, ending at 370.
      boundsInUi.y -= 20
      boundsInUi.height += 40
      ui.scrollRectToVisible(boundsInUi)
      highlightComponent(component)
    }
    if (ui.isShowing) {
      UIUtil.invokeLaterIfNeeded { doScroll() }
    } else {
      ui.addHierarchyListener(object : java.awt.event.HierarchyListener {
        override fun hierarchyChanged(e: java.awt.event.HierarchyEvent) {
          if ((e.changeFlags and java.awt.event.HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L && ui.isShowing) {
            ui.removeHierarchyListener(this)
            UIUtil.invokeLaterIfNeeded { doScroll() }
          }
        }
      })
    }
  }

  /**
   * Tints the row with the foreground color at alpha 30 for 2000 ms. A one-shot timer then
   * restores the original background and opacity. Forcing opacity is needed because a transparent
   * panel does not paint its background.
   */
  private fun highlightComponent(component: JComponent) {
    val originalBg = component.background
    val originalOpaque = component.isOpaque
    val highlightColor = ColorUtil.toAlpha(JBColor.foreground(), 30)
    component.isOpaque = true
    component.background = highlightColor
    component.repaint()
    val timer =
      javax.swing.Timer(2000) {
        component.background = originalBg
        component.isOpaque = originalOpaque
        component.repaint()
      }
    timer.isRepeats = false
    timer.start()
  }

  companion object {
    /**
     * Opens the settings dialog on PermissionConfigurable and passes the optional permission id
     * through setInitialData.
     */
    fun openSettings(project: Project? = null, permissionId: String? = null) {
      ShowSettingsUtil.getInstance()
        .showSettingsDialog(project, PermissionConfigurable::class.java) { configurable ->
          configurable.setInitialData(permissionId)
        }
    }
  }
}
