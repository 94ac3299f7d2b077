/*
 * Draws one chat timeline from the controller's flows. It collects the timeline state and the
 * staged query, then shows one of three bodies: the recent-chats list, the empty chat or the
 * message list. Below the body come the progress row, the agent changes drawer and the query box.
 * Each message goes to MessageView, which hands every answer chunk to ChunkView by its type.
 * Markdown links go through openLink and code-block buttons through perform. Queries sent from
 * this screen (suggested queries and "/compress") pass through send.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.configuration.QueryHistoryEntry
import com.android.studio.ml.bot.ui.compose.timeline.querybox.HistoryPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.Authenticator
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.emptystate.EmptyTimeline
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsButton
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ChatQueryBox
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPicker
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawer
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsDialogController
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeChunk
import com.android.studio.ml.bot.ui.compose.timeline.messages.DiffAwareMarkdownBlockRenderer
import com.android.studio.ml.bot.ui.compose.timeline.messages.ComposeMessage
import com.android.studio.ml.bot.ui.compose.timeline.messages.ThoughtTags
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.action.ChatData
import com.android.studio.ml.bot.action.RecentChatsPopupContent
import androidx.compose.runtime.DisposableEffect
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import java.net.URI
import java.net.URISyntaxException
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField

/**
 * The V1 chat timeline: the messages of the chat session (questions, answers in Markdown with their code
 * blocks' buttons, errors), the model's progress ([Thinker]) with Stop, the empty chat ([EmptyTimeline]) with
 * its suggested queries, and the query box.
 */
@Composable
fun ComposeTimelineScreen(controller: ComposeTimelineControllerImpl, modifier: Modifier = Modifier) {
  val state by controller.timelineState.collectAsState()
  val staged by controller.stagedQuery.collectAsState()
  // The chat shown is the one a query goes to: the newest chat, or a new one.
  LaunchedEffect(controller) { controller.currentSession() }
  // A staged query is moved into the query box once and then cleared. A StateFlow drops a value
  // equal to its current one, so without the reset to null, staging the same text a second time
  // would not reach the box.
  LaunchedEffect(staged) {
    staged?.let {
      controller.queryBoxController.setQuery(it)
      controller.stagedQuery.value = null
    }
  }
  // When the state is not Content, the screen behaves as an idle, empty chat: messages is empty
  // and running is null.
  val content = state as? TimelineState.Content
  val messages = content?.messages.orEmpty()
  val running = content?.queryState as? CancellableQueryState.Running
  // Ignores blank text and any text sent while a query is running, so a suggested query or a
  // compress request cannot start a second query alongside the first.
  fun send(text: String) {
    if (text.isBlank() || running != null) return
    controller.submitQuery(text)
  }

  // Plain remembered UI state. Closing the list, or choosing from it through onDismissed, switches
  // the screen back to the timeline.
  var showRecentChats by remember { mutableStateOf(false) }

  Column(modifier.fillMaxSize().padding(8.dp).testTag("chat.timeline.content.root")) {
    val listState = rememberLazyListState()
    // Keyed on the message count only, so it scrolls when a message is added (three messages
    // scroll to index 2) but not while the last answer grows. listState is created outside the
    // branches, so it survives a trip to the recent-chats list.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex) }
    Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
      // Shows an empty title while no session is active.
      Text(controller.activeSessionInfo.collectAsState().value?.sessionInfo?.title ?: "", Modifier.weight(1f), maxLines = 1)
      val agentMode = controller.responseMode == ResponseMode.Agent
      // The label names the current mode, and a click switches to the other one.
      OutlinedButton(
        onClick = { controller.setChatMode(if (agentMode) ComposeTimelineMode.Chat else ComposeTimelineMode.Agent) },
        modifier = Modifier.padding(end = 4.dp).testTag("chat.timeline.content.modeButton"),
      ) {
        Text(if (agentMode) "Agent" else "Chat")
      }
      OutlinedButton(onClick = { showRecentChats = !showRecentChats }, modifier = Modifier.testTag("chat.timeline.content.recentChatsButton")) {
        Text(if (showRecentChats) "Back to chat" else "Recent chats")
      }
    }
    if (showRecentChats) {
      // One recent-chats controller is built per timeline controller while the list is shown. The
      // DisposableEffect below disposes it when the list leaves the screen, so reopening the list
      // builds a fresh one.
      val recentChats = remember(controller) { controller.createRecentChatsController(onDismissed = { showRecentChats = false }) }
      DisposableEffect(recentChats) { onDispose { recentChats.dispose() } }
      val recentChatsState by recentChats.recentChatsFlow.collectAsState()
      RecentChatsPopupContent(
        recentChatsState = recentChatsState,
        onChooseEmptySession = { recentChats.select(ChatData.NewChat) },
        onChooseSession = { recentChats.select(ChatData.Existing(it)) },
        onDeleteSession = { recentChats.delete(ChatData.Existing(it)) },
        modifier = Modifier.weight(1f).fillMaxWidth(),
      )
    } else if (messages.isEmpty()) {
      // Suggested queries go through send, so they are dropped while a query is running.
      EmptyChat(controller, Modifier.weight(1f).fillMaxWidth(), onSendSuggestedQuery = ::send)
    } else {
      LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The list index is passed down so that chunk test tags carry the message's position.
        itemsIndexed(messages) { index, message -> MessageView(message, controller.project, index) }
      }
    }
    // The model's progress (with its plan's steps, when it has one) while it answers, and Stop.
    val queryState = content?.queryState ?: CancellableQueryState.Idle.WithoutPlan
    // The expansion state is kept here rather than in Thinker, so it is kept while the query state
    // changes from one run to the next.
    var thinkerExpanded by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
      Thinker(queryState, thinkerExpanded, { thinkerExpanded = it }, onCancelPlan = { controller.stop() }, modifier = Modifier.weight(1f))
      // Stop stays visible while the query is Stopping as well as while it is Running, so the user
      // can press it again.
      if (running != null || queryState is CancellableQueryState.Stopping) {
        OutlinedButton(onClick = { controller.stop() }, modifier = Modifier.testTag("chat.timeline.content.stopButton")) { Text("Stop") }
      }
    }
    val sessionId = controller.activeSessionInfo.collectAsState().value?.sessionInfo?.id
    // The changes drawer appears only in Agent mode and only once a session has an id.
    if (controller.responseMode == ResponseMode.Agent && sessionId != null) {
      AgentChangesDrawer(sessionId, AgentChangesDrawerState.getInstance(controller.project), Modifier.fillMaxWidth())
    }
    // The box is disabled while a query runs. Its trailing slot holds the context usage, the model
    // picker and, in Agent mode, the agent options.
    ChatQueryBox(controller, enabled = running == null, Modifier.fillMaxWidth()) {
      controller.contextUsage.collectAsState().value?.let { usage ->
        ContextUsageDisplayV1(usage, Modifier.testTag("chat.timeline.content.contextUsage"), canCompress = running == null, onCompressNow = { send("/compress") })
      }
      // The picker gets no destination when the controller has no model provider.
      ModelPicker(controller.modelProvider?.let { NavDestination.Timeline(it) }, remember(controller) { ProjectProvider { controller.project } })
      if (controller.responseMode == ResponseMode.Agent) AgentOptionsButton(remember { AgentOptionsDialogController() })
    }
  }
}

