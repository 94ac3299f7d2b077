/*
 * Supplies a project status-bar widget showing whether inline code completion can work for the
 * focused editor file, plus a click popup of related actions. The factory decides whether the
 * widget is shown and creates Widget instances, and a project service asks the status bar to
 * re-check that decision whenever the code completion setting changes. Each Widget subscribes to
 * authentication, settings, model quota and network, onboarding, editor selection and dumb-mode
 * events, and each of these handlers calls refreshStatus, which queues a reason string into an
 * unbounded channel. One coroutine drains that channel, recomputes the status through an ordered
 * chain of checks, stores it in a volatile field and repaints only when it changed. The icon, the
 * tooltip and the first popup entry all read that stored status.
 */
package com.android.studio.ml.completion

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.CompletionModel
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.ReleaseNotesUrlSource
import com.android.studio.ml.action.ConfigureStudioBotAction
import com.android.studio.ml.action.EnableCompletionsAction
import com.android.studio.ml.action.LoginToStudioBotAction
import com.android.studio.ml.action.LogoutAction
import com.android.studio.ml.action.OpenDocumentationAction
import com.android.studio.ml.action.OpenReleaseNotesAction
import com.android.studio.ml.action.ShowPrivacyOptOutAction
import com.android.studio.ml.action.SubmitFeedbackAction
import com.android.studio.ml.aiexclude.ShowBlockingAiExcludeFilesAction
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.features.FeatureCategory
import com.android.studio.ml.bot.features.ModelManagerV1
import com.android.studio.ml.deprecation.DeprecationPolicy
import com.android.studio.ml.deprecation.GeminiApiStatusProvider
import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.mimetype.forVirtualFile
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.impl.status.EditorBasedWidget
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.ActionPopupOptions
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.ui.popup.list.PopupListElementRenderer
import com.intellij.util.Consumer
import java.awt.event.MouseEvent
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.Icon
import javax.swing.JList
import javax.swing.ListCellRenderer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting

class SmlInlineCompletionStatusBarWidgetFactory : StatusBarWidgetFactory {

  override fun getId(): String = "smlCompletionWidgetFactory"

  override fun getDisplayName(): String =
    ProductBrandingProvider.getInstance().completionStatusProductPrefix

  override fun createWidget(project: Project): StatusBarWidget = Widget(project)

  /**
   * Called by the status bar whenever it re-checks this widget, so ensureStarted runs repeatedly
   * and relies on the service's own once-only guard. With the next-prediction flag on and the
   * completion setting off, the result is false and the widget is hidden. With the flag off, only
   * shouldShowCompletion decides.
   */
  override fun isAvailable(project: Project): Boolean {
    // Starts the refresh service, which asks the status bar to re-check this widget whenever
    // the code completion setting changes.
    WidgetFactoryRefreshService.ensureStarted(project)
    return SmlInlineCompletionConfiguration.shouldShowCompletion() &&
      when (StudioBotFlags.getInstance().isNextPredictionEnabled) {
        // This widget is only shown when the code completion setting is true
        true -> StudioBotAppSettings.getInstance().isCodeCompletionEnabled.value
        false -> true
      }
  }

