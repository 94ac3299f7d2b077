package com.google.tools.intellij.aiplugin.experimentation

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** An experiment flag: its name and the value it has until the flags are loaded or when unset. */
class ExperimentFlag(val name: String, val defaultValue: Boolean)

/** The values of experiment flags, from [ExperimentationCacheService]. */
@Service(Service.Level.APP)
class ExperimentationFlagsService {
  private val cache get() = ExperimentationCacheService.getInstance()

  fun getValue(flag: ExperimentFlag): Boolean = valueIn(cache.currentFlags.value, flag)

  /** Emits the flags each time they are loaded. */
  val flagsUpdates: Flow<ExperimentationCacheService.Flags>
    get() = cache.currentFlags

  internal fun valueIn(flags: ExperimentationCacheService.Flags, flag: ExperimentFlag): Boolean =
    (flags as? ExperimentationCacheService.Flags.Loaded)?.values?.get(flag.name) ?: flag.defaultValue
}

/** The value of [flag] each time it changes. */
fun ExperimentationFlagsService.nonDefaultValueUpdates(flag: ExperimentFlag): Flow<Boolean> =
  flagsUpdates.map { valueIn(it, flag) }.distinctUntilChanged()

