/*
 * Holds navigation route patterns and builds matching concrete paths, URL-encoding free-text
 * arguments so a slash in a title or name stays inside one path segment.
 */
package org.welmenix.invest.ui

import android.net.Uri

object Routes {
    const val HOME = "home"
    const val ONBOARDING = "onboarding"
    const val LOGIN = "login"
    const val INDUSTRIES = "industries"
    const val INDUSTRY = "industry/{id}/{name}"
    const val SCREENER = "screener"
    const val XHISTORY = "xhistory/{convId}"
    const val USAGE = "usage"
    const val READER = "reader/{docId}/{convId}/{title}/{mime}/{badge}"
    const val GENERAL = "general"
    fun reader(docId: String, convId: String, title: String, mime: String, badge: String): String {
        fun enc(s: String) = Uri.encode(s)
        // A blank mime or badge becomes "x" so no segment is empty; docId and convId go in
        // unencoded.
        return "reader/$docId/$convId/${enc(title)}/${enc(mime.ifBlank { "x" })}/${enc(badge.ifBlank { "x" })}"
    }
    fun industry(id: String, name: String) = "industry/$id/${Uri.encode(name)}"
}
