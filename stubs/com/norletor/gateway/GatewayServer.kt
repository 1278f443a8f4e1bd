// Stand-in for the vendor's mapping server: an HTTPS file server on 127.0.0.1:443 that serves
// gateway/<path> from a folder, with the certificate of the given PKCS12 key store.
package com.norletor.gateway

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class GatewayServer(root: File, keyStore: File, password: String) : Closeable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(keyStore).use { keys.load(it, password.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password.toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keyManagers.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/gateway/") { exchange ->
            val file = File(root, exchange.requestURI.path.removePrefix("/gateway/"))
            if (file.isFile) {
                val data = file.readBytes()
                exchange.sendResponseHeaders(200, data.size.toLong())
                exchange.responseBody.use { it.write(data) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
