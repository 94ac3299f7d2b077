/*
 * Runs a one-time onboarding tour of Got It tooltips that point at the status bar icon, the chat
 * query bar, the current editor tab, and later at an editor selection and an inline completion.
 * showWelcomeTour checks a persisted flag, then on the EDT shows the immediate tooltips and
 * registers listeners for the deferred ones. The queued counter is shared state: every tooltip
 * raises it when shown and lowers it when disposed, and the selection tooltip stays silent while
 * it is above zero. Listeners hang off child disposables of the service, so they detach after
 * firing once or when the service is disposed.
 */
package com.google.tools.intellij.aiplugin.notification

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.features.FeatureCategory
import com.android.studio.ml.bot.features.ModelManagerV1
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.codeInsight.inline.completion.InlineCompletionEventListener
import com.intellij.codeInsight.inline.completion.InlineCompletionEventType
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.ex.ToolWindowManagerEx
import com.intellij.openapi.wm.impl.status.TextPanel
import com.intellij.ui.ComponentUtil
import com.intellij.ui.GotItTooltip
import com.intellij.util.concurrency.annotations.RequiresEdt

import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import java.util.concurrent.atomic.AtomicInteger

import javax.swing.JComponent

/**
 * Light service; the injected scope runs the tour coroutine, and as a Disposable the service is
 * the parent of the listener disposables created below.
 */
@Service
class AiPluginGotItToolTipsService(private val scope: CoroutineScope) : Disposable {

  private val logger = Logger.getInstance(AiPluginGotItToolTipsService::class.java)

  /**
   * Count of tour tooltips currently alive: incremented just before show and decremented when a
   * tooltip is disposed. For example, with the status bar and chat tooltips both open it is 2, and
   * editor selections are ignored until both close.
   */
  private val queued = AtomicInteger(0)

  fun showWelcomeTour() {
    scope.launch(Dispatchers.EDT) {
      val settingsProvider = service<AiPluginSettingsProvider>()
      // Both the check and the write happen on the EDT before any suspension, so a second call
      // made during the delay already sees true and returns.
      if (settingsProvider.gotItTooltipsShown || PluginInfoUtil.isRunningInAndroidStudio()) {
        return@launch
      }
      settingsProvider.gotItTooltipsShown = true

      // Suspends without blocking the EDT before the UI components are looked up.
      delay(300.milliseconds)

      // Only the first open project is used; with none the tour ends here with the flag already
      // set, so it does not run again until the flag is cleared.
      val project = (ProjectManager.getInstance().openProjects.firstOrNull() ?: return@launch)
      logger.info("Showing got it tooltips")
      // The immediate tooltips run first so their increments of queued are in place before the
      // selection listener can fire.
      showStatusBarTooltip(project)
      showChatBoxTooltipToQueue(project)
      scheduleEditorSelectionTooltip()
      scheduleInlineCompletionTooltip()
      showEditorFinishChangesTooltip(project)
    }
  }

  @RequiresEdt
  private fun showStatusBarTooltip(project: Project) {
    val statusBar = WindowManager.getInstance().getStatusBar(project) ?: return
    // Picks the first status bar panel whose tooltip text contains the branding prefix; orEmpty
    // makes a panel without tooltip text never match.
    val geminiIcon = ComponentUtil.findComponentsOfType(statusBar.component, TextPanel.WithIconAndArrows::class.java).firstOrNull { panel ->
      panel.toolTipText.orEmpty().contains(ProductBrandingProvider.getInstance().completionStatusProductPrefix)
    } as? JComponent
    if (geminiIcon == null) {
      logger.warn("Status bar icon not found")
      return
    }
    GotItTooltip("aiplugin.statusbar", SmlIjBundle.message("aiplugin.gotItTour.statusbar.message"))
      .withPosition(Balloon.Position.above)
      .withHeader(SmlIjBundle.message("aiplugin.gotItTour.statusbar.header"))
      .withIcon(ProductBrandingProvider.getInstance().statusBarMenuIconActive)
      .also {
        queued.incrementAndGet()
        // Ties the decrement to the tooltip's lifetime, so the counter falls when the tooltip is
        // closed and disposed.
        Disposer.register(it, Disposable { queued.decrementAndGet() })
        it.show(geminiIcon, GotItTooltip.TOP_MIDDLE)
      }
  }

