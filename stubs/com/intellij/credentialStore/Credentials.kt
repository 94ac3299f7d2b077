// Stand-in for the IntelliJ Platform's com.intellij.credentialStore.Credentials: a user name and
// its password.
package com.intellij.credentialStore

data class Credentials(val userName: String?, val password: String?) {
  fun getPasswordAsString(): String? = password
}
