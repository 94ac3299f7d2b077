// Stand-in for the IntelliJ Platform's com.intellij.credentialStore.CredentialAttributes: names a
// secret in the password store.
package com.intellij.credentialStore

data class CredentialAttributes(val serviceName: String, val userName: String? = null)