  @RequiresEdt
  private fun showChatBoxTooltipToQueue(project: Project) {
    val toolWindow = ToolWindowManagerEx.getInstanceEx(project).getToolWindow("StudioBot")
    if (toolWindow == null) {
      logger.warn("Tool window not found")
      return
    }
    // The query bar type is loaded by name; any Throwable from loading or searching ends this step
    // silently, without the warning the other lookups log.
    val queryBar = try {
      @Suppress("UNCHECKED_CAST")
      val queryBarClass = Class.forName("com.android.studio.ml.bot.ui.timeline.QueryBar") as Class<JComponent>
      ComponentUtil.findComponentsOfType(toolWindow.component, queryBarClass).firstOrNull()
    } catch (_: Throwable) {
      return // QueryBar class not available
    }
    if (queryBar == null) {
      logger.warn("Chat query bar not found")
      return
    }
    GotItTooltip("aiplugin.chatWindow", SmlIjBundle.message("aiplugin.gotItTour.chatWindow.message"))
      .withPosition(Balloon.Position.above)
      .withHeader(SmlIjBundle.message("aiplugin.gotItTour.chatWindow.header"))
      .withIcon(ProductBrandingProvider.getInstance().statusBarMenuIconActive)
      .also {
        queued.incrementAndGet()
        Disposer.register(it, Disposable { queued.decrementAndGet() })
        it.show(queryBar, GotItTooltip.TOP_MIDDLE)
      }
  }

  @RequiresEdt
  private fun scheduleEditorSelectionTooltip() {
    // Disposing this child disposable removes the selection listener; until then every selection
    // change runs the checks below.
    val listenerDisposable = Disposer.newDisposable(this)
    EditorFactory.getInstance().eventMulticaster.addSelectionListener(object : SelectionListener {
      override fun selectionChanged(e: SelectionEvent) {
        val editor = e.editor ?: return
        val range = e.newRange ?: return
        val project = editor.project ?: return
        if (range.isEmpty) {
          return
        }
        // Blocks the selection tooltip while any other tour tooltip is open; the listener stays
        // registered and retries on the next selection.
        if (queued.get() > 0) {
          // Don't show the tooltip if the user is going through other tooltips
          return
        }
        if (!isSupported(editor)) {
          return
        }
        val mimeType = editor.getLanguage() ?: return
        if (!ModelProvider.activeModelProvider().transformService.supportsLanguage(mimeType)) {
          return
        }
        // The text is built lazily. Each slash command is appended as a bold name, a space, its
        // description and a break; with no commands only the message is shown, without the extra
        // blank line.
        GotItTooltip("aiplugin.editor.selection", {
          buildString {
            append(SmlIjBundle.message("aiplugin.gotItTour.editorSelection.message", shortcut("aiplugin.custom.transform")))
            val slashCommands = ModelProvider.activeModelProvider().transformService.slashCommands(project)
            if (slashCommands.isNotEmpty()) {
              append("<br><br>")
            }
            for (command in slashCommands) {
              append("<b>/${command.name}</b> ")
              append(command.description)
              append("<br>")
            }
          }
        })
          .withPosition(Balloon.Position.above)
          .withHeader(SmlIjBundle.message("aiplugin.gotItTour.editorSelection.header"))
          .withIcon(ProductBrandingProvider.getInstance().statusBarMenuIconActive)
          .also {
            queued.incrementAndGet()
            Disposer.register(it, Disposable { queued.decrementAndGet() })
            // Anchors the balloon at the caret's point in the content component, reading the caret
            // offset inside a read action.
            it.show(editor.contentComponent) { _, _ ->
              val offset = runReadAction {
                editor.caretModel.offset
              }
              editor.offsetToXY(offset)
            }
          }
        // Reached only after a tooltip was shown, so the listener is removed after its first
        // successful trigger.
        Disposer.dispose(listenerDisposable)
      }
    }, listenerDisposable)
  }

  @RequiresEdt
  private fun scheduleInlineCompletionTooltip() {
    // One disposable is shared by the factory listener and every per-editor completion listener,
    // so a Show event in any editor removes all of them.
    val listenerDisposable = Disposer.newDisposable(this)
    val editorFactory = EditorFactory.getInstance()
    // Covers editors already open; the factory listener below covers editors created later.
    for (editor in editorFactory.allEditors) {
      listenForInlineCompletions(listenerDisposable, editor)
    }
    editorFactory.addEditorFactoryListener(object : EditorFactoryListener {
      override fun editorCreated(event: EditorFactoryEvent) {
        listenForInlineCompletions(listenerDisposable, event.editor)
      }
    }, listenerDisposable)
  }

