/*
 * Renders a conversation timeline in Compose. Content shows a greeting screen when there are no
 * items. Otherwise ContentWithItems lays out a LazyColumn with the timeline items, an optional
 * shimmer placeholder and any queued user messages, in that order. TimelineItemRenderer sends each
 * item to the renderer for its subtype. A per-conversation MutableState<Boolean> auto-scroll flag
 * is shared by the launched effects, the pointer input, the nested scroll connection and the
 * scroll-to-bottom button. stepPadding gives every row the same inset and widens the end side for
 * the scrollbar when the list can scroll.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.timeline.FloatingScrollToolbar
import com.android.studio.ml.bot.ui.compose.timeline.messages.SimpleToolCallUi
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.TimelineItemUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.UserRequestUiState
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.components.BotCircularProgressIndicator
import com.google.studiobot.ui.components.BotScrollAdapter
import com.google.studiobot.ui.components.BotVerticallyScrollableContainer
import com.google.studiobot.ui.components.markdown.StudioBotMarkdown
import com.google.studiobot.ui.tools.AskUserPanel
import com.google.studiobot.ui.tools.ToolCallContent
import com.google.studiobot.ui.trajectory.emptystate.EmptyState
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.InlineErrorBanner
import org.jetbrains.jewel.ui.component.InlineInformationBanner
import org.jetbrains.jewel.ui.component.InlineWarningBanner
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.scrollbarContentSafePadding

/**
 * Class-name prefix that ContentWithItemsScrollConnection looks for among the current thread's
 * stack frames; a frame class counts when its name starts with this text.
 */
private const val COMPOSE_BIV_PREFIX: String = "androidx.compose.foundation.gestures.ContentInViewNode"

@Composable
fun Content(
  state: TrajectoryUiState.Timeline,
  toolPresenterStore: com.google.studiobot.ui.api.ToolPresenterStore,
  onSendSuggestedQuery: (String) -> Unit,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  val items = state.timelineState.items
  // An empty item list shows only the greeting; pending items and the generating flag are ignored
  // on this path, so queued messages are not shown until at least one timeline item exists.
  if (items.isEmpty()) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
      EmptyState(
        userName = "",
        secondLineGreeting = "What can I help you build today?",
        sampleQueries = listOf(
          "Fix the warnings and errors in the current file",
          "Add documentation to my current file",
          "Explain this code to me"
        ),
        enabled = state.isEnabled,
        onSendSuggestedQuery = onSendSuggestedQuery,
        modifier = Modifier.widthIn(
          max = StudioBotComposeUi.Timeline.maxWidth,
        ),
      )
    }
  } else {
    ContentWithItems(
      toolPresenterStore = toolPresenterStore,
      items = items,
      pendingItems = state.timelineState.pendingItems,
      isGenerating = state.timelineState.isGenerating,
      conversationId = state.timelineState.selectedConversationId.orEmpty(),
      onEvent = onEvent,
      modifier = modifier
        .fillMaxWidth()
        .testTag("trajectory.timeline.content.root"),
    )
  }
}

/**
 * Owns the scrolling state for one conversation; every remembered value below is keyed on
 * conversationId or on listState, so switching conversations resets the scroll position, adapter
 * and auto-scroll flag together.
 */
