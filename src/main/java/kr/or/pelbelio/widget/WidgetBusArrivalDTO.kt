/*
 * Gson model of the arrival response, nested as response, then msgBody or msgHeader. Every field
 * is nullable, so a missing level leaves its field null instead of failing. Callers read the
 * arrival through busArrival and the proved* helpers, which turn nulls into "" or 0.
 */
package kr.or.pelbelio.widget

import com.google.gson.annotations.SerializedName

class WidgetBusArrivalDTO {
	@SerializedName("response")
	private var response: Response? = null

	/**
	 * Safe-call chain: any missing level (response, msgBody or item) yields null.
	 */
	val busArrival: BusArrivalItem?
		get() {
			return response?.msgBody?.busArrivalItem
		}

	class Response {
		@SerializedName("msgBody")
		var msgBody: MsgBody? = null

		@SerializedName("msgHeader")
		var msgHeader: MsgHeader? = null
	}

	class MsgBody {
		@SerializedName("busArrivalItem")
		var busArrivalItem: BusArrivalItem? = null
	}

	class MsgHeader {
		@SerializedName("queryTime")
		var queryTime: String? = null

		@SerializedName("resultCode")
		var resultCode: Int? = null

		@SerializedName("resultMessage")
		var resultMessage: String? = null
	}

	class BusArrivalItem {
		@SerializedName("predictTime1")
		var predictTime1: String? = null

		@SerializedName("routeName")
		var routeName: String? = null

		fun provedRouteName(): String {
			return if (null == routeName) "" else routeName!!
		}

		/**
		 * An empty or null value gives 0; a non-integer such as "3.5" makes toInt throw
		 * NumberFormatException.
		 */
		fun provedPredictTime1(): Int {
			return if (predictTime1.isNullOrEmpty()) 0 else predictTime1!!.toInt()
		}
	}

	/**
	 * Full text needs the header and the item; with only the header, only the result code is
	 * shown; otherwise the default message stays.
	 */
	override fun toString(): String {
		var msg = "response is null"
		val mh = response?.msgHeader
		val arrivalItem =
			response?.msgBody?.busArrivalItem
		if (response != null && mh != null && arrivalItem != null) {
			msg = String.format(
				"결과: %d, 노선: %s, 시간: %s",
				mh.resultCode, arrivalItem.routeName, arrivalItem.predictTime1
			)
		} else if (response != null && mh != null) {
			msg = String.format(
				"결과: %d",
				mh.resultCode
			)
		}
		return msg
	}
}
