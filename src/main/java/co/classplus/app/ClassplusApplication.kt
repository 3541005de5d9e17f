package co.classplus.app

import android.app.Application
import android.content.Context

/**
 * The application; keeps its context for code that has no other way to reach one.
 */
class ClassplusApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Reading context before this line has run throws, since the lateinit property is still
        // unset.
        context = applicationContext
    }

    companion object {
        lateinit var context: Context
            private set
    }
}
