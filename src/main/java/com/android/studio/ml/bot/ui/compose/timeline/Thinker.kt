/*
 * Shows the assistant's progress banner in the chat timeline: either a single animated status
 * message or, when a plan with more than one step is available, a collapsible checklist of plan
 * steps. Thinker derives the plan and its own visibility from the query state, picks a border
 * effect state, and crossfades between SimpleThinker and ThinkerWithPlan. ThinkerWithPlan builds a
 * header row plus a scrollable list of PlanStepRow items. Each row animates its icon, text color
 * and a strikeout line as the step reaches DONE. The header, list and message swaps all use shared
 * fade and slide transition specs declared at the end of the file.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.Crossfade
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.LocalStudioBotFlags
import com.android.studio.ml.bot.ui.compose.MotionTokens
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.AnimatedGradientBorderContainer
import com.android.studio.ml.bot.ui.compose.shaders.EffectVisibility
import com.google.aiplugin.agents.tools.plan.Plan
import com.google.aiplugin.agents.tools.plan.PlanStep
import com.google.aiplugin.agents.tools.plan.PlanStepState
import kotlinx.coroutines.launch
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.checkboxStyle
import org.jetbrains.jewel.ui.theme.iconButtonStyle

/**
 * Entry point of the banner; `expanded` is owned by the caller and only changed through
 * onExpandedChange, and onCancelPlan is passed down to the header link unchanged.
 */
@Composable
fun Thinker(
  queryState: CancellableQueryState,
  expanded: Boolean,
  onExpandedChange: (Boolean) -> Unit,
  onCancelPlan: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val flags = LocalStudioBotFlags.current
  // The plan is recomputed only when queryState changes; the flag is read inside the block, so it
  // is sampled at that moment.
  val plan =
    remember(queryState) {
      // With planning mode enabled the plan is never shown here, which also makes both WithPlan
      // states report null below.
      if (flags.isPlanningModeEnabled) {
        null
      } else {
        when (queryState) {
          is CancellableQueryState.Running.WithPlan -> queryState.plan
          is CancellableQueryState.Idle.WithPlan -> queryState.plan
          else -> null
        }?.takeIf {
          // Single-step plans are dropped, so a plan of 1 step yields null and falls back to the
          // simple message or to hiding.
          it.steps.size > 1
        }
      }
    }

  // A WithPlan state without a usable plan (planning mode on, or one step) counts as nothing to
  // show: hidden when idle and also hidden when running.
  val isVisible =
    remember(queryState) {
      when (queryState) {
        is CancellableQueryState.Idle.WithPlan -> plan != null // only show if we have a plan
        is CancellableQueryState.Running.WithPlan -> plan != null
        is CancellableQueryState.Running.WithoutPlan -> true
        is CancellableQueryState.Stopping -> true
        // If the query is done and there's no plan, then we want to hide the Thinker.
        CancellableQueryState.Idle.WithoutPlan -> false
      }
    }

  // Enter slides up from the banner's own height while fading in; exit reverses this more quickly
  // (150 ms in, 100 ms out).
  AnimatedVisibility(
    visible = isVisible,
    modifier = modifier,
    enter = thinkerEnterTransition,
    exit = thinkerExitTransition,
  ) {
    // The padding equals the border width, so the gradient border drawn by the container has room
    // around the content.
    Box(modifier = Modifier.padding(gradientBorderWidth)) {
      val isIdle = queryState is CancellableQueryState.Idle

      // This is a second flag source, separate from the composition-local flags used above; the
      // plan view needs both planning mode off and the plan tool on.
      val planToolEnabled = StudioBot.flags.isPlanToolEnabled

      // Starts invisible so the first target assignment animates the border in rather than
      // starting fully shown.
      val effectVisibility = remember { MutableTransitionState(EffectVisibility.Invisible) }
      // Target is reassigned on every recomposition; the transition state animates toward
      // whichever value was set last.
      effectVisibility.targetState =
        when {
          // With a plan shown, the gradient border is hidden once idle and otherwise
          // only shown while the plan is collapsed.
          plan != null && planToolEnabled -> {
            when {
              isIdle -> EffectVisibility.Invisible
              else -> EffectVisibility.fromVisibility(!expanded)
            }
          }
          // Otherwise the border follows the Thinker's visibility.
          else -> EffectVisibility.fromVisibility(isVisible)
        }

      AnimatedGradientBorderContainer(
        visibility = effectVisibility,
        cornerRadius = StudioBotComposeUi.Timeline.Thinker.cornerRadius,
        staticBorderColor = StudioBotComposeUi.Timeline.QueryBox.borderColor,
        modifier =
          Modifier.background(
            color = StudioBotComposeUi.Timeline.Thinker.background,
            shape = RoundedCornerShape(StudioBotComposeUi.Timeline.Thinker.cornerRadius),
          ),
        borderWidth = gradientBorderWidth,
        animationLengthMillis = BORDER_ANIMATION_LENGTH_MILLIS,
      ) {
        // The extra null check inside the lambda lets the compiler smart-cast plan, and it guards
        // the frame where the old true state is still fading out.
        Crossfade(targetState = planToolEnabled && plan != null) { showPlan ->
          if (showPlan && plan != null) {
            ThinkerWithPlan(
              plan = plan,
              isIdle = isIdle,
              expanded = expanded,
              onExpandedChange = onExpandedChange,
              onCancelPlan = onCancelPlan,
            )
          } else {
            SimpleThinker(queryState = queryState)
          }
        }
      }
    }
  }
}

