// Stand-in for Gson's com.google.gson.GsonBuilder: the pretty-printing option.
package com.google.gson

class GsonBuilder {
  private var prettyPrinting = false

  fun setPrettyPrinting(): GsonBuilder = apply { prettyPrinting = true }

  /** kotlinx-serialization writes no HTML escapes (`<`, `>`, `&`, `=`, `'` stay as they are). */
  fun disableHtmlEscaping(): GsonBuilder = this

  fun create(): Gson = Gson(prettyPrinting)
}
