package testsupport

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** Renders frames until the texts on screen meet [condition] (up to 30 s); those texts. */
fun ImageComposeScene.awaitTexts(condition: (List<String>) -> Boolean): List<String> {
  val deadline = System.currentTimeMillis() + 30_000
  var texts = emptyList<String>()
  while (System.currentTimeMillis() < deadline) {
    render(System.nanoTime())
    texts = semanticsOwners.flatMap { it.unmergedRootSemanticsNode.texts() }
    if (condition(texts)) return texts
    Thread.sleep(50)
  }
  throw AssertionError("Not on screen in time; showing: $texts")
}

/** Every semantics node on screen, in layout order. */
fun ImageComposeScene.nodes(): List<SemanticsNode> = semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }

/** Renders frames until [condition] holds for what is on screen (picked by [of]) (up to 30 s); that. */
fun ImageComposeScene.await(of: (List<SemanticsNode>) -> List<String>, condition: (List<String>) -> Boolean): List<String> {
  val deadline = System.currentTimeMillis() + 30_000
  var seen = emptyList<String>()
  while (System.currentTimeMillis() < deadline) {
    render(System.nanoTime())
    seen = of(nodes())
    if (condition(seen)) return seen
    Thread.sleep(50)
  }
  throw AssertionError("Not on screen in time; showing: $seen")
}

/** Renders frames until the test tags on screen meet [condition] (up to 30 s); those tags. */
fun ImageComposeScene.awaitTags(condition: (List<String>) -> Boolean): List<String> =
  await({ nodes -> nodes.mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) } }, condition)

/** The node showing [text] (or described by it, or editing it). */
fun ImageComposeScene.node(text: String): SemanticsNode =
  semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }.first { n ->
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
      n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text } ||
      n.config.getOrNull(SemanticsProperties.EditableText)?.text == text
  }

/** The nodes tagged [tag], in layout order. */
fun ImageComposeScene.nodesTagged(tag: String): List<SemanticsNode> =
  semanticsOwners.flatMap { it.unmergedRootSemanticsNode.all() }.filter { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

/** Moves the mouse over the middle of [node]. */
fun ImageComposeScene.hover(node: SemanticsNode) = sendPointerEvent(PointerEventType.Move, node.boundsInRoot.center)

/** A primary-button click on the middle of [node]. */
fun ImageComposeScene.click(node: SemanticsNode) {
  val at = node.boundsInRoot.center
  sendPointerEvent(PointerEventType.Move, at)
  sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
  sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Primary)
}

private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

private fun SemanticsNode.texts(): List<String> =
  config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
    children.flatMap { it.texts() }
