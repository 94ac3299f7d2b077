package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.intellij.openapi.components.Service
import javax.swing.UIManager
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Tells the chat's Swing parts to repaint when the look and feel (the theme) changes. */
@Service(Service.Level.APP)
class ColorSchemeUpdater {
  private val _updateRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
  val updateRequests: SharedFlow<Unit> = _updateRequests.asSharedFlow()

  init {
    UIManager.addPropertyChangeListener { if (it.propertyName == "lookAndFeel") _updateRequests.tryEmit(Unit) }
  }
}
