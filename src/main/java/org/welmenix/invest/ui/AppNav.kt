/*
 * Decides the first screen from the onboarding flag and login state, then hosts every route in one
 * navigation graph. Each route maps its arguments to a screen and gives it callbacks that push,
 * pop or replace entries on the shared controller. Onboarding, login and logout clear their own
 * entry from the back stack, so the user cannot go back to them. Three screens open a document
 * through toReader, which packs the document into the reader route. An offline bar is layered over
 * all routes.
 */
package org.welmenix.invest.ui

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import org.welmenix.invest.data.Document
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.ui.account.UsageScreen
import org.welmenix.invest.ui.auth.LoginScreen
import org.welmenix.invest.ui.components.OfflineBar
import org.welmenix.invest.ui.docs.ReaderScreen
import org.welmenix.invest.ui.onboarding.OnboardingScreen
import org.welmenix.invest.ui.research.GeneralResearchScreen
import org.welmenix.invest.ui.research.IndustriesScreen
import org.welmenix.invest.ui.research.IndustryWorkbenchScreen
import org.welmenix.invest.ui.screener.ScreenerScreen
import org.welmenix.invest.ui.xpulse.XDigestHistoryScreen

/** The whole app: auth-gated routes. Starts at onboarding on first launch,
 *  then home if logged in, login otherwise. */
@Composable
fun AppNav() {
    val nav = rememberNavController()
    val container = ServiceLocator
    val tokenStore = container.tokenStore
    // Onboarding is checked before login, so a logged-in user who has not seen onboarding still
    // starts there; after that, a valid session starts at home and anything else starts at login.
    val startRoute = when {
        !tokenStore.onboardingSeen -> "onboarding"
        container.auth.isLoggedIn() -> "home"
        else -> "login"
    }

    Box(Modifier.fillMaxSize()) {
        NavHost(navController = nav, startDestination = startRoute) {
            composable("onboarding") {
                // The flag is set before navigating, so a later launch skips onboarding; the
                // target is chosen again from the current login state.
                OnboardingScreen(onDone = {
                    tokenStore.onboardingSeen = true
                    nav.navigate(if (container.auth.isLoggedIn()) "home" else "login") {
                        // Inclusive popUpTo removes onboarding itself, so Back from the next
                        // screen leaves the app rather than reopening onboarding.
                        popUpTo("onboarding") { inclusive = true }
                    }
                })
            }
            composable("login") {
                LoginScreen(onLoggedIn = {
                    nav.navigate("home") { popUpTo("login") { inclusive = true } }
                })
            }
            composable("home") {
                HomeScreen(
                    onOpenReport = { doc -> nav.toReader(doc, doc.conversationId ?: "") },
                    onOpenScreener = { nav.navigate("screener") },
                    onOpenIndustries = { nav.navigate("industries") },
                    onOpenUsage = { nav.navigate("usage") },
                    onOpenXHistory = { convId -> nav.navigate("xhistory/$convId") },
                    onLogout = {
                        container.auth.logout()
                        nav.navigate("login") { popUpTo("home") { inclusive = true } }
                    },
                )
            }
            // All five segments are required path arguments, so toReader must supply a value for
            // each.
            composable(
                "reader/{docId}/{convId}/{title}/{mime}/{badge}",
                arguments = listOf(
                    navArgument("docId") { type = NavType.StringType },
                    navArgument("convId") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType },
                    navArgument("mime") { type = NavType.StringType },
                    navArgument("badge") { type = NavType.StringType },
                ),
            ) { entry ->
                val a = entry.arguments
                // Title, mime and badge go through Uri.decode, while docId and convId are passed
                // on as read; any argument that is missing becomes an empty string.
                ReaderScreen(
                    docId = a?.getString("docId") ?: "",
                    conversationId = a?.getString("convId") ?: "",
                    title = Uri.decode(a?.getString("title") ?: ""),
                    mime = Uri.decode(a?.getString("mime") ?: ""),
                    onBack = { nav.popBackStack() },
                    badge = Uri.decode(a?.getString("badge") ?: ""),
                )
            }
            composable("screener") { ScreenerScreen(onBack = { nav.popBackStack() }) }
            composable("usage") { UsageScreen(onBack = { nav.popBackStack() }) }
            composable(
                "xhistory/{convId}",
                arguments = listOf(navArgument("convId") { type = NavType.StringType }),
            ) { entry ->
                XDigestHistoryScreen(
                    conversationId = entry.arguments?.getString("convId") ?: "",
                    onBack = { nav.popBackStack() },
                    onOpenReport = { doc, convId -> nav.toReader(doc, convId) },
                )
            }
            // Neither route passes a back callback, unlike the other pushed screens.
            composable("general") {
                GeneralResearchScreen(
                    onOpenScreener = { nav.navigate("screener") },
                    onOpenIndustries = { nav.navigate("industries") },
                )
            }
            composable("industries") {
                IndustriesScreen(
                    onBack = { nav.popBackStack() },
                    onOpenIndustry = { id, name -> nav.navigate(Routes.industry(id, name)) },
                )
            }
            // Only the name is decoded, while the id is used as read.
            composable(
                "industry/{id}/{name}",
                arguments = listOf(
                    navArgument("id") { type = NavType.StringType },
                    navArgument("name") { type = NavType.StringType },
                ),
            ) { entry ->
                IndustryWorkbenchScreen(
                    industryId = entry.arguments?.getString("id") ?: "",
                    industryName = android.net.Uri.decode(entry.arguments?.getString("name") ?: ""),
                    onBack = { nav.popBackStack() },
                    onOpenDocument = { doc, conversationId -> nav.toReader(doc, conversationId) },
                )
            }
        }
        // Drawn after the NavHost inside the Box, the bar sits above whichever route is showing,
        // pinned to the bottom centre.
        OfflineBar(online = container.connectivity.online, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Builds the reader route from a document and navigates there, pushing it onto the back stack.
 */
private fun NavHostController.toReader(doc: Document, conversationId: String) {
    // The file name is preferred, and the type label is the fallback, so a document with no file
    // name shows its type, for example a label like "Report".
    val title = doc.fileName ?: doc.typeLabel
    // A missing mime type is replaced with "x", so the mime segment is never null; the type label
    // is sent as the badge.
    navigate(Routes.reader(doc.id, conversationId, title, doc.mimeType ?: "x", doc.typeLabel))
}
