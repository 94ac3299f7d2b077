// Stand-in for the IntelliJ Platform's com.intellij.platform.util.coroutines.flow.mapStateIn.
package com.intellij.platform.util.coroutines.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** A StateFlow of [transform] of this flow's values, kept in [scope]. */
fun <T, R> StateFlow<T>.mapStateIn(scope: CoroutineScope, started: SharingStarted = SharingStarted.Eagerly, transform: (T) -> R): StateFlow<R> =
  map(transform).stateIn(scope, started, transform(value))