  @VisibleForTesting
  class Widget(project: Project, coroutineScope: CoroutineScope? = null) :
    EditorBasedWidget(project), StatusBarWidget.IconPresentation, StatusBarWidget.Multiframe {

    private val coroutineScope: CoroutineScope =
      coroutineScope ?: this.createCoroutineScope()

    /**
     * The capacity is unlimited, so trySend in refreshStatus never has to wait for room. A burst
     * of events queues one reason per event. The strings are used only in debug logs.
     */
    private val completionStatusUpdateTrigger = Channel<String>(Channel.UNLIMITED)

    /**
     * The field is marked volatile because the draining coroutine writes it while the status-bar
     * getters and the click handler read it. Until the first evaluation finishes, the widget
     * reports NotLoggedIn.
     */
    @Volatile private var completionStatus: CompletionStatus = CompletionStatus.NotLoggedIn

    init {
      // Cancelling the scope stops the draining loop and every collector launched below, so no
      // refresh runs after disposal.
      Disposer.register(this) { this.coroutineScope.cancel("Disposing") }

      // Refresh requests are consumed in sequence; the status bar is only updated when the
      // status actually changes.
      this.coroutineScope.launch {
        // Each queued reason triggers a full re-evaluation, and reasons are handled one after
        // another. Two evaluations therefore never race on completionStatus.
        for(trigger in completionStatusUpdateTrigger) {
          val existingStatus = completionStatus
          val newStatus = determineCurrentStatus()
          completionStatus = newStatus
          // When the status is equal to the previous one, no repaint is requested. Only the debug
          // log records that the trigger fired.
          if (newStatus == existingStatus) {
            thisLogger().debug("Completion widget status reevaluated and remains $newStatus. Reason: $trigger")
          } else {
            thisLogger().debug("Completion widget status reevaluated and is updated $existingStatus -> $newStatus. Reason: $trigger")
            // statusBar can be null while the widget is not attached, and then the repaint is
            // skipped. The new status is still stored for the next getIcon call.
            statusBar?.updateWidget(ID())
          }
        }
      }

      this.coroutineScope.launch {
        Authenticator.current().authenticationState.collect {
          refreshStatus("authentication state changed to: $it")
        }
      }

      this.coroutineScope.launch {
        // Refresh on quota and network status changes of the current completion model.
        val completionModel = ModelManagerV1.getInstance().getModel(FeatureCategory.CodeCompletion)
        // The quota collector runs in a child launch because collect suspends for as long as its
        // flow keeps running. The network collector below runs in the parent coroutine, alongside
        // it.
        launch {
          completionModel
            .transformLatest { emitAll(it?.quotaStatus ?: emptyFlow()) }
            .collect { refreshStatus("quota status changed to: $it") }
        }
        completionModel
          .transformLatest { emitAll(it?.networkStatus ?: emptyFlow()) }
          .collect { refreshStatus("network status changed to: $it") }
      }

      StudioBotProjectSettings
        .getInstance(project)
        .projectContextSharing
        .onEach { refreshStatus("project context sharing model changed to: $it") }
        .launchIn(this.coroutineScope)

      StudioBotAppSettings.getInstance().let { app ->
        app.isCodeCompletionEnabled
          .onEach { refreshStatus("code completion setting changed. Enabled: $it")  }
          .launchIn(this.coroutineScope)
        app.contextSharingMode
          .onEach { refreshStatus("app context sharing mode changed to: $it")  }
          .launchIn(this.coroutineScope)
      }

      // Registers this widget with EditorFocusChangeListener.
      EditorFocusChangeListener
        .getInstance()
        .addWidget(this)

      // Listen for editor focus.
      myConnection
        .subscribe(
          FileEditorManagerListener.FILE_EDITOR_MANAGER,
          object : FileEditorManagerListener {
            override fun selectionChanged(event: FileEditorManagerEvent) {
              refreshStatus("selectionChanged")
            }

            override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
              refreshStatus("fileOpened")
            }

            override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
              refreshStatus("fileClosed")
            }
          },
        )

      // Also make sure we can detect when transitioning between dumb and smart mode.
      myConnection
        .subscribe(
          DumbService.DUMB_MODE,
          object : DumbService.DumbModeListener {
            override fun enteredDumbMode() {
              refreshStatus("enteredDumbMode")
            }

            override fun exitDumbMode() {
              refreshStatus("exitDumbMode")
            }
          },
        )

      // Listen for changes to onboarding.
      project.service<ActiveOnboardingProvider>()
        .onboardingState
        .transformLatest { emitAll(it?.currentState ?: flowOf(null)) }
        .distinctUntilChanged()
        .onEach { refreshStatus("shouldShowOnboarding") }
        .launchIn(this.coroutineScope)

