package com.google.studiobot.agentsdk.conversations

/** The conversation whose turns run through its [ConversationDelegate]; see [TopLevelConversation]. */
typealias DefaultConversation = TopLevelConversation
