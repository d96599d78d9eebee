/*
 * Wraps the platform's default TLS socket factory so that every socket it hands out is limited to
 * TLS 1.2 and TLS 1.3. Each createSocket overload delegates to the inner factory and passes the
 * result through enableTls before returning it. Cipher suite queries go straight to the inner
 * factory.
 */
package com.payu.threeDS2.network

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class TlsSocketFactory @Throws(KeyManagementException::class, NoSuchAlgorithmException::class) constructor() : SSLSocketFactory() {
    /**
     * Passing null key managers, trust managers and random source to init makes the context use
     * the platform defaults; getInstance or init can throw the exceptions declared on the
     * constructor.
     */
    val socketFactory: SSLSocketFactory = SSLContext.getInstance("TLS").apply {
        init(null, null, null)
    }.socketFactory

    // Enables TLS 1.2 and, where supported, TLS 1.3 on SSL sockets
    fun enableTls(socket: Socket): Socket {
        if (socket is SSLSocket) {
            // Filtering the socket's own supported list keeps only versions it can use; if it
            // offers neither, the enabled list is set empty. Sockets that are not an SSLSocket are
            // returned untouched.
            socket.enabledProtocols = socket.supportedProtocols
                .filter { it == "TLSv1.2" || it == "TLSv1.3" }
                .toTypedArray()
        }
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        enableTls(socketFactory.createSocket(socket, host, port, autoClose))

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String, port: Int): Socket =
        enableTls(socketFactory.createSocket(host, port))

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        enableTls(socketFactory.createSocket(host, port, localHost, localPort))

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket =
        enableTls(socketFactory.createSocket(host, port))

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        enableTls(socketFactory.createSocket(address, port, localAddress, localPort))

    override fun getDefaultCipherSuites(): Array<String> = socketFactory.defaultCipherSuites
    override fun getSupportedCipherSuites(): Array<String> = socketFactory.supportedCipherSuites
    @Throws(IOException::class)
    override fun createSocket(): Socket = enableTls(socketFactory.createSocket())
}
