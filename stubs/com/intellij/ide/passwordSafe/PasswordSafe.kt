// Stand-in for the IntelliJ Platform's com.intellij.ide.passwordSafe.PasswordSafe: the password
// store. Secrets live in their own file under the config folder, readable by the owner only, apart
// from the settings files.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

class PasswordSafe(private val file: Path) {
  @Synchronized
  fun get(attributes: CredentialAttributes): Credentials? =
    load().getProperty(attributes.serviceName)?.let { Credentials(attributes.userName, it) }

  fun getPassword(attributes: CredentialAttributes): String? = get(attributes)?.password

  /** Stores [credentials] under [attributes]; null removes them. */
  @Synchronized
  fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    val properties = load()
    val password = credentials?.password
    if (password == null) properties.remove(attributes.serviceName) else properties.setProperty(attributes.serviceName, password)
    Files.createDirectories(file.parent)
    if (!Files.exists(file)) {
      Files.createFile(file)
      runCatching { Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------")) }
    }
    Files.newBufferedWriter(file).use { properties.store(it, null) }
  }

  fun setPassword(attributes: CredentialAttributes, password: String?) =
    set(attributes, password?.let { Credentials(attributes.userName, it) })

  private fun load(): Properties =
    Properties().apply { if (Files.exists(file)) Files.newBufferedReader(file).use { load(it) } }

  companion object {
    @JvmStatic
    val instance: PasswordSafe by lazy { PasswordSafe(PathManager.getSystemDir().resolve("credentials.properties")) }
  }
}
