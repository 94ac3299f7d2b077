// Stand-in for the generated client model of the cloud code-assist API (cloudcode-pa v1internal): the JSON
// form its messages are written in (the API client's GenericJson.toPrettyString).
package com.google.api.services.cloudcode_pa.v1internal.model

import kotlinx.serialization.json.Json

internal val codeAssistJson = Json { ignoreUnknownKeys = true; explicitNulls = false; prettyPrint = true; encodeDefaults = false }
