package com.google.tools.intellij.aiplugin.completion

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.bot.getTextEditor
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.google.tools.intellij.aiplugin.experimentation.ExperimentationFlagsService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.application

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** Manages the suggestion sessions and listeners of the project's editors. */
@Service(Service.Level.PROJECT)
class SuggestionManager(
  private val project: Project,
  private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) : Disposable {
  /**
   * The platform needs a constructor that takes only the project, and default parameter values
   * alone do not generate one for Java reflection.
   */
  constructor(project: Project) : this(project, Dispatchers.IO)

  private val sessions: ConcurrentHashMap<Editor, SuggestionSession> = ConcurrentHashMap()
  private val recentUserActionsListeners: ConcurrentHashMap<Editor, RecentUserActionsListener> =
    ConcurrentHashMap()
  /**
   * SupervisorJob keeps a failing child coroutine from cancelling the flag collectors and the
   * other sessions.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob() + dispatcher)
  private val isEnabledState = AtomicBoolean(false)

  /** Starts tracking the enabled state and sets up sessions for newly created editors. */
  fun start() {
    connectToFlags()
    // Editors that are already open are set up now rather than waiting for a flag emission.
    updateEnabledState()
    EditorFactory.getInstance()
      .addEditorFactoryListener(
        object : EditorFactoryListener {
          override fun editorCreated(event: EditorFactoryEvent) {
            setupEditor(event.editor)
          }
        },
        this,
      )
  }

  /** Re-evaluates the enabled state whenever the onboarding state or the settings change. */
  private fun connectToFlags() {
    project
      .service<ActiveOnboardingProvider>()
      .onboardingState
      .flatMapLatest { it.currentState }
      .distinctUntilChanged()
      .onEach { updateEnabledState() }
      .launchIn(coroutineScope)
    application
      .service<AiPluginSettingsProvider>()
      .nextEditPredictionsSettingState
      .onEach { updateEnabledState() }
      .launchIn(coroutineScope)
  }

  /** Sets up all open text editors when enabled, and cleans up all sessions when disabled. */
  fun updateEnabledState() {
    val shouldBeEnabled = isEnabled()
    // getAndSet returns the previous state, so repeated emissions with an unchanged result return
    // here and never set up or clean up editors twice.
    if (isEnabledState.getAndSet(shouldBeEnabled) == shouldBeEnabled) return
    if (shouldBeEnabled) {
      FileEditorManager.getInstance(project).allEditors.forEach { fileEditor ->
        if (fileEditor is TextEditor) {
          setupEditor(fileEditor.editor)
        }
      }
    } else {
      // ConcurrentHashMap key iteration tolerates cleanupEditor removing entries during the loop.
      sessions.keys.forEach { editor -> cleanupEditor(editor) }
    }
  }

  /** Checks if a suggestion session is active for the selected text editor. */
  fun isSessionActive(): Boolean =
    FileEditorManager.getInstance(project).selectedTextEditor?.let { isSessionActive(it) } ?: false

  /** Checks if a suggestion session is active for the given editor. */
  fun isSessionActive(editor: Editor): Boolean {
    val session = getSession(editor)
    val hasSuggestions = session?.hasValidSuggestions() ?: false
    // isEnabled is checked again because the flags can change before updateEnabledState removes
    // the sessions.
    return isEnabled() && hasSuggestions
  }

  /**
   * Checks if the intent-aware M1 feature flag is enabled, the AI plugin settings allow for next
   * edit predictions and the user is onboarded.
   */
  fun isEnabled(): Boolean {
    val onboardingState =
      project.service<ActiveOnboardingProvider>().onboardingState.value.currentState.value
    return service<ExperimentationFlagsService>().getValue(FeatureFlagsService.enableIntentAwareM1) &&
      AiPluginSettingsProvider.getInstance().enableNextEditPredictions &&
      onboardingState == OnboardingState.State.ONBOARDED
  }

  /** Triggers the accept suggestion action for the selected editor. */
  fun acceptSuggestion() {
    val editor = getTextEditor(project) ?: return
    val session = getSession(editor)
    session?.acceptSuggestion()
  }

  /** Triggers the dismiss suggestions action for the selected editor. */
  fun dismissSuggestions() {
    val editor = getTextEditor(project) ?: return
    val session = getSession(editor)
    session?.dismissSuggestions()
  }

  /** Triggers the undo suggestion accept action for the currently selected editor. */
  fun undoSuggestion() {
    val editor = getTextEditor(project) ?: return
    val session = getSession(editor)
    session?.undoSuggestion()
  }

  /** Triggers the redo suggestion accept action for the currently selected editor. */
  fun redoSuggestion() {
    val editor = getTextEditor(project) ?: return
    val session = getSession(editor)
    session?.redoSuggestion()
  }

  fun getSession(editor: Editor): SuggestionSession? {
    return sessions[editor]
  }

  /**
   * Setup the Suggestion Session for a new editor instance.
   * It initialise the recent user actions listener and the suggestion session.
   * It also adds a disposable to clean the session and listener when the editor is destroyed.
   */
  private fun setupEditor(editor: Editor) {
    // Editors created while disabled are set up later by updateEnabledState.
    if (!isEnabled()) return
    // Only editable main editors get a session; viewers and other editor kinds never do.
    if (editor.isViewer || editor.editorKind != EditorKind.MAIN_EDITOR) return
    // EditorFactory reports editors from every project, so only this project's editors are kept.
    if (editor.project != project) return

    // computeIfAbsent keeps one session and one document listener per editor even when
    // editorCreated and a state change set up the same editor at once.
    sessions.computeIfAbsent(editor) {
      val recentUserActionsListener = RecentUserActionsListener(editor)
      recentUserActionsListeners[editor] = recentUserActionsListener
      editor.document.addDocumentListener(recentUserActionsListener)
      SuggestionSession(editor, recentUserActionsListener, coroutineScope, dispatcher).also {
        session ->
        Disposer.register(this, session)
        // This cleanup runs when the editor is disposed, so the session and listener do not
        // outlive the editor.
        Disposer.register((editor as EditorImpl).disposable) { cleanupEditor(editor) }
      }
    }
  }

  /** Cleans up the Suggestion Session and listeners associated with the editor. */
  private fun cleanupEditor(editor: Editor) {
    // The containsKey guard makes cleanup a no-op for editors already cleaned up, such as an
    // editor disposed after the feature was turned off.
    if (editor.project != project || editor.isViewer || !sessions.containsKey(editor)) return

    sessions.remove(editor)?.let { Disposer.dispose(it) }

    recentUserActionsListeners.remove(editor)?.let {
      editor.document.removeDocumentListener(it)
      Disposer.dispose(it)
    }
  }

  override fun dispose() {
    // Sessions are disposed through the Disposer as children of this manager, so clearing the maps
    // only drops the references.
    coroutineScope.cancel()
    // The document listeners have no parent disposable, so they are removed here.
    recentUserActionsListeners.forEach { (editor, listener) -> editor.document.removeDocumentListener(listener) }
    sessions.clear()
    recentUserActionsListeners.clear()
  }

  companion object {
    fun getInstance(project: Project): SuggestionManager =
      project.getService(SuggestionManager::class.java)
  }
}
