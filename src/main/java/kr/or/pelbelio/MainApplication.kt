/*
 * Hands React Native a host that loads the JavaScript module "index" with developer support off
 * and registers the core package and SharedPrefsPackage. It also gives WorkManager a default
 * configuration to initialise with on demand.
 */
package kr.or.pelbelio

import android.app.Application

import androidx.work.Configuration

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage

import kr.or.pelbelio.sharedPrefs.SharedPrefsPackage

/**
 * Registers the app's native packages with React Native, and lets WorkManager initialise on
 * demand with the default configuration.
 */
class MainApplication : Application(), ReactApplication, Configuration.Provider {

  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    override fun getUseDeveloperSupport(): Boolean {
      return false
    }

    override fun getPackages(): List<ReactPackage> {
      // SharedPrefsTest reads this list by reflection and expects exactly one SharedPrefsPackage
      // in it.
      return listOf(MainReactPackage(), SharedPrefsPackage())
    }

    override fun getJSMainModuleName(): String {
      return "index"
    }
  }

  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()
}
