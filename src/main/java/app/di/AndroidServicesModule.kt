/*
 * Dagger module that exposes the Application and the platform services taken from it, so that
 * components can inject them instead of reaching for a Context. Every binding is singleton-scoped,
 * so each object is created once per component instance and then shared.
 */
package app.di

import android.app.ActivityManager
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Resources
import android.preference.PreferenceManager
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AndroidServicesModule(private val application: Application) {
    @Provides
    @Singleton
    fun getActivityManager(): ActivityManager = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    @Provides
    @Singleton
    fun getApplication(): Application {
        return application
    }

    /**
     * Returns the same object as getApplication, bound under the broader Context type for
     * consumers that need only a Context.
     */
    @Provides
    @Singleton
    fun getContext(): Context {
        return application
    }

    @Provides
    @Singleton
    fun getAssets(): AssetManager {
        return application.assets
    }

    @Provides
    @Singleton
    fun getDownloadManager(): DownloadManager {
        return application.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    @Provides
    @Singleton
    fun getPackageManager(): PackageManager {
        return application.packageManager
    }

    @Provides
    @Singleton
    fun getResources(): Resources {
        return application.resources
    }

    @Provides
    @Singleton
    fun getSharedPreferences(): SharedPreferences {
        // Binds the app-wide default preferences file, the same one PageStorageModule reads
        // directly.
        return PreferenceManager.getDefaultSharedPreferences(application)
    }
}
