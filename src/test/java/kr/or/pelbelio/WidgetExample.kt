package kr.or.pelbelio

import android.app.Activity

import com.facebook.react.bridge.ReactApplicationContext

import java.io.File

import kr.or.pelbelio.Launcher.row
import kr.or.pelbelio.Launcher.shows
import kr.or.pelbelio.Launcher.tap
import kr.or.pelbelio.Launcher.text
import kr.or.pelbelio.Launcher.waitUntil
import kr.or.pelbelio.sharedPrefs.SharedPrefsPackage
import kr.or.pelbelio.widget.WidgetUpdateWorker
import kr.or.pelbelio.stubs.BusArrivalServer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: plays the widget's hosts (the system and the launcher) and React Native's bridge
 * around the app's code, and prints what the widget shows. Not a test; it asserts nothing.
 * Run: mvn -q test -Dtest=WidgetExample [-Dfavors=FILE] [-Droutes=FILE]
 */
@RunWith(RobolectricTestRunner::class)
class WidgetExample {

  private fun idleText(widget: Int) = text(widget, R.id.txtInactive)

  /** The rows shown, each as station, route name and minutes. */
  private fun rows(widget: Int) = (1..2).filter { it == 1 || shows(widget, R.id.busRow2) }.map { row(widget, it) }

  /** Every row shown has its station, and its route and minutes once the stand-in answered. */
  private fun filled(rows: List<List<String>>) = rows.none { it[0].isEmpty() || "..." in it }

  private fun describe(rows: List<List<String>>) = rows.joinToString(" | ") { it.joinToString(" ") }

  @Test
  fun run() {
    val favors = File(System.getProperty("favors") ?: "stubs/favors.json").readText()
    val server = BusArrivalServer(File(System.getProperty("routes") ?: "stubs/routes.txt")).start()
    WidgetUpdateWorker.baseUrl = server.baseUrl
    println("bus-arrival stand-in: ${server.baseUrl}")

    val widget = Launcher.place()
    println("widget placed, it shows: ${idleText(widget)}")

    val reactContext = ReactApplicationContext(Launcher.app)
    reactContext.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    val module = SharedPrefsPackage().createNativeModules(reactContext).single()
    Bridge.call(module, "set", favors)
    Launcher.idle()
    println("SharedPrefs.set(favors) done, the widget shows: ${idleText(widget)}")
    println("SharedPrefs.isWidgetPlaced: ${Bridge.call(module, "isWidgetPlaced")}")
    println("SharedPrefs.pinWidget: ${Bridge.call(module, "pinWidget")}")

    tap(widget, R.id.imgStart)
    if (!shows(widget, R.id.activeContainer)) {
      println("start pressed, the widget stays idle: ${idleText(widget)}")
      server.stop()
      return
    }
    waitUntil(15000) { filled(rows(widget)) }
    println("start pressed, rows: ${describe(rows(widget))}")

    if (shows(widget, R.id.imgNext)) {
      val before = rows(widget)
      tap(widget, R.id.imgNext)
      waitUntil(15000) { rows(widget) != before && filled(rows(widget)) }
      println("next pressed, rows: ${describe(rows(widget))}")

      tap(widget, R.id.imgRotate)
      val icon = if (shows(widget, R.id.imgNoRotate)) "no-rotate (fixed)" else "rotate"
      println("rotate pressed, the widget shows the $icon icon")
    } else {
      println("next and rotate are not shown with fewer than three favourites")
    }

    tap(widget, R.id.imgStop)
    println("stop pressed, the widget shows: ${idleText(widget)}")
    Launcher.resetWorkManager()
    server.stop()
  }
}