  @RequiresEdt
  private fun showEditorFinishChangesTooltip(project: Project) {
    val featureFlagService = service<FeatureFlagsService>()
    // The whole step is skipped unless the finish-changes feature flag is on.
    if (!featureFlagService.isFinishChangesEnabled) {
      return
    }
    val editor = FileEditorManager.getInstance(project).selectedTextEditor ?: return
    val language = editor.getLanguage() ?: return
    if (!ModelProvider.activeModelProvider().transformService.supportsLanguage(language)) {
      return
    }
    // Anchored below the tab of the selected editor's file; with no tab label found, nothing is
    // shown.
    val tabLabel = findEditorTabLabel(project, editor) ?: return
    GotItTooltip("aiplugin.editor.finishchanges", {
      SmlIjBundle.message("aiplugin.gotItTour.finishchanges.message", shortcut("aiplugin.custom.transform.finishchanges"))
    }).withPosition(Balloon.Position.below)
      .withHeader(SmlIjBundle.message("aiplugin.gotItTour.finishchanges.header", KeymapUtil.getShortcutText("aiplugin.custom.transform.finishchanges")))
      .withIcon(ProductBrandingProvider.getInstance().statusBarMenuIconActive)
      .also {
        queued.incrementAndGet()
        Disposer.register(it, Disposable { queued.decrementAndGet() })
        it.show(tabLabel, GotItTooltip.BOTTOM_MIDDLE)
      }
  }

  /**
   * Searches each editor window's tab pane for a tab showing the editor's file and returns the
   * first match's label. Returns null when the editor has no file, the manager is not a
   * FileEditorManagerEx, no window holds the file, or the label is not a JComponent.
   */
  private fun findEditorTabLabel(project: Project, editor: Editor): JComponent? {
    val file = editor.virtualFile ?: return null
    val fileEditorManager = FileEditorManager.getInstance(project) as? FileEditorManagerEx ?: return null
    for (window in fileEditorManager.windows) {
      val tabs = window.tabbedPane.tabs
      val info = tabs.findInfo(file)
      if (info != null) {
        return tabs.getTabLabel(info) as? JComponent
      }
    }
    return null
  }

  /**
   * Nothing to release directly; the listener disposables were created with this service as
   * parent, so Disposer disposes them along with it.
   */
  override fun dispose() {
  }

  /**
   * Registers a Show listener only for writable editors whose language the current code completion
   * model supports; a null model counts as unsupported.
   */
  private fun listenForInlineCompletions(listenerDisposable: Disposable, editor: Editor) {
    if (!isSupported(editor)) {
      return
    }
    val mimeType = editor.getLanguage() ?: return
    val model = ModelManagerV1.getInstance().getModel(FeatureCategory.CodeCompletion).value
    if (model?.isSupportedLanguage(mimeType) != true) {
      return
    }
    val inlineCompletionHandler = InlineCompletion.getHandlerOrNull(editor) ?: return
    inlineCompletionHandler.addEventListener(object : InlineCompletionEventListener {
      override fun on(event: InlineCompletionEventType) {
        // Every other inline completion event type is ignored, leaving the listener in place.
        if (event !is InlineCompletionEventType.Show) {
          return
        }
        GotItTooltip("aiplugin.editor.inlinecompletion", SmlIjBundle.message("aiplugin.gotItTour.autoCompletions.message"))
          .withPosition(Balloon.Position.above)
          .withHeader(SmlIjBundle.message("aiplugin.gotItTour.autoCompletions.header"))
          .withIcon(ProductBrandingProvider.getInstance().statusBarMenuIconActive)
          .also {
            queued.incrementAndGet()
            Disposer.register(it, Disposable { queued.decrementAndGet() })
            it.show(editor.contentComponent) { _, _ ->
              val offset = runReadAction {
                editor.caretModel.offset
              }
              editor.offsetToXY(offset)
            }
          }
        // Disposes the shared disposable, detaching the listeners from every editor and from the
        // editor factory.
        Disposer.dispose(listenerDisposable)
      }
    }, listenerDisposable)
  }

  /**
   * Accepts an editor only if it has a writable file and an inline completion handler; editors
   * without a file are rejected.
   */
  private fun isSupported(editor: Editor): Boolean {
    val virtualFile = editor.virtualFile ?: return false
    if (!virtualFile.isWritable) {
      return false // read-only and not acceptable
    }
    // The editor also needs an inline completion handler
    return InlineCompletion.getHandlerOrNull(editor) != null
  }

  @Suppress("DialogTitleCapitalization")
  class Action : AnAction("Start Code Assist Got It Tour") {
    override fun actionPerformed(e: AnActionEvent) {
      // Invokes the ResetGotItTooltips action, if registered, with an empty data context.
      ActionManager.getInstance().getAction("ResetGotItTooltips")?.actionPerformed(AnActionEvent.createEvent(DataContext.EMPTY_CONTEXT, null, "", ActionUiKind.NONE, null))
      // The flag must be cleared before showWelcomeTour, whose coroutine returns at once while it
      // is true.
      service<AiPluginSettingsProvider>().gotItTooltipsShown = false
      service<AiPluginGotItToolTipsService>().showWelcomeTour()
    }
  }

}
