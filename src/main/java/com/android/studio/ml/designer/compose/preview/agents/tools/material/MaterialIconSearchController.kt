package com.android.studio.ml.designer.compose.preview.agents.tools.material

import androidx.compose.runtime.mutableStateMapOf
import com.google.studiobot.ui.api.PayloadController
import java.awt.image.BufferedImage
import java.net.URI
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the images of the symbols offered in a [SymbolChoiceGrid], once per symbol and variant,
 * from the address of setting `material.symbols.image.url` (`{name}` and `{variant}` replaced).
 */
class MaterialIconSearchController : PayloadController {
  /** The loaded images by symbol name, with the variant they were loaded for. */
  val optionImages = mutableStateMapOf<String, Pair<BufferedImage, String>>()

  /** The symbols whose image could not be loaded. */
  val optionLoadFailures = mutableStateMapOf<String, Boolean>()

  suspend fun fetchOptionImageIfNeeded(name: String, varString: String) {
    if (optionImages[name]?.second == varString || optionLoadFailures[name] == true) return
    val image =
      withContext(Dispatchers.IO) {
        runCatching {
          val url = symbolImageUrl.replace("{name}", name).replace("{variant}", varString)
          URI(url).toURL().openStream().use { ImageIO.read(it) }
        }.getOrNull()
      }
    if (image != null) optionImages[name] = image to varString else optionLoadFailures[name] = true
  }

  private val symbolImageUrl: String
    get() = System.getProperty("material.symbols.image.url", "https://fonts.gstatic.com/s/i/short-term/release/materialsymbolsoutlined/{name}/{variant}/48px.png")
}
