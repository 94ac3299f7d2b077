// Stand-in for the IntelliJ Platform's ExternalSystemTaskId and ExternalSystemTaskType: the id of
// a task run by an external build system (sync, build...).
package com.intellij.openapi.externalSystem.model.task

enum class ExternalSystemTaskType {
  RESOLVE_PROJECT,
  EXECUTE_TASK,
  REFRESH_TASKS_LIST,
}

class ExternalSystemTaskId private constructor(private val type: ExternalSystemTaskType, val id: Long) {
  fun getType(): ExternalSystemTaskType = type

  override fun toString(): String = "${type.name}:$id"

  companion object {
    private var next = 0L

    @JvmStatic @Synchronized fun create(type: ExternalSystemTaskType): ExternalSystemTaskId = ExternalSystemTaskId(type, ++next)
  }
}
