package com.dorsator.stubs

import com.sun.net.httpserver.HttpServer
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/**
 * Stand-in for the photo server: on a loopback port, serves `/gateway/s260/<MD5>`, the thumbnail
 * (scaled so that its longer side is 260 px, as PNG) of the image in [folder] whose bytes have
 * that MD5, and only to requests whose Authorization header is [authorization]; others get 401,
 * an unknown MD5 404. Each request it sees is recorded with its headers (names in lower case).
 */
class PhotoServer(folder: File, private val authorization: String) : AutoCloseable {
    data class Request(val path: String, val headers: Map<String, String>)

    val requests = CopyOnWriteArrayList<Request>()

    private val images = folder.listFiles().orEmpty().filter { it.isFile }.associateBy { md5(it.readBytes()) }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/gateway/s260/") { exchange ->
            val headers = exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.first() }
            requests.add(Request(exchange.requestURI.path, headers))
            val image = images[exchange.requestURI.path.substringAfterLast('/')]
            val body = when {
                headers["authorization"] != authorization -> null.also { exchange.sendResponseHeaders(401, -1) }
                image == null -> null.also { exchange.sendResponseHeaders(404, -1) }
                else -> thumbnail(image)
            }
            if (body != null) {
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        start()
    }

    val url: String get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    override fun close() = server.stop(0)

    private fun thumbnail(file: File): ByteArray {
        val source = ImageIO.read(file)
        val scale = 260.0 / maxOf(source.width, source.height)
        val width = maxOf(1, (source.width * scale).toInt())
        val height = maxOf(1, (source.height * scale).toInt())
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(source, 0, 0, width, height, null)
            dispose()
        }
        return ByteArrayOutputStream().also { ImageIO.write(scaled, "png", it) }.toByteArray()
    }

    companion object {
        fun md5(bytes: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
