/*
 * Registers the SharedPrefs native module with React Native: createNativeModules hands the bridge
 * one SharedPrefs built on the given context, and createViewManagers supplies no views.
 */
package kr.or.pelbelio.sharedPrefs

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SharedPrefsPackage : ReactPackage {
	override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
		return emptyList()
	}

	override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
		val modules: MutableList<NativeModule> = ArrayList()
		modules.add(SharedPrefs(reactContext))
		return modules
	}
}
