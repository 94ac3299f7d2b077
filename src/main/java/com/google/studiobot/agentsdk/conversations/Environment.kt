package com.google.studiobot.agentsdk.conversations

import com.google.studiobot.agentsdk.harness.ToolCallProcessorImpl
import com.google.studiobot.agentsdk.tools.InvocationContext
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.studiobot.agentsdk.trajectory.Step
import com.google.studiobot.agentsdk.trajectory.TrajectoryImpl
import com.google.studiobot.agentsdk.trajectory.UserLogStepImpl
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.project.Project

/** What a slash command works on: the conversation's trajectory, tools and model. */
interface Environment {
  val project: Project
  val context: InvocationContext
  val runtimeEnvironment: AgentEnvironment

  fun getTools(): List<Tool<*>>

  fun getTrajectory(): TrajectoryImpl

  fun getModel(): ModelApi?

  fun stepIdProvider(): () -> String

  /** Shows the command the user typed. */
  fun emitQuestion(query: String)

  /** Shows the command's answer. */
  fun emitAnswer(message: String, severity: Severity)

  fun emitQuestionAndAnswer(query: String, answer: String, severity: Severity) {
    emitQuestion(query)
    emitAnswer(answer, severity)
  }

  fun addTrajectoryStep(step: Step)

  fun clearTrajectory()
}

val Environment.trajectory: TrajectoryImpl
  get() = getTrajectory()

val Environment.tools: List<Tool<*>>
  get() = getTools()

class EnvironmentImpl(
  @get:JvmName("trajectoryImpl") val trajectory: TrajectoryImpl,
  override val context: InvocationContext,
  private val toolCallProcessor: ToolCallProcessorImpl,
  override val runtimeEnvironment: AgentEnvironment,
) : Environment {
  val eventDispatcher: (ConversationEvent) -> Unit
    get() = context.eventDispatcher

  override val project: Project
    get() = context.project

  override fun getTools(): List<Tool<*>> = toolCallProcessor.toolList.toList()

  override fun getTrajectory(): TrajectoryImpl = trajectory

  override fun getModel(): ModelApi? = context.model

  override fun stepIdProvider(): () -> String = trajectory::newStepId

  override fun emitQuestion(query: String) {
    trajectory.addStep(UserLogStepImpl(trajectory.newStepId(), Severity.INFO, query, QUESTION_LOG_TYPE))
  }

  override fun emitAnswer(message: String, severity: Severity) {
    trajectory.addStep(UserLogStepImpl(trajectory.newStepId(), severity, message, ANSWER_LOG_TYPE))
  }

  override fun addTrajectoryStep(step: Step) {
    trajectory.addStep(step)
  }

  override fun clearTrajectory() {
    trajectory.clear()
  }

  suspend fun handleToolCall(step: MutableToolCallStep) {
    toolCallProcessor.handleToolCall(trajectory, step, context)
  }

  companion object {
    const val QUESTION_LOG_TYPE = "slash_command_question"
    const val ANSWER_LOG_TYPE = "slash_command_answer"
  }
}