@Suppress("TooManyFunctions")
@Composable
private fun ContentWithItems(
  toolPresenterStore: com.google.studiobot.ui.api.ToolPresenterStore,
  items: List<TimelineItemUiState>,
  pendingItems: List<TimelineItemUiState>,
  isGenerating: Boolean,
  conversationId: String,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  val listState =
    rememberSaveable(
      conversationId,
      saver = LazyListState.Saver,
    ) {
      // Runs only when no saved state exists for this conversation and starts at the last item: 5
      // items give first visible index 4, and an empty list is coerced from -1 to 0.
      LazyListState((items.size - 1).coerceAtLeast(0), 0)
    }
  val scrollBarAdapter = remember(listState, conversationId) { BotScrollAdapter(listState) }
  // Auto-scroll starts on for each conversation; the same state object is passed to the effects,
  // pointer input, scroll connection and button below.
  val isAutoScroll = remember(conversationId) { mutableStateOf(true) }
  val scrollBarInteractionSource = remember { MutableInteractionSource() }
  val isScrollButtonVisible =
    remember(listState, isAutoScroll) {
      // derivedStateOf recomputes only when the flag or canScrollForward changes, so the button
      // shows exactly when auto-scroll is off and content remains below the viewport.
      derivedStateOf { !isAutoScroll.value && listState.canScrollForward }
    }
  // One StackWalker is kept for the composition's lifetime and reused for every post-scroll check.
  val stackWalker = remember { StackWalker.getInstance() }
  val scrollConnection =
    remember(stackWalker, isAutoScroll) {
      ContentWithItemsScrollConnection(
        stackWalker = stackWalker,
        isAutoScrollState = isAutoScroll,
      )
    }
  // Keyed on the flag's value, so this effect is cancelled and restarted each time auto-scroll
  // turns on or off.
  LaunchedEffect(listState, isAutoScroll.value) { autoScrollEffect(isAutoScroll, listState) }
  // Keyed only on listState, so it keeps running across flag changes and restarts only when a new
  // list state is created.
  LaunchedEffect(listState) { listScrollEffect(listState, isAutoScroll) }

  // Keyed on the state object rather than its value, so a flag change does not restart this
  // effect.
  LaunchedEffect(scrollBarInteractionSource, isAutoScroll) {
    scrollbarInteractionEffect(scrollBarInteractionSource, isAutoScroll)
  }

  BotVerticallyScrollableContainer(
    scrollState = listState,
    scrollbarAdapter = scrollBarAdapter,
    contentModifier = modifier,
    pointerInputModifier = Modifier.pointerInput(isAutoScroll) { autoScrollPointerInput(isAutoScroll) },
    interactionSource = scrollBarInteractionSource,
  ) {
    // Read during composition, so stepPadding's end inset switches between the scrollbar-aware and
    // fixed values as soon as the list becomes scrollable or stops being scrollable.
    val canScroll =
      listState.canScrollBackward || listState.canScrollForward
    Box(
      modifier = Modifier.fillMaxSize(),
      contentAlignment = Alignment.TopStart,
    ) {
      SelectionContainer(
        Modifier
          .fillMaxHeight()
          .widthIn(max = StudioBotComposeUi.Timeline.maxWidth)
          .align(Alignment.TopCenter),
      ) {
        LazyColumn(
          modifier = Modifier
            .fillMaxSize()
            .verticalScrollScrim(scrollBarAdapter, JewelTheme.globalColors.toolwindowBackground)
            .nestedScroll(scrollConnection)
            .testTag("trajectory.timeline.content.history.root"),
          state = listState,
          contentPadding = PaddingValues(
            top = 12.dp,
            end = 0.dp,
            start = 12.dp,
            bottom = 12.dp,
          ),
          verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
          // Keys come from each item; they must stay unique across items, the "shimmer" entry and
          // pendingItems, because LazyColumn rejects duplicate keys.
          items(
            items,
            key = { it.key },
          ) { item ->
            TimelineItemRenderer(
              item = item,
              toolPresenterStore = toolPresenterStore,
              onEvent = onEvent,
              canScroll = canScroll,
            )
          }
          // Shimmering placeholder when generating but no model response yet
          if (isGenerating &&
            items.lastOrNull() is TimelineItemUiState.UserQuery
          ) {
            // The placeholder appears only while generating and while the last timeline item is
            // still the user's query; as soon as any other item is appended it disappears.
            item("shimmer") {
              ShimmerPlaceholder(
                Modifier
                  .stepPadding(canScroll)
                  .testTag(
                    "trajectory.timeline.content.history.shimmerPlaceholder",
                  ),
              )
            }
          }

          // Queued messages are always listed after the timeline and the placeholder, each in its
          // own bordered box.
          items(pendingItems, key = { it.key }) { item ->
            QueuedMessageItem(
              item,
              modifier = Modifier.stepPadding(canScroll),
            )
          }
        }
      }
      // Both transitions scale between 0.8 and full size around the bottom-centre point (0.5, 1),
      // so the button grows up from and shrinks down toward the bottom edge.
      AnimatedVisibility(
        visible = isScrollButtonVisible.value,
        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
        enter =
          fadeIn() +
              scaleIn(
                initialScale = 0.8f,
                transformOrigin = TransformOrigin(0.5f, 1f),
              ),
        exit =
          fadeOut() +
              scaleOut(
                targetScale = 0.8f,
                transformOrigin = TransformOrigin(0.5f, 1f),
              ),
      ) {
        FloatingScrollToolbar(
          toolTipsText = "Scroll to bottom",
          onClick = { isAutoScroll.value = true },
          modifier = Modifier.testTag("trajectory.timeline.content.history.autoScrollToggle"),
        )
      }
    }
  }
}

