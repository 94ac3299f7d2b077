package com.android.studio.ml.backends.aicode

/** Who a turn of a code-assist conversation is from, as the server names it. */
enum class Role {
  User,
  Model;

  override fun toString(): String = name.lowercase()
}
