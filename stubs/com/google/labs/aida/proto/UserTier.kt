// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.UserTier: the user tier of a request; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

enum class UserTier { USER_TIER_UNSPECIFIED, TESTERS, BETA, PUBLIC }