/**
 * Watches nested scrolling without consuming any of it and can only turn auto-scroll off; turning
 * it back on is left to other code.
 */
private class ContentWithItemsScrollConnection(
  private val stackWalker: StackWalker,
  private val isAutoScrollState: MutableState<Boolean>,
) : NestedScrollConnection {
  override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
    // Counts only SideEffect scrolls whose call stack contains a frame from the prefixed class;
    // the walk stops at the first matching frame, and other sources skip the walk entirely.
    val isFromUserWheelScroll = source == NestedScrollSource.SideEffect &&
        stackWalker.walk { frames ->
          frames.anyMatch { it.className.startsWith(COMPOSE_BIV_PREFIX) }
        }

    // Requires a negative consumed vertical amount; a zero or positive consumed y, or an unmatched
    // stack, leaves the flag unchanged.
    if (isFromUserWheelScroll && consumed.y < 0) {
      isAutoScrollState.value = false
    }

    // Only observes scrolling; nothing is consumed here.
    return Offset.Zero
  }
}

@Composable
private fun QueuedMessageItem(
  message: TimelineItemUiState,
  modifier: Modifier = Modifier,
) {
  // Pending items must all be UserQuery instances; any other subtype throws ClassCastException
  // here.
  val item = message as TimelineItemUiState.UserQuery
  var isHovered by remember { mutableStateOf(false) }

  // Calculate display text with attachments
  val displayText = remember(item.text, item.blobs) {
    if (item.blobs.isNotEmpty()) {
      V2Bundle.message("sml.studiobot.v2.trajectory.queued.attachments", item.blobs.size, item.text)
    } else {
      item.text
    }
  }

  Box(
    modifier = modifier
      .onHover { isHovered = it }
      .border(
        width = 1.dp,
        color = JewelTheme.globalColors.text.info,
        shape = RoundedCornerShape(20.dp),
      )
      .background(StudioBotComposeUi.Timeline.background, RoundedCornerShape(20.dp))
      .padding(12.dp),
  ) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
      // Query Content
      val markdown = item.markdown
      // Markdown takes precedence over displayText, so the attachment count is not shown for a
      // query that has markdown; with neither markdown nor text, only the comments render.
      if (markdown != null) {
        StudioBotMarkdown(
          markdown = markdown,
          modifier = Modifier.fillMaxWidth(),
        )
      } else if (displayText.isNotEmpty()) {
        Row(
          modifier = Modifier.heightIn(min = 24.dp),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.Start,
        ) {
          // Long queued text is cut to 4 lines with an ellipsis.
          Text(
            text = displayText,
            color = JewelTheme.globalColors.text.info,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4,
          )
          Spacer(modifier = Modifier.weight(1f))
        }
      }
      // Renders one Comments block per entry; an empty list adds nothing.
      item.comments.forEach {
        Comments(
          comments = it,
          horizontalAlignment = Alignment.Start,
          modifier = Modifier
            .testTag("trajectory.timeline.content.history.userQueryCommentsToggle"),
        )
      }
    }
  }
}