/**
 * Lays out the plan header and, when expanded, a list capped at 300 dp that scrolls once to the
 * ongoing step.
 */
@Composable
private fun ThinkerWithPlan(
  plan: Plan,
  isIdle: Boolean,
  expanded: Boolean,
  onExpandedChange: (Boolean) -> Unit,
  onCancelPlan: () -> Unit,
) {
  // The new content fades in after a 100 ms delay, and the old content fades out within 100 ms, so
  // the two views barely overlap.
  AnimatedContent(
    targetState = expanded,
    transitionSpec = { fadeIn(tween(150, 100)) togetherWith fadeOut(tween(100)) },
  ) { currentExpanded ->
    Column(
      modifier =
        Modifier.fillMaxWidth()
          .padding(StudioBotComposeUi.Timeline.Thinker.innerPadding)
          .padding(start = 2.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      ThinkerWithPlanHeader(
        plan = plan,
        currentExpanded = currentExpanded,
        isIdle = isIdle,
        onCancelPlan = onCancelPlan,
        onExpandedChange = onExpandedChange,
      )
      // These remembered values are created when the expanded content enters composition, so each
      // new expansion scrolls to the ongoing step again.
      if (currentExpanded) {
        val currentScrolledToCurrent = remember { mutableStateOf(false) }
        val scrollState = rememberScrollState()
        val scrollHeight = remember { mutableIntStateOf(0) }

        // The measured viewport height is stored so the placement callback below can tell whether
        // a step lies past the visible area.
        VerticallyScrollableContainer(
          modifier =
            Modifier.fillMaxWidth().heightIn(max = 300.dp).onSizeChanged {
              scrollHeight.intValue = it.height
            },
          scrollState = scrollState,
        ) {
          Column(
            modifier = Modifier.padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
          ) {
            val coroutineScope = rememberCoroutineScope()
            // Only ONGOING steps get the scrolling modifier, and only until the first scroll flag
            // is set.
            plan.steps.forEach { step ->
              val scrollOverride =
                if (currentScrolledToCurrent.value || step.status != PlanStepState.ONGOING)
                  Modifier
                else
                  Modifier.onPlaced {
                    // Reading the position of a detached node is not meaningful, so the callback
                    // waits for a placement while it is attached.
                    if (!it.isAttached) return@onPlaced
                    // The position is relative to the step column, so it does not change with the
                    // scroll offset. Example: viewport 300 px, step at y=400 with height 40 gives
                    // bottom 440 > 300, so the list scrolls to 400.
                    val position = it.positionInParent()
                    val top = position.y.toInt()
                    val bottom = position.y + it.size.height
                    if (bottom > scrollHeight.intValue) {
                      coroutineScope.launch { scrollState.animateScrollTo(top) }
                    } else if (scrollState.value > top) {
                      coroutineScope.launch { scrollState.animateScrollTo(top) }
                    }

                    // Scroll to the ongoing step only once.
                    currentScrolledToCurrent.value = true
                  }
              PlanStepRow(step = step, modifier = scrollOverride)
            }
          }
        }
      }
    }
  }
}

/**
 * The header row shows the step summary on the left, an optional cancel or dismiss link, and the
 * expand toggle.
 */
@Composable
private fun ThinkerWithPlanHeader(
  plan: Plan,
  currentExpanded: Boolean,
  isIdle: Boolean,
  onCancelPlan: () -> Unit,
  onExpandedChange: (Boolean) -> Unit,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The current step is the first one not DONE, or null when every step is DONE. For statuses
    // DONE, DONE, ONGOING this gives index 2; for all DONE it gives null.
    val currentStepIndex =
      remember(plan) { plan.steps.indexOfFirst { it.status != PlanStepState.DONE }.takeIf { it != -1 } }
    // Both header variants take the remaining width, so the link and button stay at the end of the
    // row.
    if (currentExpanded) {
      ExpandedPlanHeader(currentStep = currentStepIndex, modifier = Modifier.weight(1f))
    } else {
      CollapsedPlanHeader(currentStep = currentStepIndex, plan = plan, modifier = Modifier.weight(1f))
    }

    // The link appears only while idle; its label depends on plan.isComplete, but both labels
    // trigger the same onCancelPlan callback.
    if (isIdle) {
      val cancelText =
        if (plan.isComplete) {
          SmlBundle.message("sml.studiobot.timeline.plan.dismiss")
        } else {
          SmlBundle.message("sml.studiobot.timeline.plan.cancel")
        }
      Link(cancelText, onCancelPlan)
    }
    val actionLabel =
      if (currentExpanded) {
        SmlBundle.message("sml.studiobot.codeBlock.expandable.collapse")
      } else {
        SmlBundle.message("sml.studiobot.codeBlock.expandable.expand")
      }
    // The icon and label both follow currentExpanded, so the button always offers the opposite of
    // the state now shown.
    val icon = if (currentExpanded) AllIconsKeys.Actions.Collapseall else AllIconsKeys.Actions.Expandall
    IconActionButton(
      key = icon,
      contentDescription = actionLabel,
      onClick = { onExpandedChange(!currentExpanded) },
    ) {
      Text(actionLabel)
    }
  }
}

