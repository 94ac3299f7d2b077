// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.CompleteCodeClientEvent: a client event on a code completion (only its revision states are used); a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

class CompleteCodeClientEvent {
  class UserRevision {
    enum class RevisionState {
      CURSOR_OUT_OF_ACCEPTED_RANGE_FOR_FIRST_TIME, TIME_10S_AFTER_ACCEPTANCE, TIME_1M_AFTER_ACCEPTANCE,
      TIME_5M_AFTER_ACCEPTANCE, TIME_10M_AFTER_ACCEPTANCE,
    }
  }
}
