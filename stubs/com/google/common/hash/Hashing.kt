// Stand-in for Guava's com.google.common.hash.Hashing (with HashFunction and HashCode): SHA-256 through
// java.security.MessageDigest.
package com.google.common.hash

import java.nio.charset.Charset
import java.security.MessageDigest

object Hashing {
  @JvmStatic fun sha256(): HashFunction = HashFunction("SHA-256")
}

class HashFunction internal constructor(private val algorithm: String) {
  fun hashString(input: CharSequence, charset: Charset): HashCode =
    hashBytes(input.toString().toByteArray(charset))

  fun hashBytes(input: ByteArray): HashCode = HashCode(MessageDigest.getInstance(algorithm).digest(input))
}

class HashCode internal constructor(private val bytes: ByteArray) {
  fun asBytes(): ByteArray = bytes.copyOf()

  /** Lower-case hexadecimal, two digits a byte. */
  override fun toString(): String = bytes.joinToString("") { "%02x".format(it) }
}
