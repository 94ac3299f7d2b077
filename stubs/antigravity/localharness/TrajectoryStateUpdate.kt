// Stand-in for the local agent harness protocol's antigravity.localharness.TrajectoryStateUpdate message: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

@Serializable
data class TrajectoryStateUpdate(
  val state: State = State.STATE_UNSPECIFIED,
) : HarnessMessage<TrajectoryStateUpdate>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<TrajectoryStateUpdate>(TrajectoryStateUpdate()) {
    fun setState(value: State) = apply { message = message.copy(state = value) }
  }

  @Serializable
  enum class State {
    STATE_UNSPECIFIED,
    STATE_RUNNING,
    STATE_IDLE,
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
