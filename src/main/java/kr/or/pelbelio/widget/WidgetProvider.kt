/*
 * Receives widget lifecycle events and custom "gBus.*" broadcasts and turns them into view changes
 * and work scheduling. The start button enqueues a unique WidgetUpdateWorker under the fixed
 * workUuid. The stop button, an empty favorites list or removal of the last widget cancels it by
 * that same id, and isWorkerRunning looks it up to choose between the active and idle view. The
 * worker's row and idle commands come back through onReceive and are drawn by WidgetHelper, whose
 * favors, intervals and flags both sides read.
 */
package kr.or.pelbelio.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager

import java.util.UUID
import java.util.concurrent.TimeUnit

class WidgetProvider : AppWidgetProvider() {

  override fun onDeleted(context: Context, appWidgetIds: IntArray) {
    Log.d("Widget.Provider", "[Event] onDeleted()")
    super.onDeleted(context, appWidgetIds)
  }

  override fun onDisabled(context: Context) {
    stopWidgetUpdates(context)
    Log.d("Widget.Provider", "[Event] onDisabled()")
    super.onDisabled(context)
  }

  override fun onEnabled(context: Context) {
    Log.d("Widget.Provider", "[Event] onEnabled()")

    // enqueue always pending work
    val wm = WorkManager.getInstance(context.applicationContext)
    // This is a second unique work, separate from the update worker, and it is delayed by 5000
    // days. KEEP leaves an existing one in place, so repeated onEnabled calls neither stack nor
    // reset it.
    val alwaysPendingRequest = OneTimeWorkRequest.Builder(WidgetUpdateWorker::class.java)
      .setInitialDelay(5000, TimeUnit.DAYS)
      .build()
    wm.beginUniqueWork(
      "WIDGET_ALWAYS_PENDING_WORK",
      ExistingWorkPolicy.KEEP,
      alwaysPendingRequest
    ).enqueue()
    Log.d("Widget.Provider", "always pending work enqueued")
    super.onEnabled(context)
  }

  override fun onReceive(context: Context, intent: Intent) {
    // prefs data is updated
    if ("gBus.prefs.updated" == intent.action) {
      // Favorites are reloaded before the size check below, so the check sees what set() just
      // stored.
      WidgetHelper.loadSharedPrefs(context, true)

      // init widgets if no favor configured
      if (WidgetHelper.favors.size == 0) {
        stopWidgetUpdates(context)
        WidgetHelper.setWidgetIdleView(context)
      } else {
        // With favorites present, the view follows the worker. A running or queued worker gets the
        // active view redrawn with the new favorites; otherwise widgets stay idle until the start
        // button is pressed.
        if (isWorkerRunning(context)) {
          Log.d("Widget.Provider", "prefs updated while worker running")
          WidgetHelper.setActiveWidgetView(context, null, true)
        } else {
          Log.d("Widget.Provider", "prefs updated while worker NOT running")
          WidgetHelper.setWidgetIdleView(context)
        }
      }
    } else if ("gBus.stopButton" == intent.action) {
      stopWidgetUpdates(context)
    } else if ("gBus.startButton" == intent.action) {
      startWidgetUpdates(context)
    } else if ("gBus.rotateButton" == intent.action) {
      WidgetHelper.setFavorRotate(context, false)
    } else if ("gBus.noRotateButton" == intent.action) {
      WidgetHelper.setFavorRotate(context, true)
    } else if ("gBus.nextButton" == intent.action) {
      // This only raises a flag. The worker consumes it on its next tick, so the jump can lag by
      // up to one tick interval.
      WidgetHelper.forceNext.set(true)
    } else if ("gBus.workerCmd.init.idle" == intent.action) {
      WidgetHelper.setWidgetIdleView(context)
    } else if ("gBus.workerCmd.update.row.1" == intent.action) {
      // Row commands come from the worker, which stored the favor index under this same key just
      // before broadcasting.
      WidgetHelper.updateRowFromSharedPref(context, "gBus.workerCmd.update.row.1", 1)
    } else if ("gBus.workerCmd.update.row.2" == intent.action) {
      WidgetHelper.updateRowFromSharedPref(context, "gBus.workerCmd.update.row.2", 2)
    }

    // The base class dispatches the standard widget actions to onUpdate, onEnabled, onDisabled and
    // onDeleted; the custom actions handled above pass through it unused.
    super.onReceive(context, intent)
  }

