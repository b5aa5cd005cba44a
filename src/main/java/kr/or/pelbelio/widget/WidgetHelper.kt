/*
 * Keeps the widget's shared state and draws the home-screen widget. It reads favorite stops and
 * timing settings from the "DATA" SharedPreferences into the mutable `favors` array and atomic
 * intervals, builds idle or active RemoteViews, and pushes them through AppWidgetManager.
 * `setActiveWidgetView` reloads preferences, falls back to the idle view when no favorites exist,
 * and sends a full update before any row updates. That order matters because partial updates merge
 * onto the views from the last full update. Row updates look up favorites by index strings stored
 * under the worker command keys.
 */
package kr.or.pelbelio.widget

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import kr.or.pelbelio.MainActivity
import kr.or.pelbelio.R
import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import org.json.simple.parser.ParseException

object WidgetHelper {

	private const val TAG = "Widget.Helper"
	const val startButton = "gBus.startButton"
	const val stopButton = "gBus.stopButton"
	const val rotateButton = "gBus.rotateButton"
	const val noRotateButton = "gBus.noRotateButton"
	const val nextButton = "gBus.nextButton"
	const val workerCmd_initIdle = "gBus.workerCmd.init.idle"
	const val workerCmd_updateRow1 = "gBus.workerCmd.update.row.1"
	const val workerCmd_updateRow2 = "gBus.workerCmd.update.row.2"
	const val prefsUpdated = "gBus.prefs.updated"
	/**
	 * Replaced as a whole by each successful load, so indexes stored under the row keys refer into
	 * whatever array was loaded last, and `isValidFavorIndex` guards against a shorter array.
	 */
	var favors = emptyArray<WidgetFavor>()
	/**
	 * These defaults hold until `loadSharedPrefs` finds a matching setting, which it clamps into
	 * the ranges noted here before storing.
	 */
	val tickInterval = AtomicInteger(750) // 0.75초
	val rotateInterval = AtomicInteger(7000) // 5-15
	val refetchInterval = AtomicInteger(10000) // 7-15
	val refetchKeepMin = AtomicInteger(5) // 3-15
	val rotateFavor = AtomicBoolean(true)
	val forceNext = AtomicBoolean(false)

	/**
	 * Entries with a missing or empty stationId, stationName, staOrder or routeId are dropped
	 * without error, so a two-entry array where one lacks routeId yields a single favor.
	 */
	private fun jsonArrayToFavors(jsonArray: JSONArray): Array<WidgetFavor> {
		if (jsonArray.isEmpty()) { return emptyArray() }

		val favList = ArrayList<WidgetFavor>()
		for (v in jsonArray) {
			// A non-object element throws ClassCastException, which reaches the catch in
			// `loadSharedPrefs` and leaves the previous `favors` in place.
			val jo = v as JSONObject
			// The fields must be JSON strings: a numeric staOrder parses as Long and the cast
			// throws.
			val sid = jo["stationId"] as String?
			val snm = jo["stationName"] as String?
			val rod = jo["staOrder"] as String?
			val rid = jo["routeId"] as String?
			if (sid.isNullOrEmpty() || snm.isNullOrEmpty() || rod.isNullOrEmpty() || rid.isNullOrEmpty()) {
				continue
			}
			val f = WidgetFavor()
			f.stationId = sid
			f.stationName = snm
			f.routeId = rid
			f.staOrder = rod
			favList.add(f)
		}
		return favList.toTypedArray()
	}

	/**
	 * With `loadFavorsOnly` set, only `favors` is refreshed and the interval settings keep their
	 * current values.
	 */
	fun loadSharedPrefs(context: Context, loadFavorsOnly: Boolean = false) {
		try {
			val prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
			// When the key is absent, this default yields an empty favors array and an empty
			// setting object, so `favors` becomes empty.
			val obj = prefs.getString("widgetFavors", "{\"favors\":[], \"setting\": {}}")
			val json = JSONParser().parse(obj) as JSONObject
			val arr = json["favors"] as JSONArray?
			if (null != arr) { favors = jsonArrayToFavors(arr) }
			if (loadFavorsOnly) {
				return
			}

			val setting = json["setting"] as JSONObject?
			if (null != setting) {
				// json-simple parses whole numbers as Long, so a decimal value would be Double and
				// fail this cast, skipping every later setting while `favors` stays updated.
				var v = setting["tickInterval"] as Long?
				if (null != v) {
					// Clamped to 500..2500, so a stored 3000 becomes 2500 and a stored 100 becomes
					// 500.
					tickInterval.set(min(2500, max(500, v.toInt())))
				}

				v = setting["refetchInterval"] as Long?
				if (null != v) {
					refetchInterval.set(min(15000, max(7000, v.toInt())))
				}

				v = setting["rotateInterval"] as Long?
				if (null != v) {
					rotateInterval.set(min(15000, max(5000, v.toInt())))
				}

				v = setting["refetchKeepMin"] as Long?
				if (null != v) {
					refetchKeepMin.set(min(15, max(3, v.toInt())))
				}
			}
		} catch (pe: ParseException) {
			Log.e(TAG, "updateAppWidget() error. ${pe.message}")
		} catch (e: Exception) {
			Log.e(TAG, "updateAppWidget() error. ${e.message}")
		}
	}

