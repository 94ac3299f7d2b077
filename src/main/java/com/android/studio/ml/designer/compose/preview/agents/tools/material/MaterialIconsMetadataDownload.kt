package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.android.tools.idea.material.icons.metadata.MaterialIconsMetadata
import com.google.gson.Gson
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.datamodel.tools.Response
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** The JSON the Material symbol tools answer with. */
internal val GSON = Gson()

/** Where the Material Symbols metadata is read from (setting `material.icons.metadata.url`). */
internal val materialIconsMetadataUrl: String
  get() = System.getProperty("material.icons.metadata.url", "https://fonts.google.com/metadata/icons")

/** Downloads and parses the Material Symbols metadata; throws when it cannot be had. */
internal fun downloadAndParseMetadataBlocking(): MaterialIconsMetadata {
  val response =
    HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(materialIconsMetadataUrl)).GET().build(), HttpResponse.BodyHandlers.ofString())
  check(response.statusCode() == 200) { "Could not download the Material Symbols metadata (HTTP ${response.statusCode()})" }
  return MaterialIconsMetadata.parse(response.body().reader())
}

/** Sets the step's response (the tools of this package call it so). */
internal fun MutableToolCallStep.setResponse(response: Response) {
  this.response = response
}
