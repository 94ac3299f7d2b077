package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.bot.ui.compose.onboarding.ChatOnboarding
import com.android.studio.ml.bot.ui.compose.onboarding.ComposeOnboardingControllerImpl
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.timeline.ComposeAgentTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.ComposeChatTimelineController
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineControllerImpl
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineMode
import kotlinx.coroutines.flow.MutableStateFlow
import com.android.studio.ml.bot.ui.compose.timeline.ComposeTimelineScreen
import com.android.studio.ml.bot.ui.compose.timeline.StageQueryRequestHandler
import com.android.studio.ml.bot.ui.onboarding.ModelOnboarder
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.android.studio.ml.bot.BotToolWindowService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import com.android.studio.ml.bot.ui.compose.timeline.IssuesWatcher
import org.jetbrains.jewel.ui.component.Text

/**
 * The V1 chat tool window's content: the onboarding of a model provider until one is onboarded (signed in,
 * terms accepted, context sharing chosen), then the chat timeline of that provider.
 */
@Service(Service.Level.PROJECT)
class ComposeChatToolWindowController(private val project: Project, scope: CoroutineScope) {
  private val providers: List<ModelProvider> = ModelProvider.EP_NAME.extensionList

  /** Whether the timeline shown chats or runs the agent. */
  val chatMode = MutableStateFlow(ComposeTimelineMode.Chat)

  val screenMachine: ComposeChatToolWindowScreenMachine? =
    providers.takeIf { it.isNotEmpty() }?.let { ComposeChatToolWindowScreenMachine(scope, it) }

  init {
    // The requests of IDE features (ChatService, planning mode, editor actions) go to the timeline
    // shown. Collecting starts undispatched, so a request emitted as the tool window first opens
    // is not missed.
    val service = BotToolWindowService.getInstance(project)
    val timeline by lazy { project.service<ComposeChatTimelineController>() }
    scope.launch(start = CoroutineStart.UNDISPATCHED) { service.stageQueryRequests.collect { StageQueryRequestHandler(timeline)(it) } }
    scope.launch(start = CoroutineStart.UNDISPATCHED) { service.sendUserQueryRequest.collect { timeline.onSendUserQueryRequest(it) } }
    scope.launch(start = CoroutineStart.UNDISPATCHED) { service.agentRequests.collect { timeline.onAgentRequest(it) } }
    // The timeline answers with the provider of the screen shown, and shows that provider's issues.
    screenMachine?.currentScreen
      ?.onEach { if (it is NavDestination.Timeline) timeline.modelProvider = it.modelProvider }
      ?.onEach(IssuesWatcher(timeline))
      ?.launchIn(scope)
  }

  /** Shows the onboarding of [onboarder], another provider, over the timeline. */
  fun startAdditionalOnboarding(timeline: NavDestination.Timeline, onboarder: ModelOnboarder) {
    screenMachine?.startAdditionalOnboarding(timeline, onboarder)
  }

  @Composable
  fun Content(modifier: Modifier = Modifier) {
    val machine = screenMachine
    if (machine == null) {
      Box(modifier.fillMaxSize().testTag("chat.toolWindow.noProvider")) { Text("No model provider is installed.") }
      return
    }
    val screen by machine.currentScreen.collectAsState()
    when (val destination = screen) {
      NavDestination.Ignore -> Unit
      is NavDestination.Onboarder ->
        Box(modifier.fillMaxSize().testTag("chat.toolWindow.onboarding")) {
          // The pages of the project's active onboarding (sign-in, terms, context sharing) where it has any.
          if ((project.service<ActiveOnboardingProvider>().onboardingProvider.value?.pageCount ?: 0) > 0) {
            val onboarding = remember { ComposeOnboardingControllerImpl(project) }
            DisposableEffect(onboarding) { onDispose { onboarding.dispose() } }
            ChatOnboarding(onboarding, Modifier.fillMaxSize())
          } else destination.onboarder.OnboardingUi(project, Modifier.fillMaxSize(), null)
        }
      is NavDestination.AdditionalOnboarder ->
        Box(modifier.fillMaxSize().testTag("chat.toolWindow.onboarding")) {
          destination.onboarder.OnboardingUi(project, Modifier.fillMaxSize()) { machine.cancelAdditionalOnboarding(destination) }
        }
      is NavDestination.Timeline -> {
        val mode by chatMode.collectAsState()
        val timeline: ComposeTimelineControllerImpl =
          if (mode == ComposeTimelineMode.Agent) project.service<ComposeAgentTimelineController>() else project.service<ComposeChatTimelineController>()
        timeline.modelProvider = destination.modelProvider
        ComposeTimelineScreen(timeline, modifier)
      }
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ComposeChatToolWindowController = project.service()
  }
}
