// Stand-in for the code-assist server protocol's com.google.gca.aicode.Type message: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import kotlinx.serialization.Serializable

@Serializable
enum class Type {
  TYPE_UNSPECIFIED,
  STRING,
  NUMBER,
  INTEGER,
  BOOLEAN,
  ARRAY,
  OBJECT,
}
