package kr.or.pelbelio

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl

import kr.or.pelbelio.widget.WidgetProvider

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the system and the launcher around the widget, as the tests and the example need: places
 * widgets, taps their views, sends the system's broadcasts and reads what a widget shows.
 */
object Launcher {

  val app: Application
    get() = RuntimeEnvironment.getApplication()

  val widgets
    get() = shadowOf(AppWidgetManager.getInstance(app))

  fun place(): Int = widgets.createWidget(WidgetProvider::class.java, R.layout.widget).also { idle() }

  fun <T : View> view(widgetId: Int, viewId: Int): T = widgets.getViewFor(widgetId)!!.findViewById<T>(viewId)!!

  fun text(widgetId: Int, viewId: Int): String = view<TextView>(widgetId, viewId).text.toString()

  fun shows(widgetId: Int, viewId: Int): Boolean = view<View>(widgetId, viewId).visibility == View.VISIBLE

  private val rowViews = listOf(
    listOf(R.id.txtStation1, R.id.txtRouteNum1, R.id.txtPredict1),
    listOf(R.id.txtStation2, R.id.txtRouteNum2, R.id.txtPredict2)
  )

  /** A row as the widget shows it: station, route name and minutes. */
  fun row(widgetId: Int, rowNo: Int): List<String> = rowViews[rowNo - 1].map { text(widgetId, it) }

  /** Taps a view; its click PendingIntent goes out as the launcher would send it. */
  fun tap(widgetId: Int, viewId: Int) {
    view<View>(widgetId, viewId).performClick()
    idle()
  }

  fun broadcast(action: String) {
    val intent = Intent(app, WidgetProvider::class.java).setAction(action)
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(app).getAppWidgetIds(intent.component))
    app.sendBroadcast(intent)
    idle()
  }

  /** Stores the favourites JSON where the app's SharedPrefs module keeps it. */
  fun storeFavors(json: String) {
    app.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putString("widgetFavors", json).commit()
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Idles the main looper, as the system would keep it running, until the condition holds. */
  fun waitUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
      idle()
      if (condition()) return true
      Thread.sleep(50)
    }
    idle()
    return condition()
  }

  fun workState(uniqueName: String): WorkInfo.State? =
    WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get().lastOrNull()?.state

  /** WorkManager keeps its instance in statics that outlive one test's application. */
  fun resetWorkManager() {
    WorkManager.getInstance(app).cancelAllWork().result.get()
    idle()
    WorkManagerImpl.setDelegate(null)
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
  }
}
