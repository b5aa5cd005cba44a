/*
 * Retrofit interface for the bus arrival lookup: one GET with the service key fixed in the path
 * and station, stop order and route passed as query parameters.
 */
package kr.or.pelbelio.widget

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface WidgetBusArrivalApi {
	@GET(
		"ws/rest/busarrivalservice/json?serviceKey=" +
			"1234567890"
	)
	fun getStationRouteArrivals(
		@Query("stationId") stationId: String?,
		@Query("staOrder") staOrder: String?,
		@Query("routeId") routeId: String?
	): Call<WidgetBusArrivalDTO?>?
}