  override fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray
  ) {
    Log.d("Widget.Provider", "[Event] onUpdate(). ${appWidgetIds.contentToString()}")
    try {
      if (isWorkerRunning(context)) {
        Log.d("Widget.Provider", "onUpdate() called while worker running")
        WidgetHelper.setActiveWidgetView(context, appWidgetIds, true)
      } else {
        Log.d("Widget.Provider", "onUpdate() called while worker NOT running")
        WidgetHelper.setWidgetIdleView(context, appWidgetIds)
      }
    } catch (e: Exception) {
      Log.e("Widget.Provider", "fail to get work info list. ${e.message}")
    }
    super.onUpdate(context, appWidgetManager, appWidgetIds)
  }

  /**
   * .get() blocks the calling thread until WorkManager answers. ENQUEUED counts as running, so a
   * request that is queued but not yet started is not treated as absent. Any lookup error reads as
   * not running.
   */
  private fun isWorkerRunning(context: Context): Boolean {
    return try {
      val wm = WorkManager.getInstance(context.applicationContext)
      val workInfo = wm.getWorkInfoById(workUuid).get()
      if (workInfo == null) {
        Log.d("Widget.Provider", "work info is null. uuid=$workUuid")
        false
      } else {
        Log.d("Widget.Provider", "work info found. state=" + workInfo.state)
        (workInfo.state == WorkInfo.State.RUNNING ||
          workInfo.state == WorkInfo.State.ENQUEUED)
      }
    } catch (ignore: Exception) {
      false
    }
  }

  private fun startWidgetUpdates(context: Context) {
    // init events
    val widgetIds = AppWidgetManager.getInstance(context.applicationContext)
      .getAppWidgetIds(ComponentName(context, WidgetProvider::class.java))
    // With no placed widgets, nothing is loaded, drawn or queued.
    if (widgetIds.isNotEmpty()) {
      WidgetHelper.loadSharedPrefs(context)
      WidgetHelper.setActiveWidgetView(context.applicationContext, widgetIds)

      // enqueue
      if (WidgetHelper.favors.size > 0) {
        val wm = WorkManager.getInstance(context.applicationContext)
        val workRequest = OneTimeWorkRequest.Builder(WidgetUpdateWorker::class.java)
          .setId(workUuid)
          .build()
        // REPLACE cancels any worker already under this name and queues the new one. Repeated
        // start clicks therefore keep a single loop, with a fresh start time and timeout.
        wm.enqueueUniqueWork(
          "WIDGET_UPDATE_WORKER_NAME",
          ExistingWorkPolicy.REPLACE,
          workRequest
        )
        Log.d(
          "Widget.Provider",
          String.format(
            "widget update worker started. widgetIds=%s favors=%d, tickInterval=%d, rotateInterval=%d, refetchInterval=%d, refetchKeepMin=%d",
            widgetIds.contentToString(),
            WidgetHelper.favors.size,
            WidgetHelper.tickInterval.get(),
            WidgetHelper.rotateInterval.get(),
            WidgetHelper.refetchInterval.get(),
            WidgetHelper.refetchKeepMin.get()
          )
        )
      }
    }
  }

  private fun stopWidgetUpdates(context: Context) {
    // cancel work
    WorkManager.getInstance(context.applicationContext)
      .cancelWorkById(workUuid)

    // refresh widgets
    WidgetHelper.setWidgetIdleView(context)
  }

  companion object {
    /**
     * Made from the unique work name, so it is the same in each process and lookups and cancels
     * still find work that an earlier process started.
     */
    private val workUuid = UUID.nameUUIDFromBytes("WIDGET_UPDATE_WORKER_NAME".toByteArray())
  }
}
