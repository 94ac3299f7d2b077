// Stand-in for the IntelliJ Platform's com.intellij.openapi.progress.currentThreadCoroutineScope: the scope an
// action's work runs in (the application's here).
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope

fun currentThreadCoroutineScope(): CoroutineScope = standin.ide.StandInIde.application().childScope()
