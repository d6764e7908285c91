package org.welmenix.invest.data

import io.ktor.http.Url

/**
 * The one setting that sends outside URLs to this machine: with the JVM system property
 * `aya.hosts` set (e.g. `http://127.0.0.1:8080`), `https://HOST/PATH` is requested as
 * `$aya.hosts/HOST/PATH`. Unset, every URL stays as it is.
 */
object Hosts {
    private fun base(): String? = System.getProperty("aya.hosts")?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    fun map(url: String): String {
        val base = base() ?: return url
        return if (url.startsWith("https://")) base + "/" + url.removePrefix("https://") else url
    }

    /** The host [url] is meant for: HOST for a mapped `$aya.hosts/HOST/PATH`, else its own host. */
    fun hostOf(url: Url): String {
        val base = base()?.let { Url(it) }
        if (base == null || url.host != base.host || url.port != base.port) return url.host
        return url.pathSegments.firstOrNull { it.isNotEmpty() } ?: url.host
    }
}