      // Queues one evaluation at construction, so the widget leaves its NotLoggedIn default even
      // if no subscribed source ever emits. The draining coroutine was launched first, so this
      // reason is picked up in order with any others.
      refreshStatus("initial status update")
    }

    override fun ID(): String = "SmlInlineCompletionStatusBarWidget"

    override fun getPresentation(): StatusBarWidget.WidgetPresentation = this

    override fun getTooltipText(): String = completionStatus.statusTooltip

    /**
     * The copy is built with only the project, so it creates its own scope instead of sharing an
     * injected one.
     */
    override fun copy(): StatusBarWidget = Widget(project)

    override fun getIcon(): Icon = completionStatus.icon

    /**
     * The action list is rebuilt on every click, so the popup reflects the status and the selected
     * file as they are at that moment.
     */
    override fun getClickConsumer(): Consumer<MouseEvent> {
      return Consumer<MouseEvent> {
        // This cast works because getActions builds its result with mutableListOf. Appending to it
        // here does not touch any shared list.
        val actions = getActions() as MutableList<AnAction>

        val status = completionStatus
        val file = selectedFile

        // Check status and add the action if the file is blocked through aiexclude
        if (status == CompletionStatus.FileInAiexclude && file != null) {
          actions.add(ShowBlockingAiExcludeFilesAction(project, coroutineScope, file))
        }

        val popup =
          object :
            PopupFactoryImpl.ActionGroupPopup(
              null,
              ProductBrandingProvider.getInstance().completionStatusProductPrefix,
              DefaultActionGroup(actions),
              DataContext.EMPTY_CONTEXT,
              ActionPlaces.POPUP,
              PresentationFactory(),
              ActionPopupOptions.create(false, false, true, false, -1, false, null),
              null,
            ) {
            // The default renderer is swapped for one that shows status-description rows with an
            // information icon and enabled text.
            override fun getListElementRenderer(): ListCellRenderer<*> =
              PopupListElementRendererWithStatus(this)
          }
        popup.show(RelativePoint(it))
      }
    }

    /**
     * The status description comes first, followed by a separator and the enable toggle. The
     * configuration, documentation, release notes, feedback, privacy and login/logout entries come
     * next. Actions from the active model provider are appended last, after their own separator,
     * and only when the provider returns any.
     */
    internal fun getActions(): List<AnAction> {
      val modelProvider = ModelProvider.activeModelProvider()
      val actions: MutableList<AnAction> =
        mutableListOf(
          completionStatus.toAnAction(),
          Separator.create(),
          EnableCompletionsAction(project),
          Separator.create(),
          ConfigureStudioBotAction(project),
          OpenDocumentationAction(ProductBrandingProvider.getInstance().documentationUrl),
          OpenReleaseNotesAction(
            ProductBrandingProvider.getInstance().releaseNotesUrl,
            ReleaseNotesUrlSource.STATUS_BAR,
          ),
          SubmitFeedbackAction(),
          ShowPrivacyOptOutAction(coroutineScope),
          LoginToStudioBotAction(coroutineScope),
          LogoutAction(coroutineScope),
        )

      val modelStatusBarActions = modelProvider.getStatusBarActions(project, coroutineScope)
      if (modelStatusBarActions.isNotEmpty()) {
        actions.add(Separator.create())
        actions.addAll(modelStatusBarActions)
      }
      return actions
    }

    /**
     * This can be called from any listener thread. It only enqueues and never evaluates inline, so
     * the evaluation always happens on the draining coroutine.
     */
    internal fun refreshStatus(reason: String){
      thisLogger().debug("Completion widget triggering refresh. Reason: $reason")
      completionStatusUpdateTrigger.trySend(reason)
    }

    /**
     * The checks run in a fixed order, and the first failing one decides the result. For example,
     * a user who has context sharing disabled and is also logged out sees ContextSharingDisabled.
     * A network error is checked before login, so an offline, logged-out user sees NetworkDown
     * rather than NotLoggedIn.
     */
    private fun determineCurrentStatus(): CompletionStatus {
      val deprecationData =
        GeminiApiStatusProvider.getInstance().currentDeprecationPolicy
      // When the API status is UNSUPPORTED, every other check is skipped. SUPPORTED and DEPRECATED
      // go through the same chain.
      return when (deprecationData.status) {
        DeprecationPolicy.DeprecationStatus.SUPPORTED,
        DeprecationPolicy.DeprecationStatus.DEPRECATED -> {
          val settingsService = service<StudioBotAppSettings>()
          if (!settingsService.isContextSharingEnabled(project)) {
            return CompletionStatus.ContextSharingDisabled
          }

          if (!settingsService.isCodeCompletionEnabled.value) {
            return CompletionStatus.CodeCompletionDisabled
          }

          // The model, network and quota values are snapshots read through .value, not collected,
          // so this evaluation sees one consistent reading. A missing model is reported as
          // NotLoggedIn.
          val completionModel = (ModelManagerV1.getInstance().getModel(FeatureCategory.CodeCompletion).value)
            ?: return CompletionStatus.NotLoggedIn

          val modelProvider = ModelProvider.activeModelProvider()
          val networkStatus = completionModel.networkStatus.value

          if (networkStatus is CompletionModel.NetworkStatus.NetworkError) {
            return CompletionStatus.NetworkDown(networkStatus.message, networkStatus.detailedMessage)
          }

          if (!Authenticator.current().isLoggedIn) {
            return CompletionStatus.NotLoggedIn
          }

          if (!Authenticator.current().isAuthorized) {
            return CompletionStatus.NotAuthorized
          }

          // Indexing is only reported once authentication has passed. A logged-out user in dumb
          // mode therefore sees NotLoggedIn.
          if (DumbService.isDumb(project)) {
            return CompletionStatus.Indexing
          }

          // Only Ready falls through to the quota and file checks. The other two states return
          // their provider-supplied text.
          when (val state = modelProvider.getState()) {
            is ModelProvider.State.Onboarding -> return CompletionStatus.OnboardingNotComplete(state.statusMessage)
            is ModelProvider.State.MissingRequirements -> return CompletionStatus.MissingRequirements(state.shortDescription)
            is ModelProvider.State.Ready -> { /*continue*/ }
          }

          val quotaStatus = completionModel.quotaStatus.value
          if (quotaStatus is CompletionModel.QuotaStatus.QuotaLimitReached)
          {
            return CompletionStatus.QuotaLimitExceeded(quotaStatus.message, quotaStatus.detailedMessage)
          }

          // If no file is open, just say Active.
          val file = selectedFile ?: return CompletionStatus.Active

          // An unknown MIME type yields null, and null != true, so files whose type cannot be
          // resolved are reported as UnsupportedFileType.
          if (MimeType.forVirtualFile(project, file)?.let(completionModel::isSupportedLanguage)
            != true
          ) {
            return CompletionStatus.UnsupportedFileType
          }

          // The when covers each ExclusionStatus case without an else. Only ALLOWED yields Active
          // once a file is selected.
          return when (service<StudioBot>().aiExcludeService(project).getExclusionStatus(file)) {
            AiExcludeService.ExclusionStatus.NOT_IN_PROJECT_OR_VCS ->
              CompletionStatus.FileOutsideProject
            AiExcludeService.ExclusionStatus.ALLOWED -> CompletionStatus.Active
            AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE ->
              CompletionStatus.FileInAiexclude
            AiExcludeService.ExclusionStatus.EXCLUDED_BY_GITIGNORE ->
              CompletionStatus.FileInGitignore
          }
        }
        DeprecationPolicy.DeprecationStatus.UNSUPPORTED -> {
          CompletionStatus.GeminiNotWithinSlo(deprecationData.header, deprecationData.moreInfoUrl)
        }
      }
    }

    /**
     * Builds the first popup row from the status. GeminiNotWithinSlo gets a variant that also
     * carries its moreInfoUrl, and every other status gets a plain description of detailedStatus.
     */
    private fun CompletionStatus.toAnAction(): AnAction {
      if (this is CompletionStatus.GeminiNotWithinSlo) {
        return MoreInfoStatusDescriptionElement(detailedStatus, moreInfoUrl)
      }
      return StatusDescriptionElement(detailedStatus)
    }

  }

  /**
   * Popup list renderer with special rendering of StatusDescriptionElement actions.
   */
  private class PopupListElementRendererWithStatus(list: ListPopupImpl) :
    PopupListElementRenderer<PopupFactoryImpl.ActionItem>(list) {

    override fun customizeComponent(
      list: JList<out PopupFactoryImpl.ActionItem?>?,
      value: PopupFactoryImpl.ActionItem?,
      isSelected: Boolean,
    ) {
      // super runs first so the base renderer's state for this row is set, and the label flag
      // below then overrides it for status rows.
      super.customizeComponent(list, value, isSelected)
      if (value?.action is StatusDescriptionElement) {
        // Show the status text as enabled.
        myTextLabel.isEnabled = true
      }
    }

    /**
     * Status rows get the information icon regardless of selection. All other rows keep the icon
     * the base renderer picks.
     */
    override fun getItemIcon(value: PopupFactoryImpl.ActionItem?, isSelected: Boolean): Icon? {
      if (value?.action is StatusDescriptionElement) {
        return AllIcons.General.Information
      }
      return super.getItemIcon(value, isSelected)
    }
  }

  /**
   * This is a project-level service, so there is one instance per project. Its collector lives in
   * the injected coroutineScope rather than in any widget, and it keeps running after widgets are
   * disposed.
   */
  @Service(Service.Level.PROJECT)
  private class WidgetFactoryRefreshService(
    val project: Project,
    private val coroutineScope: CoroutineScope,
  ) {
    private val initialized = AtomicBoolean(false)

    private fun ensureStarted() {
      // getAndSet lets exactly one caller through, even if isAvailable runs concurrently, so the
      // settings collector is launched at most once per project.
      if (initialized.getAndSet(true)) {
        return
      }
      StudioBotAppSettings.getInstance()
        .isCodeCompletionEnabled
        .onEach {
          // Updating by factory class makes the status bar call isAvailable again, which adds or
          // removes the widget when the completion setting changes.
          project
            .service<StatusBarWidgetsManager>()
            .updateWidget(SmlInlineCompletionStatusBarWidgetFactory::class.java)
        }
        .launchIn(coroutineScope)
    }

    companion object {
      /**
       * This is the only entry point; the instance method is private. It fetches or creates the
       * project service and starts it idempotently.
       */
      fun ensureStarted(project: Project) {
        project.service<WidgetFactoryRefreshService>().ensureStarted()
      }
    }
  }

}
