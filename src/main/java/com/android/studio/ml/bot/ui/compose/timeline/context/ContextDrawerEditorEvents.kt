package com.android.studio.ml.bot.ui.compose.timeline.context

// What the context drawer does when the user opens, closes or switches editors: the context providers
// (AGENTS.md files of the current file, for one) depend on the selected file, so their rows are made anew.

suspend fun handleFileOpened(controller: ContextDrawerController) = controller.updateContextProviderDisplays()

suspend fun handleFileClosed(controller: ContextDrawerController) = controller.updateContextProviderDisplays()

suspend fun handleSelectionChanged(controller: ContextDrawerController) = controller.updateContextProviderDisplays()
