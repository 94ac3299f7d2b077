/*
 * Turns an image file into painter state: a cold flow emits Loading, reads and decodes the file on
 * the IO dispatcher, then emits Loaded or Failed, and toPainterStateFlow starts it at once in a
 * scope.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import org.jetbrains.compose.resources.decodeToImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn

/** The image file at [path] as a painter: Loading, then Loaded or Failed. */
fun loadPainterAsyncFlow(path: Path): Flow<LoadablePainter> =
  flow {
    emit(LoadablePainter.Loading)
    // Read and decode errors both end as Failed instead of being thrown, because mapCatching also
    // guards the decode step.
    emit(
      runCatching { Files.readAllBytes(path) }
        .mapCatching { bytes -> LoadablePainter.Loaded(BitmapPainter(bytes.decodeToImageBitmap()), bytes) }
        .getOrElse { LoadablePainter.Failed(it) }
    )
  }.flowOn(Dispatchers.IO)

fun Flow<LoadablePainter>.toPainterStateFlow(scope: CoroutineScope): StateFlow<LoadablePainter> =
  stateIn(scope, SharingStarted.Eagerly, LoadablePainter.Loading)
