/*
 * Holds a single network status as a StateFlow: collectors get the current value at once and then
 * each change. Setting Error replaces any earlier error, and setting Ok clears it.
 */
package com.google.tools.intellij.aiplugin.network

import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the server could be reached lately: the last network failure, until a request succeeds. */
@Service(Service.Level.APP)
class NetworkStatusService {
  sealed interface NetworkStatus {
    object Ok : NetworkStatus

    data class Error(val exception: Exception) : NetworkStatus
  }

  private val status = MutableStateFlow<NetworkStatus>(NetworkStatus.Ok)

  val networkStatus: StateFlow<NetworkStatus> = status.asStateFlow()

  fun setNetworkStatusToError(e: Exception) {
    // StateFlow skips equal values, and Error is a data class, so setting the same exception twice
    // emits only once.
    status.value = NetworkStatus.Error(e)
  }

  fun setNetworkStatusToOk() {
    status.value = NetworkStatus.Ok
  }
}
