/*
 * Holds one process-wide instance of each repository and store, built once by init and then read
 * through properties only this object can assign. init creates the shared pieces first (token
 * store, database, connectivity observer, and a Backend over the token store and GoTrueApi) and
 * hands them to the repositories, so these share one Backend and one database. Reading any
 * property before init runs throws UninitializedPropertyAccessException.
 */
package org.welmenix.invest.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.welmenix.invest.data.local.AyaDatabase

/**
 * 进程级简易依赖容器。
 */
object ServiceLocator {
    lateinit var tokenStore: TokenStore
        private set
    lateinit var auth: AuthRepository
        private set
    lateinit var db: AyaDatabase
        private set
    lateinit var connectivity: ConnectivityObserver
        private set
    lateinit var watchlist: WatchlistRepository
        private set
    lateinit var chat: ChatRepository
        private set
    lateinit var chatDraft: ChatDraftStore
        private set
    lateinit var docs: DocsRepository
        private set
    lateinit var research: ResearchRepository
        private set
    lateinit var industry: IndustryRepository
        private set
    lateinit var screenSession: ScreenSession
        private set

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its siblings,
     * and work runs on Dispatchers.IO.
     */
    val appScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init(context: Context) {
        val goTrue = GoTrueApi()
        tokenStore = TokenStore(context)
        db = AyaDatabase.build(context.applicationContext)
        connectivity = ConnectivityObserver(context.applicationContext)
        // Backend needs tokenStore, so tokenStore must be assigned first.
        val backend = Backend(tokenStore, goTrue)
        auth = AuthRepository(tokenStore, goTrue, backend, db, appScope)
        UpdateManager.init(context, backend)
        watchlist = WatchlistRepository(backend, db, connectivity)
        chat = ChatRepository(backend, db.messageDao())
        chatDraft = ChatDraftStore(context.applicationContext)
        docs = DocsRepository(backend, ReportCache(context.applicationContext), db, connectivity)
        research = ResearchRepository(backend)
        industry = IndustryRepository(backend, db, connectivity)
        // ScreenSession takes research, so it is built last.
        screenSession = ScreenSession(context.applicationContext, research)
    }
}