/** The empty chat: greeting, cards of the chat's branding, and its suggested queries. */
@Composable
private fun EmptyChat(controller: ComposeTimelineControllerImpl, modifier: Modifier, onSendSuggestedQuery: (String) -> Unit) {
  // Branding and authentication are collected as state, so the greeting and sample queries redraw
  // when either changes.
  val branding by controller.brandingProvider.collectAsState()
  val authState by Authenticator.current().authenticationState.collectAsState()
  // The user name is the part of the profile email before '@'. It is null when the auth state
  // carries no profile info.
  val userName = (authState as? Authenticator.AuthState.HasProfileInfo)?.profileInfo?.email?.substringBefore('@')
  // Starts hidden with a target of visible, so EmptyTimeline animates in when it first appears.
  // Because the state is remembered, recompositions do not replay the animation.
  val visibilityState = remember { MutableTransitionState(false).apply { targetState = true } }
  EmptyTimeline(
    userName = userName,
    secondLineGreeting = branding.greetingSecondLine(controller.responseMode),
    sampleQueries = branding.sampleQueries(controller.responseMode),
    sampleQueriesEnabled = true,
    welcomeInformation = branding.chatWelcomeInformation,
    tipsCardInformation = branding.tipsCardInformation,
    announcementCardInformation = branding.announcementCardInformation,
    visibilityState = visibilityState,
    onSendSuggestedQuery = onSendSuggestedQuery,
    responseMode = controller.responseMode,
    projectProvider = ProjectProvider { controller.project },
    emptyStateMessage = branding.emptyStateMessage(null),
    releaseChannel = branding.releaseChannel,
    studioBotFlags = controller.studioBotFlags,
    appSettings = controller.appSettings,
    modifier = modifier,
  )
}

/**
 * A user question is drawn as a shaded box of its Text and UnifiedMarkdown chunks, and its other
 * chunk types are skipped. A bot response hands each chunk to ChunkView with a tag built from
 * (messageIndex, chunkIndex). Every other message type draws nothing.
 */
