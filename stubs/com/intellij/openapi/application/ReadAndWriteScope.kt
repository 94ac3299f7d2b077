// Stand-in for the IntelliJ Platform's com.intellij.openapi.application.ReadAndWriteScope and ReadResult: a read part
// that ends with a value or with a write (run at once here).
package com.intellij.openapi.application

interface ReadAndWriteScope {
  fun <T> value(value: T): ReadResult<T> = ReadResult.Value(value)

  fun <T> writeAction(action: () -> T): ReadResult<T> = ReadResult.WriteAction(action)
}

sealed interface ReadResult<T> {
  class Value<T>(val value: T) : ReadResult<T>

  class WriteAction<T>(val action: () -> T) : ReadResult<T>
}

/** Runs the read part, then its write part if it ended with one. */
suspend fun <T> readAndWriteAction(action: ReadAndWriteScope.() -> ReadResult<T>): T =
  when (val result = object : ReadAndWriteScope {}.action()) {
    is ReadResult.Value -> result.value
    is ReadResult.WriteAction -> result.action()
  }

suspend fun <T> constrainedReadAndWriteAction(vararg constraints: ReadConstraint, action: ReadAndWriteScope.() -> ReadResult<T>): T = readAndWriteAction(action)

fun <T> runReadActionBlocking(action: () -> T): T = action()
