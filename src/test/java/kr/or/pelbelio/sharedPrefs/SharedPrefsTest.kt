/*
 * Checks the SharedPrefs native module as React Native would build it from the application's
 * registered packages, calling its methods through Bridge under Robolectric. Several calls run
 * first with no current activity and again after withActivity resumes one, because the tests
 * expect set to store without broadcasting, and isWidgetPlaced to answer false, while no activity
 * is present. After each test, WorkManager's static instance is reset.
 */
package kr.or.pelbelio.sharedPrefs

import android.app.Activity
import android.content.Context

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

import kr.or.pelbelio.Bridge
import kr.or.pelbelio.Launcher
import kr.or.pelbelio.Launcher.app
import kr.or.pelbelio.R
import kr.or.pelbelio.widget.WidgetHelper

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SharedPrefsTest {

  private val reactContext = ReactApplicationContext(app)

  /** The modules as React Native creates them from the packages that the application registers. */
  private val module by lazy {
    // getPackages is protected on ReactNativeHost, so it is reached by reflection. single() fails
    // the test if the application registers SharedPrefsPackage zero times or more than once.
    val host = (app as ReactApplication).reactNativeHost
    @Suppress("UNCHECKED_CAST")
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
      .apply { isAccessible = true }.invoke(host) as List<ReactPackage>
    packages.filterIsInstance<SharedPrefsPackage>().single().createNativeModules(reactContext).single()
  }

  @After
  fun tearDown() = Launcher.resetWorkManager()

  private fun withActivity() = reactContext.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())

  private fun call(name: String, vararg args: Any?) = Bridge.call(module, name, *args)

  private fun stored() = app.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("widgetFavors", null)

  private fun prefsBroadcasts() = shadowOf(app).broadcastIntents.count { it.action == WidgetHelper.prefsUpdated }

  @Test
  fun packageGivesOneSharedPrefsModuleAndNoViews() {
    assertEquals("SharedPrefs", module.name)
    assertTrue(SharedPrefsPackage().createViewManagers(reactContext).isEmpty())
  }

  @Test
  fun setStoresFavorsAndRedrawsTheWidget() {
    val favors = """{"favors":[{"stationId":"1","stationName":"A","staOrder":"2","routeId":"3"}]}"""
    call("set", favors)
    assertEquals("no activity: stored", favors, stored())
    assertEquals("no activity: no broadcast", 0, prefsBroadcasts())

    val widget = Launcher.place()
    Launcher.storeFavors("{}")
    withActivity()
    call("set", favors)
    Launcher.idle()
    assertEquals(favors, stored())
    assertEquals(app.getString(R.string.wg_msg_refresh_inactive), Launcher.text(widget, R.id.txtInactive))

    // A null argument leaves the stored JSON as it was, and the count stays 1: only the earlier
    // set, made with an activity, broadcast.
    call("set", null)
    assertEquals("null changes nothing", favors, stored())
    assertEquals(1, prefsBroadcasts())
  }

  @Test
  fun isWidgetPlacedAnswersFromTheLauncher() {
    assertEquals("no activity", false, call("isWidgetPlaced"))
    withActivity()
    assertEquals(false, call("isWidgetPlaced"))
    Launcher.place()
    assertEquals(true, call("isWidgetPlaced"))
  }

  @Test
  fun pinWidgetAsksTheLauncher() {
    // With pin requests unsupported, pinWidget resolves false. Once they are supported, the test
    // expects Robolectric's shadow to place the requested widget, which isWidgetPlaced then
    // reports.
    Launcher.widgets.setRequestPinAppWidgetSupported(false)
    assertEquals(false, call("pinWidget"))
    Launcher.widgets.setRequestPinAppWidgetSupported(true)
    assertEquals(true, call("pinWidget"))
    withActivity()
    assertEquals("the launcher placed the pinned widget", true, call("isWidgetPlaced"))
  }
}
