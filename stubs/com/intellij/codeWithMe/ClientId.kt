// Stand-in for the IntelliJ Platform's com.intellij.codeWithMe.ClientId: the one local client.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("Host")

    @get:JvmName("currentOrNullValue") val currentOrNull: ClientId? get() = localId

    @JvmStatic fun getCurrentOrNull(): ClientId? = localId

    val current: ClientId get() = localId
  }
}
