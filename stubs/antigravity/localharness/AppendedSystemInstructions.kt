// Stand-in for the local agent harness protocol's antigravity.localharness.AppendedSystemInstructions message: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

@Serializable
data class AppendedSystemInstructions(
  val customIdentity: String = "",
  val appendedSections: List<Section> = emptyList(),
) : HarnessMessage<AppendedSystemInstructions>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<AppendedSystemInstructions>(AppendedSystemInstructions()) {
    fun setCustomIdentity(value: String) = apply { message = message.copy(customIdentity = value) }
    fun addAppendedSections(value: Section) = apply { message = message.copy(appendedSections = message.appendedSections + value) }
    fun addAllAppendedSections(values: Iterable<Section>) = apply { message = message.copy(appendedSections = message.appendedSections + values) }
    val appendedSectionsCount: Int get() = message.appendedSections.size
  }

  /**
   * Section is not a HarnessMessage, unlike a nested protobuf message, so it has no toJson or
   * mergeJson of its own and gets a JSON form only inside its parent.
   */
  @Serializable
  data class Section(val title: String = "", val content: String = "") {
    class Builder {
      private var section = Section()

      fun setTitle(value: String) = apply { section = section.copy(title = value) }

      fun setContent(value: String) = apply { section = section.copy(content = value) }

      fun build(): Section = section
    }

    companion object {
      @JvmStatic fun newBuilder(): Builder = Builder()
    }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
