// Stand-in for the IntelliJ Platform's com.intellij.ide.BrowserUtil: opens the desktop browser;
// where there is none (or with system property standin.browser=fetch) it loads the page itself,
// following redirects, as a plain browser that shows nothing.
package com.intellij.ide

import java.awt.Desktop
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

object BrowserUtil {
  /** The URLs opened, newest last. */
  val opened = java.util.concurrent.CopyOnWriteArrayList<String>()

  @JvmStatic
  fun browse(url: String) {
    opened += url
    val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
    if (System.getProperty("standin.browser") != "fetch" && desktop?.isSupported(Desktop.Action.BROWSE) == true) {
      desktop.browse(URI(url))
    } else {
      Thread {
        runCatching {
          HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build()
            .send(HttpRequest.newBuilder(URI(url)).GET().build(), HttpResponse.BodyHandlers.discarding())
        }
      }.start()
    }
  }

  @JvmStatic fun browse(uri: URI) = browse(uri.toString())

  @JvmStatic fun open(url: String) = browse(url)
}
