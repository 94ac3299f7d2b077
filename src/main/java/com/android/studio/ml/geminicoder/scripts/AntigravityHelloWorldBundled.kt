/*
 * Starts a language server from the bundled binary instead of connecting to an existing one. The
 * bundled environment runs in a coroutine scope created here. The script then sends one prompt
 * without blocking and prints the streamed simplified steps. On the success path, the finally
 * block closes the client and cancels the scope. Command-line arguments are not read.
 */
package com.android.studio.ml.geminicoder.scripts

import com.android.studio.ml.geminicoder.sdk.AgentConfig
import com.android.studio.ml.geminicoder.sdk.AntigravitySDKClient
import com.android.studio.ml.geminicoder.sdk.EnvironmentConfig
import com.android.studio.ml.geminicoder.sdk.LanguageServerCreationConfig
import com.android.studio.ml.geminicoder.sdk.StudioBundledEnvironment
import com.exafunction.codeium.Model
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {

  println("Starting Language Server from Bundled binary...")

  // Uses the default creation settings, so no address or token is supplied.
  val lsConfig = LanguageServerCreationConfig()

  // This scope belongs to the bundled environment and is cancelled in the finally block.
  val scope = CoroutineScope(Job())

  val envConfig = EnvironmentConfig(
    languageServer = lsConfig,
    studioBundledEnvironment = StudioBundledEnvironment(
      coroutineScope = scope
    )
  )

  // Declared outside try so finally can reach it. If the constructor throws, it stays null and the
  // safe call skips close.
  var client: AntigravitySDKClient? = null
  try {
    client = AntigravitySDKClient(envConfig)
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
    // Returns before the reply arrives, and the reply is then read from the step stream below.
    conversation.send("please just reply with hello world", blocking = false)

    // Handle trajectory updates (streaming)
    println("\nReceiving Trajectory Stream:")
    // Blocks main until the step flow completes, so cleanup starts only after every step has
    // printed.
    runBlocking {
      conversation.receiveSimplifiedSteps().collect { step ->
        println(step)
      }
    }

    println("Done.")

  } catch (e: Exception) {
    System.err.println("Error running Antigravity SDK script: ${e.message}")
    e.printStackTrace()
    exitProcess(1)
  } finally {
    println("Cleaning up resources...")
    client?.close()
    // The scope is cancelled after the client has been closed.
    scope.cancel()
  }
}