@Composable
private fun MessageView(message: ComposeMessage, project: Project, messageIndex: Int = 0) {
  when (message) {
    is ComposeMessage.UserQuestion ->
      Column(
        Modifier.fillMaxWidth().background(Color(0x14000000), RoundedCornerShape(6.dp)).padding(8.dp).testTag("chat.timeline.content.userQuestion.${message.id}")
      ) {
        message.chunks.forEach { chunk ->
          when (chunk) {
            is ComposeChunk.Text -> Text(chunk.text)
            is ComposeChunk.UnifiedMarkdown -> Markdown(chunk.markdownBlocks, chunk.rawMarkdown, onUrlClick = { openLink(project, it) })
            else -> Unit
          }
        }
      }
    is ComposeMessage.BotResponse ->
      Column(Modifier.fillMaxWidth().testTag("chat.timeline.content.botResponse.${message.id}"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        message.chunks.forEachIndexed { index, chunk -> ChunkView(chunk, project, LayoutTags.Timeline.Content.History.Message.ChunkWithIndex(messageIndex, index)) }
      }
    else -> Unit
  }
}

@Composable
private fun ChunkView(chunk: ComposeChunk, project: Project, tag: LayoutTags.Timeline.Content.History.Message.ChunkWithIndex) {
  when (chunk) {
    is ComposeChunk.UnifiedMarkdown -> {
      // Styling and renderer are shared by every part of one answer. The renderer is rebuilt only
      // when the styling or the project changes.
      val styling = JewelTheme.markdownStyling
      // Fenced diff blocks of an answer are drawn as diffs.
      val blockRenderer = remember(styling, project) { DiffAwareMarkdownBlockRenderer(styling) { project } }
      // Each part of the answer in turn, a code block's buttons right under it, wrapping within the width.
      chunk.chunks.forEach { part ->
        when (part) {
          is ComposeChunk.Markdown ->
            Markdown(part.markdownBlocks, part.rawMarkdown, selectable = true, onUrlClick = { openLink(project, it) }, styling = styling, blockRenderer = blockRenderer)
          is ComposeChunk.Code -> {
            // A code block is drawn as a one-block Markdown whose raw source is the code's text,
            // so selection copies the code itself.
            Markdown(listOf(part.markdownBlock), part.code.text, selectable = true, onUrlClick = { openLink(project, it) }, styling = styling, blockRenderer = blockRenderer)
            // The button row is added only when the block has actions, and it wraps onto new lines
            // within the width.
            if (part.actions.isNotEmpty()) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
              // action.enabled is read on every composition, so a button's enabled state follows
              // that value as it changes.
              part.actions.forEach { action -> OutlinedButton(onClick = { perform(action, project) }, enabled = action.enabled.value) { Text(action.text) } }
            }
          }
          else -> Unit
        }
      }
    }
    is ComposeChunk.Markdown -> Markdown(chunk.markdownBlocks, chunk.rawMarkdown, onUrlClick = { openLink(project, it) })
    is ComposeChunk.Error ->
      Column(
        Modifier.fillMaxWidth().background(Color(0x22FF5533), RoundedCornerShape(6.dp)).padding(8.dp).testTag("chat.timeline.content.errorBanner")
      ) {
        // The error title line is left out when it is empty, leaving only the Markdown body.
        if (chunk.title.isNotEmpty()) Text(chunk.title)
        Markdown(chunk.markdownBlocks, chunk.rawMarkdown, onUrlClick = { openLink(project, it) })
      }
    is ComposeChunk.Thinking -> ThoughtView(chunk, ThoughtTags("chat.timeline.content.history.message.${tag.messageIndex}.chunk.${tag.index}.thought")) { openLink(project, it) }
    is ComposeChunk.ToolCall<*> -> ToolCallCard(chunk, project, tag.toolCall)
    else -> Unit
  }
}

/**
 * Runs a chunk action outside any real UI event. Its data context answers only the PROJECT key,
 * with this project, and returns null for every other key.
 */
private fun perform(action: ChunkAction, project: Project) {
  val dataContext = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
  action.actionPerformed(AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, null, dataContext))
}

/** Links of answers: project files open in the editor, other links in the browser. */
internal fun openLink(project: Project, url: String) {
  // A file: URL is turned into a path. A malformed URI or a URI the path API rejects makes the
  // click do nothing, as does a path that VfsUtil cannot find (looked up with refresh on). Any
  // other URL opens in the browser.
  if (url.startsWith("file:")) {
    val path = try {
      java.nio.file.Path.of(URI(url))
    } catch (e: URISyntaxException) {
      return
    } catch (e: IllegalArgumentException) {
      return
    }
    VfsUtil.findFile(path, true)?.let { FileEditorManager.getInstance(project).openFile(it, true) }
  } else {
    BrowserUtil.browse(url)
  }
}
