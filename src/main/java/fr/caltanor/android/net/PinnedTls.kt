package fr.caltanor.android.net

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Clients HTTP/WebSocket : vers le PC, TLS épinglé sur l'empreinte SHA-256 du certificat
 * donnée par l'appairage (le PC a un certificat auto-signé) ; vers le relais, TLS ordinaire.
 */
object PinnedTls {
    private val public by lazy { OkHttpClient() }

    fun publicClient(): OkHttpClient = public

    /** [fingerprint] : SHA-256 du certificat (DER) en hexadécimal, « : » et casse ignorés. */
    fun client(fingerprint: String): OkHttpClient {
        val expected = fingerprint.replace(":", "").lowercase()
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                throw CertificateException("Pas de certificat client")

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val leaf = chain.firstOrNull() ?: throw CertificateException("Aucun certificat")
                val actual = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                    .joinToString("") { "%02x".format(it) }
                if (actual != expected) throw CertificateException("Certificat inattendu pour ce PC")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }
        // The pin identifies the PC, whatever address it is reached at.
        return public.newBuilder()
            .sslSocketFactory(tls.socketFactory, trust)
            .hostnameVerifier { _, _ -> true }
            .build()
    }
}