/**
 * canScroll defaults to false, so callers that omit it get the fixed 20dp end inset rather than
 * the scrollbar-aware one.
 */
@Composable
fun TimelineItemRenderer(
  item: TimelineItemUiState,
  toolPresenterStore: com.google.studiobot.ui.api.ToolPresenterStore,
  onEvent: (TrajectoryEvent) -> Unit,
  canScroll: Boolean = false,
) {
  when (item) {
    is TimelineItemUiState.UserQuery ->
      UserQueryRenderer(
        item = item,
        modifier = Modifier.stepPadding(canScroll),
        onImageClick = { onEvent(TrajectoryEvent.OpenImagePreview(it)) },
        onEdit = { onEvent(TrajectoryEvent.EditQuery(it)) },
        onReferenceClick = { onEvent(TrajectoryEvent.NavigateToReference(it)) },
      )

    is TimelineItemUiState.ModelResponse ->
      ModelResponseRenderer(
        item = item,
        onEvent = onEvent,
        modifier = Modifier.stepPadding(canScroll),
      )

    is TimelineItemUiState.ModelFooter -> ModelFooterRenderer(item, Modifier.stepPadding(canScroll))

    is TimelineItemUiState.ToolCall -> {
      // A tool call is drawn first, and an optional approval or question panel follows directly
      // beneath it.
      Box(modifier = Modifier.stepPadding(canScroll)) {
        ToolCallContent(item, toolPresenterStore, onEvent)
      }

      // Only permission and ask-user requests add a panel; any other request value, including
      // null, renders nothing extra.
      when (val request = item.userRequest) {
        is UserRequestUiState.PermissionRequestUiState -> {
          PermissionApprovalPanel(
            permissionsApprovalState = request.approvalState,
            onEvent = { event -> onEvent(TrajectoryEvent.PermissionsApproval(event)) },
            modifier = Modifier.stepPadding(canScroll).padding(vertical = 8.dp),
          )
        }

        is UserRequestUiState.AskUserUiState -> {
          AskUserPanel(
            uiStateRequest = request,
            modifier = Modifier.stepPadding(canScroll).padding(vertical = 8.dp),
          )
        }
        else -> {}
      }
    }

    is TimelineItemUiState.UserLog -> UserLogRenderer(
      item = item,
      onEvent = onEvent,
      modifier = Modifier.stepPadding(canScroll)
    )

    is TimelineItemUiState.Generic -> {
      // Generic items show plain text inside a collapsible tool panel, while shell-mapped items
      // below render markdown in the same kind of panel.
      SimpleToolCallUi(
        title = { isCollapsed ->
          com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle(
            icon = icons.SmlIconsCompose.ToolCalls.generic,
            title = item.title,
            isCollapsed,
          )
        },
        modifier = Modifier.stepPadding(canScroll),
      ) {
        Text(
          text = item.contentText,
          modifier = Modifier.padding(8.dp).fillMaxWidth(),
        )
      }
    }
    is TimelineItemUiState.MappedFromShell -> {
      SimpleToolCallUi(
        title = { isCollapsed ->
          com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle(
            icon = icons.SmlIconsCompose.ToolCalls.shell,
            title = item.title,
            isCollapsed,
          )
        },
        modifier = Modifier.stepPadding(canScroll),
      ) {
        com.google.studiobot.ui.components.markdown.StudioBotMarkdown(
          markdown = item.markdown,
          modifier = Modifier.padding(8.dp).fillMaxWidth(),
        )
      }
    }
  }
}

