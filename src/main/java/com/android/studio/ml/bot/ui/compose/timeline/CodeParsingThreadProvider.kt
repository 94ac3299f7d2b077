package com.android.studio.ml.bot.ui.compose.timeline

import com.intellij.openapi.components.Service
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

/** One thread on which code blocks of answers are parsed, one after another. */
@Service(Service.Level.APP)
class CodeParsingThreadProvider {
  val codeParsingSingleThreadDispatcher: CoroutineDispatcher =
    Executors.newSingleThreadExecutor { Thread(it, "Code block parsing").apply { isDaemon = true } }
      .asCoroutineDispatcher()
}
