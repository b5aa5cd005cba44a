/*
 * Drives the widget end to end under Robolectric. A local server answers arrival requests from
 * stubs/routes.txt, favourites and settings are written straight to shared preferences, and views
 * are tapped or broadcasts sent as the launcher and system would. Results are read from the
 * widget's views, WorkManager's unique work states and WidgetHelper's fields. setUp turns rotation
 * back on because WidgetHelper keeps it in shared state across tests. tearDown resets WorkManager
 * before stopping the server, so no worker keeps calling it.
 */
package kr.or.pelbelio.widget

import android.appwidget.AppWidgetManager
import androidx.work.WorkInfo

import java.io.File

import kr.or.pelbelio.Launcher
import kr.or.pelbelio.Launcher.app
import kr.or.pelbelio.Launcher.row
import kr.or.pelbelio.Launcher.shows
import kr.or.pelbelio.Launcher.tap
import kr.or.pelbelio.Launcher.text
import kr.or.pelbelio.Launcher.waitUntil
import kr.or.pelbelio.MainActivity
import kr.or.pelbelio.R
import kr.or.pelbelio.stubs.BusArrivalServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetProviderTest {

  private lateinit var server: BusArrivalServer

  @Before
  fun setUp() {
    server = BusArrivalServer(File("stubs/routes.txt")).start()
    WidgetUpdateWorker.baseUrl = server.baseUrl
    WidgetHelper.rotateFavor.set(true)
  }

  @After
  fun tearDown() {
    Launcher.resetWorkManager()
    server.stop()
  }

  /**
   * The default routeId is the route the tests expect the server to name "7-2". stationId is the
   * hash of the name, so each station name gets a fixed id.
   */
  private fun favor(station: String, routeId: String = "200000085") =
    """{"stationId":"${station.hashCode()}","stationName":"$station","staOrder":"3","routeId":"$routeId"}"""

  /**
   * setting is spliced in as raw JSON, not quoted. QUICK's 500 ms tick keeps waits to seconds.
   * Calling with no favours stores an empty list.
   */
  private fun store(vararg favors: String, setting: String = QUICK) =
    Launcher.storeFavors("""{"favors":[${favors.joinToString(",")}],"setting":$setting}""")

  /**
   * Waits up to 10 s for the worker's unique work to reach RUNNING, so later checks read rows that
   * the running worker draws.
   */
  private fun start(widget: Int) {
    tap(widget, R.id.imgStart)
    assertTrue(waitUntil(10000) { Launcher.workState(WORKER) == WorkInfo.State.RUNNING })
  }

  private fun stations(widget: Int) = listOf(text(widget, R.id.txtStation1), text(widget, R.id.txtStation2))

  private fun inactiveText(widget: Int) = if (shows(widget, R.id.inactiveContainer)) text(widget, R.id.txtInactive) else null

  @Test
  fun placingKeepsPendingWorkAndShowsIdleText() {
    val widget = Launcher.place()
    assertEquals(WorkInfo.State.ENQUEUED, Launcher.workState("WIDGET_ALWAYS_PENDING_WORK"))
    assertFalse(shows(widget, R.id.activeContainer))
    assertEquals(app.getString(R.string.wg_msg_no_routes), inactiveText(widget))

    store(favor("A"))
    Launcher.broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
    assertEquals(app.getString(R.string.wg_msg_refresh_inactive), inactiveText(widget))
  }

  @Test
  fun startShowsRowsAndButtonsByFavorCount() {
    val widget = Launcher.place()
    // Expected visibility of the second row, rotate and next for 1, 2 and 3 favourites. Each round
    // taps stop before the next count is stored.
    val expected = mapOf(1 to listOf(false, false, false), 2 to listOf(true, false, false), 3 to listOf(true, true, true))
    for ((count, shown) in expected) {
      store(*Array(count) { favor("S$it") })
      start(widget)
      assertTrue(shows(widget, R.id.activeContainer))
      assertFalse(shows(widget, R.id.inactiveContainer))
      assertTrue(shows(widget, R.id.busRow1))
      assertEquals("$count favors", shown, listOf(R.id.busRow2, R.id.imgRotate, R.id.imgNext).map { shows(widget, it) })
      assertFalse(shows(widget, R.id.imgNoRotate))
      tap(widget, R.id.imgStop)
    }
  }

  @Test
  fun rowsShowArrivalsAndRefetchUntilTheWorkerEndsItself() {
    val widget = Launcher.place()
    val incomplete = """{"stationId":"9","stationName":"C","staOrder":"1"}"""
    // The first entry lacks routeId and is expected to be skipped, leaving two favourites, so next
    // stays hidden. B's routeId 999 is unknown to the server, so its row keeps the "..."
    // placeholders.
    store(incomplete, favor("A"), favor("B", routeId = "999"), setting = """{"refetchKeepMin": 1}""")
    start(widget)
    assertFalse("the entry without routeId is skipped", shows(widget, R.id.imgNext))
    assertTrue(waitUntil(10000) { row(widget, 1)[2] != "..." && row(widget, 2)[0] == "B" })
    assertEquals("A", row(widget, 1)[0])
    assertEquals("7-2", row(widget, 1)[1])
    assertTrue(row(widget, 1)[2], row(widget, 1)[2].matches(Regex("[1-9][0-9]*분")))
    assertEquals("unknown route", listOf("B", "...", "..."), row(widget, 2))

    val fetched = WidgetHelper.favors[0].lastRefreshTime
    assertTrue(waitUntil(20000) { WidgetHelper.favors[0].lastRefreshTime != fetched })
    // The test treats lastRefreshTime as nanoseconds: the gap divided by 1e6 is in milliseconds
    // and must reach the refetch interval in effect.
    assertTrue((WidgetHelper.favors[0].lastRefreshTime - fetched) / 1e6 >= WidgetHelper.refetchInterval.get())

    // refetchKeepMin 1 is clamped to 3 minutes
    assertTrue(waitUntil(4 * 60 * 1000L) { Launcher.workState(WORKER) == WorkInfo.State.SUCCEEDED })
    waitUntil(2000) { inactiveText(widget) != null }
    assertEquals(app.getString(R.string.wg_msg_refresh_inactive), inactiveText(widget))
  }

  @Test
  fun rotationRotateButtonsAndNext() {
    val widget = Launcher.place()
    store(favor("A"), favor("B"), favor("C"))
    start(widget)
    // Three favourites start as A, B and, after the 5000 ms rotate interval from QUICK, move by
    // one to B, C. The 8 s wait covers one interval plus tick slack.
    assertTrue(waitUntil(5000) { stations(widget) == listOf("A", "B") })
    assertTrue("rotates after rotateInterval", waitUntil(8000) { stations(widget) == listOf("B", "C") })

    tap(widget, R.id.imgRotate)
    assertEquals(listOf(false, true), listOf(shows(widget, R.id.imgRotate), shows(widget, R.id.imgNoRotate)))
    // assertFalse holds only if the full 7 s passes with no change, longer than one rotate
    // interval.
    assertFalse("rotation off", waitUntil(7000) { stations(widget) != listOf("B", "C") })

    tap(widget, R.id.imgNext)
    // Next still moves by one with rotation off, wrapping past C to A. The 1500 ms wait covers a
    // 500 ms tick.
    assertTrue("next moves on at the next tick", waitUntil(1500) { stations(widget) == listOf("C", "A") })

    tap(widget, R.id.imgNoRotate)
    assertEquals(listOf(true, false), listOf(shows(widget, R.id.imgRotate), shows(widget, R.id.imgNoRotate)))
    assertTrue("rotation on again", waitUntil(8000) { stations(widget) == listOf("A", "B") })
  }

  @Test
  fun stopAndLastWidgetRemovedCancelTheWorker() {
    val widget = Launcher.place()
    store(favor("A"))
    for (stop in listOf({ tap(widget, R.id.imgStop) }, { Launcher.broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED) })) {
      start(widget)
      stop()
      assertTrue(waitUntil(5000) { Launcher.workState(WORKER) == WorkInfo.State.CANCELLED })
      assertEquals(app.getString(R.string.wg_msg_refresh_inactive), inactiveText(widget))
    }
  }

  @Test
  fun prefsUpdatedRedrawsStopsOrIdles() {
    val widget = Launcher.place()
    // Slow ticks, so that the worker doesn't redraw the rows while the broadcast is handled.
    val slow = """{"tickInterval": 2500, "refetchInterval": 7000, "rotateInterval": 15000, "refetchKeepMin": 3}"""
    store(favor("A"), favor("B"), setting = slow)
    start(widget)
    assertTrue(waitUntil(5000) { stations(widget) == listOf("A", "B") })

    store(favor("D"), favor("E"), favor("F"), setting = slow)
    Launcher.broadcast(WidgetHelper.prefsUpdated)
    // No wait here: with the worker running, the new list is expected to be drawn while the
    // broadcast is handled, restarting at D, E.
    assertEquals("worker running: new rows at once", listOf("D", "E"), stations(widget))

    tap(widget, R.id.imgNext)
    assertTrue(waitUntil(5000) { stations(widget) == listOf("E", "F") })
    store(favor("G"), favor("H"), setting = slow)
    Launcher.broadcast(WidgetHelper.prefsUpdated)
    // The widget showed E, F, positions 2 and 3. The new list has only two entries, so the test
    // expects G, H.
    assertTrue("rows past the shorter list are picked again", waitUntil(5000) { stations(widget) == listOf("G", "H") })

    store()
    Launcher.broadcast(WidgetHelper.prefsUpdated)
    assertTrue(waitUntil(5000) { Launcher.workState(WORKER) == WorkInfo.State.CANCELLED })
    assertEquals(app.getString(R.string.wg_msg_no_routes), inactiveText(widget))

    store(favor("D"))
    Launcher.broadcast(WidgetHelper.prefsUpdated)
    assertEquals("worker not running: idle", app.getString(R.string.wg_msg_refresh_inactive), inactiveText(widget))
  }

  @Test
  fun settingsAreClamped() {
    Launcher.place()
    // Each setting maps to the expected tick, refetch, rotate and keep-minutes values. The first
    // case shows the lower bounds 500, 7000, 5000, 3, the second the upper bounds 2500, 15000,
    // 15000, 15, and the third stays in range unchanged.
    val cases = mapOf(
      """{"tickInterval": 300, "refetchInterval": 1000, "rotateInterval": 1000, "refetchKeepMin": 1}""" to listOf(500, 7000, 5000, 3),
      """{"tickInterval": 5000, "refetchInterval": 99000, "rotateInterval": 99000, "refetchKeepMin": 20}""" to listOf(2500, 15000, 15000, 15),
      """{"tickInterval": 1000, "refetchInterval": 8000, "rotateInterval": 6000, "refetchKeepMin": 4}""" to listOf(1000, 8000, 6000, 4)
    )
    for ((setting, expected) in cases) {
      store(favor("A"), setting = setting)
      Launcher.broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
      with(WidgetHelper) {
        assertEquals(setting, expected, listOf(tickInterval, refetchInterval, rotateInterval, refetchKeepMin).map { it.get() })
      }
    }
  }

  @Test
  fun tappingTheTextOpensTheApp() {
    val widget = Launcher.place()
    store(favor("A"))
    tap(widget, R.id.txtInactive)
    // nextStartedActivity removes the intent it returns, so the second check sees only the tap on
    // the running layout.
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

    start(widget)
    tap(widget, R.id.layoutContents)
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
  }

  companion object {
    private const val WORKER = "WIDGET_UPDATE_WORKER_NAME"
    private const val QUICK = """{"tickInterval": 500, "refetchInterval": 7000, "rotateInterval": 5000, "refetchKeepMin": 3}"""
  }
}
