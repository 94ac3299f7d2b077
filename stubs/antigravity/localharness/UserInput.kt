// Stand-in for the local agent harness protocol's antigravity.localharness.UserInput message: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable
import com.google.protobuf.ByteString

/**
 * Collects a user input as a list of parts, which addParts and addAllParts append to in order.
 * Part.Builder keeps only the last setText or setMedia, because each call builds a fresh Part,
 * whereas Media.Builder copies, so both of its fields stay set.
 */
@Serializable
data class UserInput(
  val parts: List<Part> = emptyList(),
) : HarnessMessage<UserInput>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<UserInput>(UserInput()) {
    fun addParts(value: Part) = apply { message = message.copy(parts = message.parts + value) }
    fun addAllParts(values: Iterable<Part>) = apply { message = message.copy(parts = message.parts + values) }
    val partsCount: Int get() = message.parts.size
  }

  @Serializable
  data class Part(val text: String? = null, val media: Media? = null) {
    class Builder {
      private var part = Part()

      fun setText(value: String) = apply { part = Part(text = value) }

      fun setMedia(value: Media) = apply { part = Part(media = value) }

      fun build(): Part = part
    }

    companion object {
      @JvmStatic fun newBuilder(): Builder = Builder()
    }
  }

  @Serializable
  data class Media(val mimeType: String = "", val data: ByteString = ByteString.EMPTY) {
    class Builder {
      private var media = Media()

      fun setMimeType(value: String) = apply { media = media.copy(mimeType = value) }

      fun setData(value: ByteString) = apply { media = media.copy(data = value) }

      fun build(): Media = media
    }

    companion object {
      @JvmStatic fun newBuilder(): Builder = Builder()
    }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
