/*
 * Connects from the command line to a language server that is already running on a local port,
 * authenticating with the given CSRF token. It then creates an agent and a conversation, sends one
 * prompt without blocking, and prints each simplified step as it streams back. On success it
 * closes the client. Any exception prints the error and ends the process with exit code 1.
 */
package com.android.studio.ml.geminicoder.scripts

import com.android.studio.ml.geminicoder.sdk.AgentConfig
import com.android.studio.ml.geminicoder.sdk.AntigravitySDKClient
import com.android.studio.ml.geminicoder.sdk.EnvironmentConfig
import com.android.studio.ml.geminicoder.sdk.LanguageServerConnectionConfig
import com.exafunction.codeium.Model
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  if (args.size < 2) {
    System.err.println("Usage: AntigravityHelloWorldKt <port> <csrfToken>")
    exitProcess(1)
  }

  // A non-numeric port such as "abc" yields null from toIntOrNull, so the script exits with code
  // 1.
  val port = args[0].toIntOrNull() ?: run {
    System.err.println("Invalid port number: ${args[0]}")
    exitProcess(1)
  }
  
  val csrfToken = args[1]
  // The same localhost address serves as both the public address and the localhost override.
  val address = "localhost:$port"

  println("Connecting to Language Server at $address...")
  
  val lsConfig = LanguageServerConnectionConfig(
    publicAddress = address,
    localhostAddressOverride = address,
    apiKey = csrfToken
  )

  val envConfig = EnvironmentConfig(
    languageServer = lsConfig
  )

  try {
    val client = AntigravitySDKClient(envConfig)
    client.connect()
    println("Successfully connected to Language Server.")

    // Create Agent
    val agent = client.agent(
      config = AgentConfig(
        model = Model.MODEL_PLACEHOLDER_M18
      )
    )

    // Create Conversation
    val conversation = agent.conversation()

    // Send prompt
    println("Sending 'hello world' prompt (streaming)...")
    // With blocking = false the call returns before the reply arrives, and the reply is then read
    // from the step stream below.
    conversation.send("please just reply with hello world", blocking = false)

    // Handle trajectory updates (streaming)
    println("\nReceiving Trajectory Stream:")
    // runBlocking keeps main waiting until the step flow completes, so close runs only after the
    // whole stream has printed.
    runBlocking {
      conversation.receiveSimplifiedSteps().collect { step ->
        println(step)
      }
    }

    // Cleanup
    client.close()
    println("Done.")

  } catch (e: Exception) {
    System.err.println("Error running Antigravity SDK script: ${e.message}")
    e.printStackTrace()
    exitProcess(1)
  }
}
