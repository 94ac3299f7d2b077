// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.AIDAInferenceLanguage: the programming language of a request; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

enum class AIDAInferenceLanguage { UNSPECIFIED, KOTLIN, JAVA, XML, GRADLE, C, CPP, GROOVY, DART, MARKDOWN, PROTO }
