// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.DoConversationClientEvent: feedback or an interaction on a chat answer; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import kotlinx.serialization.Serializable

/**
 * Holds chat feedback and interactions in mutable fields; unlike generated protobuf code, each
 * build() and each setter taking a builder store the builder's own object rather than a copy, so
 * editing a builder afterwards changes messages already built, and unset nested messages read as
 * null, not default instances.
 */
@Serializable
class DoConversationClientEvent : GeneratedMessageV3() {
  var userFeedback: UserFeedback? = null
  var userInteraction: UserInteraction? = null

  override fun toJson() = JSON.encodeToString(serializer(), this)

  @Serializable
  class UserFeedback {
    /** The raw number of the sentiment: 0 unspecified, 1 positive, 2 negative. */
    var sentiment: Int = 0
    var userInput: UserInput? = null

    @Serializable
    class UserInput {
      var comment: String? = null
      var issueType: IssueType? = null

      enum class IssueType { ISSUE_TYPE_UNSPECIFIED, INACCURATE, NOT_HELPFUL, HARMFUL, OTHER }

      class Builder internal constructor(internal val m: UserInput = UserInput()) {
        fun setComment(value: String) = apply { m.comment = value }
        fun setIssueType(value: IssueType) = apply { m.issueType = value }
        fun build() = m
      }

      companion object {
        @JvmStatic fun newBuilder() = Builder()
      }
    }

    class Builder internal constructor(internal val m: UserFeedback = UserFeedback()) {
      fun setSentimentValue(value: Int) = apply { m.sentiment = value }
      fun setUserInput(value: UserInput.Builder) = apply { m.userInput = value.build() }
      fun build() = m
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  @Serializable
  class UserInteraction {
    var interactionType: InteractionType = InteractionType.INTERACTION_TYPE_UNSPECIFIED

    enum class InteractionType { INTERACTION_TYPE_UNSPECIFIED, COPY_CODE }

    class Builder internal constructor(internal val m: UserInteraction = UserInteraction()) {
      fun setInteractionType(value: InteractionType) = apply { m.interactionType = value }
      fun build() = m
    }

    companion object {
      @JvmStatic fun newBuilder() = Builder()
    }
  }

  class Builder internal constructor(internal val m: DoConversationClientEvent = DoConversationClientEvent()) {
    fun setUserFeedback(value: UserFeedback.Builder) = apply { m.userFeedback = value.build() }
    fun setUserInteraction(value: UserInteraction.Builder) = apply { m.userInteraction = value.build() }
    fun build() = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
