// Stand-in for the app-list server, which cannot be had here: a small HTTP server on localhost, at
// the port of BuildConfig.LIST_URL, serving the files of one folder (by default stubs/: the list
// apps.json and the thumb pictures that it names).
package stubs

import com.dordemex.base.BuildConfig
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL

fun startListServer(folder: File = File("stubs")): HttpServer =
    HttpServer.create(InetSocketAddress("localhost", URL(BuildConfig.LIST_URL).port), 0).apply {
        createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { file.inputStream().use { input -> input.copyTo(it) } }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        start()
    }
