// Stand-in for the Gemini API's image generation, added to the stand-in model server:
// POST /v1beta/models/{model}:generateContent for the image models answers with one text part and one PNG
// (inline data) drawn from the request: the size the prompt names ("W*H pixels", else 256*256), a
// background colour taken from the prompt's text and a solid circle in its middle.
package standin.modelserver

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object GeminiImageProtocol {
  val MODELS = listOf("gemini-2.5-flash-image", "gemini-3-pro-image-preview")

  fun install(server: ModelServer) {
    for (model in MODELS) server.addRoute("POST", "/v1beta/models/$model:generateContent", ::generate)
  }

  private fun generate(request: StandInRequest): StandInResponse {
    val text =
      Json.parseToJsonElement(request.body).jsonObject["contents"]?.jsonArray.orEmpty()
        .flatMap { it.jsonObject["parts"]?.jsonArray.orEmpty() }
        .mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.content }
        .joinToString("\n")
    val size = Regex("(\\d+)\\s*[*x]\\s*(\\d+) pixels").find(text)?.destructured
    val width = size?.component1()?.toIntOrNull()?.coerceIn(1, 2048) ?: 256
    val height = size?.component2()?.toIntOrNull()?.coerceIn(1, 2048) ?: 256
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply {
      color = Color(text.hashCode() and 0xFFFFFF)
      fillRect(0, 0, width, height)
      color = Color.WHITE
      val d = minOf(width, height) / 2
      fillOval((width - d) / 2, (height - d) / 2, d, d)
      dispose()
    }
    val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    val body =
      buildJsonObject {
        putJsonArray("candidates") {
          add(buildJsonObject {
            putJsonObject("content") {
              put("role", "model")
              putJsonArray("parts") {
                add(buildJsonObject { put("text", "Image of ${width}x$height for: ${text.lineSequence().firstOrNull().orEmpty()}") })
                add(buildJsonObject { putJsonObject("inlineData") { put("mimeType", "image/png"); put("data", Base64.getEncoder().encodeToString(png)) } })
              }
            }
          })
        }
      }
    return StandInResponse(body = body.toString())
  }
}
