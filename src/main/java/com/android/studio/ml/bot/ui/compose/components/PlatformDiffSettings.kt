package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.intellij.diff.impl.DiffSettingsHolder
import kotlin.LazyThreadSafetyMode

/**
 * Manages platform-level Diff settings synchronization.
 * Reads and writes the diff tool order through the IntelliJ diff settings API.
 */
object PlatformDiffSettings {

    // Settings instance is loaded lazily on first use
    private val diffSettings: DiffSettingsHolder.DiffSettings by lazy(LazyThreadSafetyMode.NONE) {
        // LazyThreadSafetyMode.NONE takes no lock, so first use must not race across threads.
        DiffSettingsHolder.DiffSettings.getSettings("ChangeReview")
    }

    private const val SPLIT_TOOL = "com.android.studio.ml.bot.ui.compose.components.ToolbarFreeSimpleDiffTool"
    private const val UNIFIED_TOOL = "com.android.studio.ml.bot.ui.compose.components.ToolbarFreeUnifiedDiffTool"

    // Use mutableStateOf to make the value observable by Compose UI
    private val _isSplitView = mutableStateOf<Boolean?>(null)

    /**
     * Determines if the current platform layout is split view.
     * Reads from cache if available; otherwise reads from settings and updates the observable state.
     */
    fun isSplitView(): Boolean {
        // Once cached, this value wins, so tool-order changes made outside updateSplitView are not
        // picked up.
        _isSplitView.value?.let { return it }

        val savedOrder = diffSettings.diffToolsOrder
        val splitIndex = savedOrder.indexOf(SPLIT_TOOL)
        val unifiedIndex = savedOrder.indexOf(UNIFIED_TOOL)

        // For example, [] gives true and [UNIFIED, SPLIT] gives false. [SPLIT] alone gives true,
        // [UNIFIED] alone false.
        val value = unifiedIndex < 0 || (splitIndex >= 0 && splitIndex < unifiedIndex)
        _isSplitView.value = value
        return value
    }

    /**
     * Moves the chosen tool to index 0 and the other to 1, keeping the rest in order. For example,
     * [A, SPLIT, B] with split=false becomes [UNIFIED, SPLIT, A, B].
     */
    fun updateSplitView(split: Boolean) {
        val savedOrder = diffSettings.diffToolsOrder.toMutableList()
        val desiredFirst = if (split) SPLIT_TOOL else UNIFIED_TOOL
        // Skip write if value and order are already up to date
        if (_isSplitView.value == split && savedOrder.firstOrNull() == desiredFirst) return
        _isSplitView.value = split

        // Put both tools at the front, the chosen one first
        savedOrder.remove(SPLIT_TOOL)
        savedOrder.remove(UNIFIED_TOOL)

        if (split) {
            savedOrder.add(0, SPLIT_TOOL)
            savedOrder.add(1, UNIFIED_TOOL)
        } else {
            savedOrder.add(0, UNIFIED_TOOL)
            savedOrder.add(1, SPLIT_TOOL)
        }

        // Persist the new order
        diffSettings.setDiffToolsOrder(savedOrder)
    }
}
