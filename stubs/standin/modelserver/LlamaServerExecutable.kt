// Stand-in for llama.cpp's llama-server executable: a launcher script that runs the stand-in model
// server's main with llama-server's arguments, and answers `--list-devices` with this machine's
// memory as its one device.
package standin.modelserver

import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.Path

object LlamaServerExecutable {
  /** Writes the `llama-server` launcher into [dir] and returns its path. */
  fun install(dir: Path): Path {
    Files.createDirectories(dir)
    val java = Path.of(System.getProperty("java.home"), "bin", "java")
    val script = dir.resolve("llama-server")
    Files.writeString(
      script,
      """
      |#!/bin/sh
      |exec "$java" -cp "${System.getProperty("java.class.path")}" standin.modelserver.LlamaServerExecutable "${'$'}@"
      |""".trimMargin(),
    )
    script.toFile().setExecutable(true)
    return script
  }

  @JvmStatic
  fun main(args: Array<String>) {
    if ("--list-devices" in args) {
      val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
      val mib = 1024L * 1024L
      println("Available devices:")
      println("  CPU: Host memory (${os.totalMemorySize / mib} MiB, ${os.freeMemorySize / mib} MiB free)")
      return
    }
    ModelServer.main(args)
  }
}
