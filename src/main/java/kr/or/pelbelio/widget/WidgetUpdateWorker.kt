/*
 * Keeps a home-screen widget's two bus-arrival rows fresh from inside a long-running WorkManager
 * job. doWork loops under a lock, and on each tick refreshRows either moves to the next pair of
 * WidgetHelper.favors entries through shouldRotateRows and pickFavorIndices, or refetches rows
 * whose data is older than refetchInterval. fetchRow tells the widget to redraw a row and, when
 * needed, sends an asynchronous request; its callbacks write the route name and predicted time
 * back into the shared favors list through applyArrival. Each change reaches WidgetProvider as a
 * broadcast whose action is also a key in the "DATA" preferences. The loop ends when the work is
 * stopped or refetchKeepMin minutes have passed.
 */
package kr.or.pelbelio.widget

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class WidgetUpdateWorker(appContext: Context, params: WorkerParameters) :
  Worker(appContext, params) {

  private val lock = Object()
  /**
   * Both hold System.nanoTime readings: startTime measures the job's total run for
   * isRefreshTimedOut, and lastRotateTime measures the time since the last row rotation.
   */
  private var startTime = 0L
  private var lastRotateTime = 0L
  /**
   * Indices into WidgetHelper.favors for widget rows 1 and 2. -1 means empty, and both -1 forces a
   * rotate on the first tick.
   */
  private var favorIndices = intArrayOf(-1, -1)

  override fun doWork(): Result {
    startTime = System.nanoTime()
    lastRotateTime = System.nanoTime()
    synchronized(lock) {
      while (true) {
        if (isStopped) {
          Log.d("Widget.UpdateWorker", "worker isStopped() detected. stop reason=")
          break
        }
        if (isRefreshTimedOut) {
          broadcastCommand("gBus.workerCmd.init.idle", 1)
          Log.d(
            "Widget.UpdateWorker",
            "widget refresh timed out"
          )
          break
        }
        refreshRows()
        // Pauses tickInterval milliseconds between ticks and releases the lock while waiting.
        lock.wait(WidgetHelper.tickInterval.get().toLong())
      }
    }
    Log.d("Widget.UpdateWorker", "worker doWork() done.")
    return Result.success()
  }

  /**
   * A rotation fetches both new rows and ends the tick. Otherwise each current row is refetched
   * only once its last fetch is older than refetchInterval.
   */
  private fun refreshRows() {
    if (shouldRotateRows()) {
      Log.d("Widget.UpdateWorker", "rotate rows")
      favorIndices = pickFavorIndices()
      if (WidgetHelper.isValidFavorIndex(favorIndices[0])) {
        fetchRow(favorIndices[0], 1)
      }
      if (WidgetHelper.isValidFavorIndex(favorIndices[1])) {
        fetchRow(favorIndices[1], 2)
      }
      return
    }
    if (WidgetHelper.isValidFavorIndex(favorIndices[0])) {
      val lastFetchTime = WidgetHelper.favors[favorIndices[0]].lastRefreshTime
      // Dividing nanoseconds by 1e6 gives milliseconds. A fetch 45e9 ns ago is 45000 ms, so it is
      // refetched when refetchInterval is 45000 or less. A lastRefreshTime of 0 means the row was
      // never fetched.
      if (lastFetchTime == 0L || (System.nanoTime() - lastFetchTime) / 1e6 >= WidgetHelper.refetchInterval.get()) {
        fetchRow(favorIndices[0], 1)
      }
    }
    if (WidgetHelper.isValidFavorIndex(favorIndices[1])) {
      val lastFetchTime = WidgetHelper.favors[favorIndices[1]].lastRefreshTime
      if (lastFetchTime == 0L || (System.nanoTime() - lastFetchTime) / 1e6 >= WidgetHelper.refetchInterval.get()) {
        fetchRow(favorIndices[1], 2)
      }
    }
  }

  /**
   * With three or more favors, both rows step forward by one and wrap around. For four favors the
   * pairs go [0,1], [1,2], [2,3], [3,0], and the first pick from the initial [-1,-1] is [0,1].
   */
  private fun pickFavorIndices(): IntArray {
    if (WidgetHelper.favors.isEmpty()) {
      return intArrayOf(-1, -1)
    }
    if (WidgetHelper.favors.size == 1) {
      return intArrayOf(0, -1)
    }
    if (WidgetHelper.favors.size == 2) {
      return intArrayOf(0, 1)
    }
    val nextIndex1 = if (favorIndices[0] < WidgetHelper.favors.size - 1) {
      favorIndices[0] + 1
    } else {
      0
    }
    val nextIndex2 = if (nextIndex1 < WidgetHelper.favors.size - 1) {
      nextIndex1 + 1
    } else {
      0
    }
    return intArrayOf(nextIndex1, nextIndex2)
  }

  /**
   * Compares the seconds since doWork began with refetchKeepMin in seconds, so a value of 5 ends
   * the loop after 300 s.
   */
  private val isRefreshTimedOut: Boolean
    get() = (System.nanoTime() - startTime) / 1e9 >= (WidgetHelper.refetchKeepMin.get() * 60)

  /**
   * fetch arrival info of the favor row from the gbis api.
   */
  private fun fetchRow(favorIndex: Int, rowNum: Int) {
    // The index is checked again because favors can shrink between ticks.
    if (!WidgetHelper.isValidFavorIndex(favorIndex)) return
    val row = WidgetHelper.favors[favorIndex]

    // inform widget row to update
    broadcastRowCommand(favorIndex, rowNum)

    // check if refetch required
    val elapsed = (System.nanoTime() - row.lastRefreshTime) / 1e6
    // The request is skipped only for a recent fetch that has a route name and a nonzero predictTime.
    // A 0 marks missing or failed data and forces a new request.
    if (row.lastRefreshTime != 0L &&
      elapsed < WidgetHelper.refetchInterval.get() &&
      row.routeName.isNotEmpty() &&
      row.predictTime != 0
    ) {
      return
    }
    // The time is stamped before the request, so refreshRows will not ask for this row again until
    // refetchInterval has passed, even while the request is in flight.
    row.lastRefreshTime = System.nanoTime()

    // api client
    val retrofit = Retrofit.Builder()
      .baseUrl(baseUrl)
      .addConverterFactory(GsonConverterFactory.create())
      .build()
    val gbisApi = retrofit.create(
      WidgetBusArrivalApi::class.java
    )
    // checkNotNull throws IllegalStateException if the service method returns null.
    val call = checkNotNull(
      gbisApi.getStationRouteArrivals(
        row.stationId,
        row.staOrder,
        row.routeId
      )
    )
    // enqueue returns at once and the response is handled later, possibly after this tick has
    // ended. For that reason the callbacks work only with the favorIndex and rowNum captured here.
    call.enqueue(object : Callback<WidgetBusArrivalDTO?> {
      override fun onResponse(
        call: Call<WidgetBusArrivalDTO?>,
        response: Response<WidgetBusArrivalDTO?>
      ) {
        // prevent if job canceled before http request completes
        if (isStopped) {
          return
        }

        if (response.isSuccessful) {
          val item = response.body()?.busArrival
          if (item != null) {
            // send command for row view update
            Log.d(
              "Widget.UpdateWorker",
              String.format(
                "도착버스 조회됨. row=#%d, station=%s, route=%s",
                rowNum,
                row.stationName,
                item.routeName
              )
            )
            applyArrival(favorIndex, rowNum, item)
          } else {
            applyArrival(favorIndex, rowNum, null)
          }
        } else {
          applyArrival(favorIndex, rowNum, null)
          Log.w("Widget.UpdateWorker", "도착정보 조회 실패")
        }
      }

      override fun onFailure(
        call: Call<WidgetBusArrivalDTO?>,
        t: Throwable
      ) {
        // prevent if job canceled before http request completes
        if (isStopped) return
        applyArrival(favorIndex, rowNum, null)
        Log.e("Widget.UpdateWorker", "api request error. ${t.message}")
      }
    })
  }

  /**
   * forceNext is cleared even with two or fewer favors; in that case the click brings no rotation,
   * because there is no other pair to show. Every true result restarts the rotation timer.
   */
  private fun shouldRotateRows(): Boolean {
    // forced by click event
    if (WidgetHelper.forceNext.get()) {
      WidgetHelper.forceNext.set(false)
      lastRotateTime = System.nanoTime()
      return WidgetHelper.favors.size > 2
    }

    // no rows yet, or a row points past favors that the app has since shortened
    if (!WidgetHelper.isValidFavorIndex(favorIndices[0]) ||
      (WidgetHelper.favors.size > 1 && !WidgetHelper.isValidFavorIndex(favorIndices[1]))) {
      // With a single favor, row 2 stays -1, which is why the size > 1 guard is there.
      lastRotateTime = System.nanoTime()
      return true
    }

    // time to rotate
    if (WidgetHelper.rotateFavor.get() && WidgetHelper.favors.size > 2) {
      if ((System.nanoTime() - lastRotateTime) / 1e6 >= WidgetHelper.rotateInterval.get()) {
        lastRotateTime = System.nanoTime()
        return true
      }
    }
    return false
  }

  private fun broadcastRowCommand(favorIndex: Int, rowNum: Int) {
    if (rowNum == 1) {
      broadcastCommand("gBus.workerCmd.update.row.1", favorIndex)
    } else {
      broadcastCommand("gBus.workerCmd.update.row.2", favorIndex)
    }
  }

  /**
   * The favor index is written under the command name in the private "DATA" preferences before the
   * broadcast goes out. The intent is addressed explicitly to WidgetProvider, with the command as
   * its action.
   */
  private fun broadcastCommand(widgetCommand: String, favorIndex: Int) {
    val prefs = applicationContext.getSharedPreferences("DATA", Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putString(widgetCommand, favorIndex.toString())
    editor.apply()
    val intent = Intent(applicationContext, WidgetProvider::class.java)
    intent.action = widgetCommand
    applicationContext.sendBroadcast(intent)
  }

  /**
   * Both branches check the index again because the callback can run after favors has changed. A
   * missing or failed result keeps the old routeName but sets predictTime to 0, which makes
   * fetchRow's skip test fail on its next call. In either case the row is told to redraw.
   */
  private fun applyArrival(favorIndex: Int, rowNum: Int, item: WidgetBusArrivalDTO.BusArrivalItem?) {
    if (item != null) {
      if (!WidgetHelper.isValidFavorIndex(favorIndex)) return
      WidgetHelper.favors[favorIndex].routeName = item.provedRouteName()
      WidgetHelper.favors[favorIndex].predictTime = item.provedPredictTime1()
      broadcastRowCommand(favorIndex, rowNum)
    } else {
      if (!WidgetHelper.isValidFavorIndex(favorIndex)) return
      WidgetHelper.favors[favorIndex].predictTime = 0
      broadcastRowCommand(favorIndex, rowNum)
      Log.d(
        "Widget.UpdateWorker", String.format(
          "bus arrival fetch failed. row=%d, favorIndex=%d, station=%s, route=%s",
          rowNum,
          favorIndex,
          WidgetHelper.favors[favorIndex].stationName,
          WidgetHelper.favors[favorIndex].routeName
        )
      )
    }
  }

  companion object {
    /** The bus-arrival web service; tests and the example point it at a local stand-in. */
    var baseUrl = "https://api.gbis.go.kr/"
  }
}