@Composable
private fun UserLogRenderer(
  item: TimelineItemUiState.UserLog,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  // A single content lambda is shared by all three banners, so copying a code block emits CopyCode
  // whatever the severity.
  val content: @Composable () -> Unit = {
    StudioBotMarkdown(
      markdown = item.markdown,
      modifier = Modifier.fillMaxWidth(),
      onCopyCode = { code, _ -> onEvent(TrajectoryEvent.CopyCode(code)) },
    )
  }

  val bannerModifier = modifier
    .fillMaxWidth()
    .padding(vertical = 4.dp)

  // Severity alone picks the banner style; the markdown, modifier and vertical padding are
  // identical in each branch.
  when (item.severity) {
    com.google.studiobot.agentsdk.trajectory.Severity.INFO -> {
      InlineInformationBanner(
        modifier = bannerModifier,
        content = content,
      )
    }

    com.google.studiobot.agentsdk.trajectory.Severity.WARNING -> {
      InlineWarningBanner(
        modifier = bannerModifier,
        content = content,
      )
    }

    com.google.studiobot.agentsdk.trajectory.Severity.ERROR -> {
      InlineErrorBanner(
        modifier = bannerModifier,
        content = content,
      )
    }
  }
}

@Composable
private fun ModelResponseRenderer(
  item: TimelineItemUiState.ModelResponse,
  onEvent: (TrajectoryEvent) -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
    modifier = modifier,
  ) {
    // Without a thought only the markdown renders; with one, the title switches between the
    // generating and done strings as thought.isGenerating changes.
    item.thought?.let { thought ->
      val thoughtTags = LayoutTags.Timeline.Content.History.thoughtWithIndex(thought.testTagIndex)
      Thought(
        isActive = thought.isGenerating,
        title = {
          if (thought.isGenerating) {
            V2Bundle.message("sml.studiobot.v2.trajectory.thought.generating")
          } else {
            V2Bundle.message("sml.studiobot.v2.trajectory.thought.done")
          }
        },
        markdown = thought.markdown,
        iconAndTitle = { isCollapsed, title ->
          com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle(
            icon = icons.SmlIconsCompose.thinking,
            title = title,
            isCollapsed,
            Modifier.testTag(thoughtTags.title),
          )
        },
        tags = thoughtTags,
      )
    }

    // A null markdown leaves just the thought, or an empty column if both are null.
    item.markdown?.let { md ->
      StudioBotMarkdown(
        markdown = md,
        onCopyCode = { code, _ -> onEvent(TrajectoryEvent.CopyCode(code)) },
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
      )
    }
  }
}

@Composable
private fun ModelFooterRenderer(item: TimelineItemUiState.ModelFooter, modifier: Modifier = Modifier) {
  Row(
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
    modifier = modifier
      .padding(vertical = 4.dp)
      .testTag("trajectory.timeline.content.history.modelFooter"),
  ) {
    // The spinner is shown only while generating; the text is always shown and limited to a single
    // line.
    if (item.isGenerating) {
      BotCircularProgressIndicator(
        modifier = Modifier
          .size(14.dp)
          .testTag(
            "trajectory.timeline.content.history.modelFooterLoading",
          ),
      )
    }
    Text(
      text = item.text,
      color = JewelTheme.globalColors.text.info,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      textAlign = TextAlign.Start,
    )
  }
}

/**
 * Applies fillMaxWidth before padding. With canScroll true the end inset is 8dp plus
 * scrollbarContentSafePadding(); with false it is a flat 20dp. Start is always 8dp and top and
 * bottom 2dp each.
 */
@Composable
private fun Modifier.stepPadding(canScroll: Boolean):
  Modifier {
  // Leaves room for the scrollbar at the end when the list can scroll.
  return fillMaxWidth().padding(
    start = 8.dp,
    top = 2.dp,
    end = if (canScroll) (8.dp + scrollbarContentSafePadding()) else 20.dp,
    bottom = 2.dp,
  )
}
