// Stand-in for Gson's com.google.gson.GsonBuilder: the pretty-printing option.
package com.google.gson

class GsonBuilder {
  private var prettyPrinting = false

  fun setPrettyPrinting(): GsonBuilder = apply { prettyPrinting = true }

  fun create(): Gson = Gson(prettyPrinting)
}
