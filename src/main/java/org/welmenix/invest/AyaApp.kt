/*
 * Sets up the app-wide data singletons once per process in Application.onCreate, which Android
 * runs before any activity starts, so AppPrefs is ready when NativeMainActivity wraps its base
 * context.
 */
package org.welmenix.invest

import android.app.Application
import org.welmenix.invest.data.AppPrefs
import org.welmenix.invest.data.DirectPrices
import org.welmenix.invest.data.ServiceLocator
import org.welmenix.invest.data.XDigestGroupStore

/** Application singleton. Initialises the process-wide data singletons at startup. */
class AyaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPrefs.init(this)
        DirectPrices.init(this)
        XDigestGroupStore.init(this)
        ServiceLocator.init(this)
    }
}