/**
 * A null currentStep means no unfinished step is left, so the completed message is shown instead
 * of the current-step title.
 */
@Composable
private fun ExpandedPlanHeader(currentStep: Int?, modifier: Modifier = Modifier) {
  Text(
    text =
      if (currentStep != null) {
        SmlBundle.message("sml.studiobot.timeline.queryState.plan.current")
      } else {
        SmlBundle.message("sml.studiobot.timeline.queryState.plan.completed")
      },
    modifier = modifier,
    fontWeight = FontWeight.Bold,
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
  )
}

/**
 * Shows "step N of M" plus the current step title, or a completed summary when no unfinished step
 * remains.
 */
@Composable
private fun CollapsedPlanHeader(currentStep: Int?, plan: Plan, modifier: Modifier = Modifier) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (currentStep != null) {
      // Indices are zero-based, so index 2 of a 5-step plan is passed as 3 and 5.
      Crossfade(targetState = currentStep) { stepIndex ->
        Text(
          SmlBundle.message(
            "sml.studiobot.timeline.queryState.plan.stepNumber",
            stepIndex + 1,
            plan.steps.size,
          ),
          color = JewelTheme.globalColors.text.info,
        )
      }

      val slideAmountPx = with(LocalDensity.current) { 10.dp.roundToPx() }
      // currentStep is an index found in the same plan.steps list, so it is within range.
      AnimatedContent(
        targetState = plan.steps[currentStep].title,
        modifier = Modifier.weight(1f),
        // The transition spec also animates size changes through a SizeTransform.
        transitionSpec = thinkerTextTransitionSpec(slideAmountPx),
      ) {
        // The title may be null, and then nothing is drawn for it.
        if (it != null) Text(text = it)
      }
    } else {
      // All steps are done, so the plan size is passed for both the step number and the total.
      Text(
        SmlBundle.message(
          "sml.studiobot.timeline.queryState.plan.stepNumber.variant",
          plan.steps.size,
          plan.steps.size,
        ),
        color = JewelTheme.globalColors.text.info,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      Text(
        SmlBundle.message("sml.studiobot.timeline.queryState.plan.completed"),
        modifier = Modifier.weight(1f),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
    }
  }
}

/**
 * Draws the status icon and the step title; the title color shifts from normal to info and is
 * struck out as the step becomes DONE.
 */
@Composable
private fun PlanStepRow(step: PlanStep, modifier: Modifier = Modifier) {
  Row(
    modifier = modifier,
    horizontalArrangement =
      Arrangement.spacedBy(space = JewelTheme.checkboxStyle.metrics.iconContentGap),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Crossfade(targetState = step) { currentStep -> MatchedPlanState(currentStep) }
    // The layout arrives through onTextLayout after the first layout, so the strikeout is skipped
    // until it is known.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Feeding each new step into the transition state lets progress animate whenever the status
    // changes, rather than jumping.
    val animationTarget = remember { MutableTransitionState(step) }
    animationTarget.targetState = step
    val transition = rememberTransition(animationTarget, label = "stepStateTransition")
    // Progress springs toward 1 for DONE and toward 0 for any other status, so a step that stops
    // being DONE animates back.
    val progress by
      transition.animateFloat(
        transitionSpec = { MotionTokens.Standard.slowSpatialSpring() },
        label = "FloatAnimation",
        targetValueByState = { if (it.status == PlanStepState.DONE) 1f else 0f },
      )
    val normalColor = JewelTheme.globalColors.text.normal
    val infoColor = JewelTheme.globalColors.text.info
    // Color is blended by progress, so the strike line drawn with the same color matches the text
    // at every frame.
    val color = ColorInterpolator.mix(normalColor, infoColor, progress)
    Text(
      text = step.title,
      modifier = Modifier.strikeout(textLayout, progress, color),
      color = color,
      onTextLayout = { textLayout = it },
    )
  }
}

