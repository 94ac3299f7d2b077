/*
 * Hosts an EditorDiffViewer inside Compose. Small helpers read and write the saved scroll offsets
 * and the exact height held in Compose state. platformDiffContent passes the current offsets and
 * remembered callbacks to DiffViewerLifecycle, then builds one BorderLayout JPanel per viewer,
 * hands it to wrapperEffect inside a DisposableEffect, and embeds it with SwingPanel.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.android.tools.idea.studiobot.DiffChunk
import com.intellij.diff.EditorDiffViewer
import java.awt.BorderLayout
import javax.swing.JPanel

// Accessors for the saved scroll position and exact height state.
private fun writeSavedScrollX(savedScrollX: MutableIntState, x: Int) {
	savedScrollX.intValue = x
}

private fun readSavedScrollY(savedScrollY: MutableIntState): Int {
	return savedScrollY.intValue
}

private fun writeSavedScrollY(savedScrollY: MutableIntState, y: Int) {
	savedScrollY.intValue = y
}

/**
 * Unwraps the Dp to its float, so 120.dp yields 120f; writeExactHeight converts back with .dp.
 */
private fun readExactHeight(exactHeight: MutableState<Dp>): Float {
	return exactHeight.value.value
}

private fun writeExactHeight(exactHeight: MutableState<Dp>, h: Float) {
	exactHeight.value = h.dp
}

// Content of the diff box: wires the viewer lifecycle and hosts the viewer in a Swing wrapper panel.
@Composable
private fun BoxWithConstraintsScope.platformDiffContent(
	activeViewer: EditorDiffViewer,
	pool: PlatformEditorPool,
	diffKey: DiffKey,
	targetChunk: DiffChunk,
	isFakeDiff: Boolean,
	maxHeight: Dp,
	onFocused: () -> Unit,
	savedScrollX: MutableIntState,
	savedScrollY: MutableIntState,
	exactHeight: MutableState<Dp>,
) {
	// Compose reports an unbounded max height as Int.MAX_VALUE, for example inside verticalScroll,
	// and error then throws IllegalStateException.
	if (constraints.maxHeight == Int.MAX_VALUE) {
		error(
			"PlatformDiff requires a finite height constraint. Do not place it directly in a " +
			"vertically scrollable container without a fixed height or weight."
		)
	}


	// Reading the states during composition means a change to them recomposes this function with
	// the new offsets.
	val currentSavedScrollX = readSavedScrollX(savedScrollX)
	val currentSavedScrollY = readSavedScrollY(savedScrollY)

	// Keyed on the state holders, so the lambda keeps the same identity across recompositions
	// unless those holders change.
	val onScroll = remember(savedScrollX, savedScrollY) {
		{ x: Int, y: Int -> scrollPositionChanged(savedScrollX, savedScrollY, x, y) }
	}

	val onExactHeight = remember(exactHeight) {
		{ height: Dp -> exactHeightChanged(exactHeight, height) }
	}

	DiffViewerLifecycle(
		activeViewer,
		pool,
		diffKey,
		targetChunk,
		isFakeDiff,
		maxHeight,
		onFocused,
		currentSavedScrollX,
		currentSavedScrollY,
		onScroll,
		onExactHeight
	)

	// Keyed on activeViewer, so switching viewers creates a fresh panel.
	val wrapper = remember(activeViewer) { JPanel(BorderLayout()) }

	// wrapperEffect must return the DisposableEffectResult. Its disposal runs before the effect
	// restarts for a new viewer or wrapper, and when this content leaves composition.
	DisposableEffect(activeViewer, wrapper) {
		wrapperEffect(activeViewer, wrapper, this)
	}

	// SwingPanel calls its factory only on creation, so keying on wrapper makes a new panel embed
	// the new wrapper.
	key(wrapper) {
		SwingPanel(
			factory = { wrapper },
			modifier = Modifier.fillMaxSize()
		)
	}
}
