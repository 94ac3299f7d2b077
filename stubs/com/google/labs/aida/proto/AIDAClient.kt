// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.AIDAClient: the calling client; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

enum class AIDAClient { CLIENT_UNSPECIFIED, ANDROID_STUDIO, GENERAL, ANDROID_STUDIO_TESTERS }