	@JvmStatic
	fun isValidFavorIndex(index: Int?): Boolean = index != null && index >= 0 && index < favors.size

	@JvmStatic
	private fun getPendingIntent(context: Context, action: String): PendingIntent {
		val ai = Intent(context, WidgetProvider::class.java)
		ai.action = action

		// From Android 12 (API 31) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
		// passed there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return PendingIntent.getBroadcast(context, 0, ai, PendingIntent.FLAG_IMMUTABLE)
		}
		return PendingIntent.getBroadcast(context, 0, ai, PendingIntent.FLAG_UPDATE_CURRENT)
	}

	@JvmStatic
	private fun getWidgetIds(context: Context): IntArray {
		val appWidgetManager = AppWidgetManager.getInstance(context.applicationContext)
		return appWidgetManager.getAppWidgetIds(ComponentName(context, WidgetProvider::class.java))
	}

	@JvmStatic
	private fun getWidgetIdleViews(context: Context): RemoteViews {
		val rv = RemoteViews(context.packageName, R.layout.widget)
		val ai = Intent(context, MainActivity::class.java)
		val mai = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			PendingIntent.getActivity(context, 0, ai, PendingIntent.FLAG_IMMUTABLE)
		} else {
			PendingIntent.getActivity(context, 0, ai, PendingIntent.FLAG_UPDATE_CURRENT)
		}
		rv.setOnClickPendingIntent(R.id.txtInactive, mai)
		rv.setOnClickPendingIntent(R.id.imgStart, getPendingIntent(context, startButton))
		rv.setViewVisibility(R.id.activeContainer, View.GONE)
		rv.setViewVisibility(R.id.inactiveContainer, View.VISIBLE)
		return rv
	}

	@JvmStatic
	private fun getWidgetActiveViews(context: Context): RemoteViews {
		val rv = RemoteViews(context.packageName, R.layout.widget)
		val ai = Intent(context, MainActivity::class.java)
		val mai = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			PendingIntent.getActivity(context, 0, ai, PendingIntent.FLAG_IMMUTABLE)
		} else {
			PendingIntent.getActivity(context, 0, ai, PendingIntent.FLAG_UPDATE_CURRENT)
		}
		rv.setOnClickPendingIntent(R.id.layoutContents, mai)
		rv.setOnClickPendingIntent(R.id.imgStop, getPendingIntent(context, stopButton))
		rv.setOnClickPendingIntent(R.id.imgRotate, getPendingIntent(context, rotateButton))
		rv.setOnClickPendingIntent(R.id.imgNoRotate, getPendingIntent(context, noRotateButton))
		rv.setOnClickPendingIntent(R.id.imgNext, getPendingIntent(context, nextButton))
		rv.setViewVisibility(R.id.inactiveContainer, View.GONE)
		rv.setViewVisibility(R.id.activeContainer, View.VISIBLE)
		return rv
	}

	@JvmStatic
	fun setWidgetIdleView(context: Context, widgetIds: IntArray? = null) {
		// A null `widgetIds` means every placed instance of WidgetProvider.
		val wIds = widgetIds ?: getWidgetIds(context)
		// With nothing placed, it returns before loading preferences.
		if (wIds.isEmpty()) { return }

		loadSharedPrefs(context)
		val idleViews = getWidgetIdleViews(context)
		// The text depends on whether the just-loaded favorites list is empty.
		val wMsg = if (favors.isNotEmpty()) R.string.wg_msg_refresh_inactive else R.string.wg_msg_no_routes
		idleViews.setTextViewText(R.id.txtInactive, context.resources.getString(wMsg))
		AppWidgetManager.getInstance(context).updateAppWidget(wIds, idleViews)
	}

	@JvmStatic
	fun setActiveWidgetView(context: Context, widgetIds: IntArray? = null, updateRows: Boolean? = false) {
		// Preferences are read on every call, and the idle fallback reloads them once more.
		loadSharedPrefs(context)
		if (favors.isEmpty()) {
			setWidgetIdleView(context)
			return
		}

		val wIds = widgetIds ?: getWidgetIds(context)
		val activeViews = getWidgetActiveViews(context)
		activeViews.setViewVisibility(R.id.busRow1, View.VISIBLE)
		// Row 2 shows only with at least two favors, and the rotate and next controls only with
		// three or more. For example, two favors give two rows and no rotate, no-rotate or next
		// icon.
		activeViews.setViewVisibility(R.id.busRow2, if (favors.size > 1) View.VISIBLE else View.GONE)
		// Exactly one of the rotate and no-rotate icons is visible, chosen by the stored
		// `rotateFavor` flag.
		activeViews.setViewVisibility(R.id.imgRotate, if (favors.size > 2 && rotateFavor.get()) View.VISIBLE else View.GONE)
		activeViews.setViewVisibility(R.id.imgNoRotate, if (favors.size > 2 && !rotateFavor.get()) View.VISIBLE else View.GONE)
		activeViews.setViewVisibility(R.id.imgNext, if (favors.size > 2) View.VISIBLE else View.GONE)
		AppWidgetManager.getInstance(context).updateAppWidget(wIds, activeViews)
		// The rows go onto the active view drawn above, as partial updates.
		if (updateRows == true) {
			updateRowFromSharedPref(context, workerCmd_updateRow1, 1)
			updateRowFromSharedPref(context, workerCmd_updateRow2, 2)
		}
	}

	@JvmStatic
	fun updateRowFromSharedPref(context: Context, key: String, rowNo: Int, performPartialUpdate: Boolean? = true) {
		try {
			val prefs = context.getSharedPreferences("DATA", Context.MODE_PRIVATE)
			val stringObj = prefs.getString(key, null)
			if (stringObj != null) {
				val favIndex = stringObj.toIntOrNull()
				if (isValidFavorIndex(favIndex)) {
					// `favIndex` is non-null here because `isValidFavorIndex` returns false for
					// null.
					updateBusArrival(context, favors[favIndex!!], rowNo, performPartialUpdate)
				}
			}
		} catch (e: Exception) {
			Log.e(TAG, "updateRowFromSharedPref() error. ${e.message}")
		}
	}

	@JvmStatic
	fun updateBusArrival(
		context: Context, favor: WidgetFavor, rowNo: Int, performPartialUpdate: Boolean? = true
	) {
		// Only the text of one row is set, so the partial update leaves every other view as it
		// was. Any `rowNo` other than 1 writes row 2.
		val busArrivalData = RemoteViews(context.packageName, R.layout.widget).apply {
			if (rowNo == 1) {
				setTextViewText(R.id.txtStation1, favor.stationName)
				setTextViewText(R.id.txtRouteNum1, favor.routeName.ifEmpty { "..." })
				// A predictTime of 0 shows "..." and 7 shows "7분".
				setTextViewText(R.id.txtPredict1, if (favor.predictTime == 0) "..." else "${favor.predictTime}분")
			} else {
				setTextViewText(R.id.txtStation2, favor.stationName)
				setTextViewText(R.id.txtRouteNum2, favor.routeName.ifEmpty { "..." })
				setTextViewText(R.id.txtPredict2, if (favor.predictTime == 0) "..." else "${favor.predictTime}분")
			}
		}
		// When this is false, the views are built but never sent.
		if (performPartialUpdate == true) {
			// The row goes to every placed widget, not just the ids passed to
			// `setActiveWidgetView`.
			AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(getWidgetIds(context), busArrivalData)
		}
	}

	@JvmStatic
	fun setFavorRotate(context: Context, rotateEnabled: Boolean) {
		// The flag is also read by `setActiveWidgetView`, so a later full redraw keeps this
		// choice.
		rotateFavor.set(rotateEnabled)
		val rotateViews = RemoteViews(context.packageName, R.layout.widget)
		rotateViews.setViewVisibility(R.id.imgRotate, if (rotateEnabled) View.VISIBLE else View.GONE)
		rotateViews.setViewVisibility(R.id.imgNoRotate, if (rotateEnabled) View.GONE else View.VISIBLE)
		AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(getWidgetIds(context), rotateViews)
	}

	@JvmStatic
	fun isWidgetPlaced(currentActivity: Activity?): Boolean {
		try {
			if (null == currentActivity) {
				Log.d(TAG, "fail to detect isWidgetPlaced(). current activity is null")
				return false
			}
			val context = currentActivity.applicationContext
			return AppWidgetManager.getInstance(context)
				.getAppWidgetIds(ComponentName(context, WidgetProvider::class.java)).isNotEmpty()
		} catch (e: Exception) {
			Log.e(TAG, "isWidgetPlaced() error." + e.message)
			return false
		}
	}

	@JvmStatic
	fun pinWidget(context: Context): Boolean {
		try {
			// Returns false when the system service is unavailable.
			val wm = context.getSystemService(AppWidgetManager::class.java) ?: return false
			val widgetProvider = ComponentName(context.applicationContext, WidgetProvider::class.java)
			// Pinning depends on the launcher, which may not support it.
			if (wm.isRequestPinAppWidgetSupported) {
				val rv = RemoteViews(context.packageName, R.layout.widget)
				val extras = Bundle()
				extras.putParcelable(AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, rv)

				// A true result only means the request was made. With a null callback, whether the
				// user placed the widget is not reported.
				wm.requestPinAppWidget(widgetProvider, extras, null)
				return true
			} else {
				Log.d(TAG, "pinWidget() failed. Widgets not supported")
			}
		} catch (e: Exception) {
			Log.e(TAG, "pinWidget() error." + e.message)
		}
		return false
	}
}
