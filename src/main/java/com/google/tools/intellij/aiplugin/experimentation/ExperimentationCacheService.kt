package com.google.tools.intellij.aiplugin.experimentation

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The experiment flags of this installation. There is no experiment server here: the values are
 * read from system properties `aiplugin.experiment.NAME` when the cache loads.
 */
@Service(Service.Level.APP)
class ExperimentationCacheService {
  sealed interface Flags {
    /** Nothing loaded yet: every flag has its default. */
    object Defaults : Flags

    /** The loaded values, by flag name. */
    data class Loaded(val values: Map<String, Boolean>) : Flags
  }

  private val flags = MutableStateFlow<Flags>(Flags.Defaults)

  val currentFlags: StateFlow<Flags> = flags.asStateFlow()

  init {
    load()
  }

  /** Reads the flag values again. */
  fun load() {
    val prefix = "aiplugin.experiment."
    flags.value = Flags.Loaded(
      System.getProperties().stringPropertyNames().filter { it.startsWith(prefix) }
        .associate { it.removePrefix(prefix) to System.getProperty(it).toBoolean() }
    )
  }

  companion object {
    @JvmStatic fun getInstance(): ExperimentationCacheService = service()
  }
}
