/*
 * Bridges React Native JavaScript to the home-screen widget. Widget queries are answered through
 * WidgetHelper. set() writes the favorites string into the private "DATA" preferences and then
 * broadcasts "gBus.prefs.updated" to WidgetProvider, so placed widgets reload. The write always
 * comes before the broadcast, so the provider reads the new value when it reacts.
 */
package kr.or.pelbelio.sharedPrefs

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import kr.or.pelbelio.widget.WidgetHelper
import kr.or.pelbelio.widget.WidgetProvider

class SharedPrefs(var context: ReactApplicationContext) : ReactContextBaseJavaModule(
  context
) {

  override fun getName(): String {
    // JavaScript looks up this module by this name.
    return "SharedPrefs"
  }

  @ReactMethod
  private fun pinWidget(promise: Promise) {
    promise.resolve(WidgetHelper.pinWidget(context))
  }

  @ReactMethod
  fun isWidgetPlaced(promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      Log.d(TAG, "fail to detect isWidgetPlaced(). current activity is null")
      // Without an activity the answer is false, so JS cannot tell "no widget" apart from "could
      // not check".
      promise.resolve(false)
    } else {
      promise.resolve(WidgetHelper.isWidgetPlaced(activity))
    }
  }

  @ReactMethod
  fun set(data: String?) {
    // A null payload leaves both the stored value and the widgets untouched.
    if (data == null) return

    // set data
    val prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putString(widgetFavorsKey, data)
    // apply() updates the in-memory preferences at once and writes to disk in the background, so
    // the broadcast below already sees the new string.
    editor.apply()

    // broadcast update event
    try {
      val activity = currentActivity
      if (activity == null) {
        Log.d(TAG, "fail to set shared pref. current activity is null")
        // The preference is already saved at this point; only the widget refresh is skipped.
        return
      }

      // update widget
      val appContext = activity.applicationContext
      val intent = Intent(appContext, WidgetProvider::class.java)
      intent.action = "gBus.prefs.updated"
      // Carries every placed widget ID, or an empty array if none are placed.
      intent.putExtra(
        AppWidgetManager.EXTRA_APPWIDGET_IDS,
        AppWidgetManager.getInstance(appContext).getAppWidgetIds(
          ComponentName(appContext, WidgetProvider::class.java)
        )
      )
      appContext.sendBroadcast(intent)
      Log.d(TAG, "set shared pref received.")
    } catch (e: Exception) {
      Log.e(TAG, "set() error.${e.message}")
    }
  }

  companion object {
    private const val TAG = "SharedPrefs"
    const val widgetFavorsKey = "widgetFavors"
  }
}
