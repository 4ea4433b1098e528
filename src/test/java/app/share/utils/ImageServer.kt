/*
 * Runs a throwaway local HTTP server for tests that share by URL. One path returns a red PNG of
 * known size and every other path returns 404, so a test can check both a good download and a
 * failing one.
 */
package app.share.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress

/** Serves one PNG that it draws, at [imageUrl], on 127.0.0.1; every other path is 404. */
class ImageServer : AutoCloseable {

    /**
     * Port 0 lets the system pick a free port, which the two URLs below read back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val imageUrl = "http://127.0.0.1:${server.address.port}/image.png"
    val missingUrl = "http://127.0.0.1:${server.address.port}/missing.png"

    init {
        // The image is drawn and encoded once, so every request gets the same 40 by 30 image.
        val png = ByteArrayOutputStream().also { picture(WIDTH, HEIGHT).compress(Bitmap.CompressFormat.PNG, 100, it) }
            .toByteArray()
        server.createContext("/") { exchange ->
            if (exchange.requestURI.path == "/image.png") {
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.use { it.write(png) }
            } else {
                // A length of -1 sends no body, so the exchange is closed directly rather than
                // through its response stream.
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
    }

    /**
     * stop(0) gives open exchanges no grace period.
     */
    override fun close() = server.stop(0)

    companion object {
        const val WIDTH = 40
        const val HEIGHT = 30

        fun picture(width: Int, height: Int): Bitmap =
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { it.eraseColor(Color.RED) }
    }
}