/**
 * Returns the modifier unchanged while progress is 0 or no layout is known; otherwise it draws one
 * line through the vertical middle of each text line.
 */
@Composable
private fun Modifier.strikeout(
  textLayout: TextLayoutResult?,
  progress: Float,
  textColor: Color,
): Modifier =
  if (progress > 0f && textLayout != null) {
    drawWithContent {
      // The content is drawn first so the strike line lies on top of the text.
      drawContent()
      val layout = requireNotNull(textLayout) { "TextLayoutResult must not be null" }
      val lineCount = layout.lineCount
      for (i in 0 until lineCount) {
        val left = layout.getLineLeft(i)
        val length = layout.getLineRight(i) - left
        val top = layout.getLineTop(i)
        val height = layout.getLineBottom(i) - top
        val y = top + (height / 2)

        // Lines are staggered: each later line starts later, and all lines finish together.
        val lineBasedProgress = i.toFloat() / layout.lineCount
        val myProgress = ((progress - lineBasedProgress) / (1f - lineBasedProgress)).coerceIn(0f, 1f)

        drawLine(color = textColor, start = Offset(left, y), end = Offset(x = left + (length * myProgress), y = y))
      }
    }
  } else {
    this
  }

/**
 * Picks the message from the running or stopping state; idle has no message, so the row stays
 * empty at its minimum height.
 */
@Composable
private fun SimpleThinker(queryState: CancellableQueryState) {
  val message =
    when (queryState) {
      is CancellableQueryState.Running -> queryState.modelMessage
      is CancellableQueryState.Stopping -> queryState.message
      is CancellableQueryState.Idle -> null
    }
  // The minimum height equals an icon button's minimum size, so the row does not shrink when the
  // message is null.
  Row(
    modifier =
      Modifier.testTag("chat.timeline.content.queryStatusBanner")
        .fillMaxWidth()
        .padding(StudioBotComposeUi.Timeline.Thinker.innerPadding)
        .heightIn(min = JewelTheme.iconButtonStyle.metrics.minSize.height),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    val slideAmountPx = with(LocalDensity.current) { 10.dp.roundToPx() }
    AnimatedContent(
      targetState = message,
      transitionSpec = thinkerTextTransitionSpec(slideAmountPx),
      label = "Thinker text",
    ) { targetState ->
      if (targetState != null) Text(text = targetState)
    }
  }
}

/**
 * DONE and ONGOING have their own icons, and every other status falls back to the unknown-test
 * icon.
 */
@Composable
private fun MatchedPlanState(state: PlanStep) {
  val icon =
    when (state.status) {
      PlanStepState.DONE -> AllIconsKeys.RunConfigurations.TestPassed
      PlanStepState.ONGOING -> AllIconsKeys.RunConfigurations.TestNotRan
      else -> AllIconsKeys.RunConfigurations.TestUnknown
    }

  Icon(key = icon, contentDescription = null)
}

/**
 * Used both as the outer padding and as the drawn border width, so the two must stay equal.
 */
private val gradientBorderWidth = 2.dp
private const val BORDER_ANIMATION_LENGTH_MILLIS = 800

/**
 * initialOffsetY = { it } starts the content one full height below its place.
 */
private val thinkerEnterTransition =
  fadeIn(tween(150)) + slideInVertically(animationSpec = tween(150), initialOffsetY = { it })

private val thinkerExitTransition =
  fadeOut(tween(100)) + slideOutVertically(animationSpec = tween(100), targetOffsetY = { it })

/**
 * Shared by the collapsed plan title and the simple message to swap strings.
 */
private fun thinkerTextTransitionSpec(
  slideAmountPx: Int
): AnimatedContentTransitionScope<String?>.() -> ContentTransform {
  // The new text waits 100 ms and then slides in from 10 dp to the left, while the old text slides
  // 10 dp right and fades out within those 100 ms. The size change animates without clipping the
  // sliding text.
  return {
    (fadeIn(animationSpec = tween(durationMillis = 150, delayMillis = 100)) +
        slideInHorizontally(animationSpec = tween(durationMillis = 150, delayMillis = 100)) {
          -slideAmountPx
        }) togetherWith
      (fadeOut(animationSpec = tween(durationMillis = 100)) +
        slideOutHorizontally(animationSpec = tween(durationMillis = 100)) { slideAmountPx }) using
      SizeTransform(clip = false)
  }
}
