/*
 * Stand-in for the bus-arrival web service, which can't be reached here. It serves what
 * WidgetBusArrivalApi calls, GET /ws/rest/busarrivalservice/json with serviceKey, stationId,
 * staOrder and routeId, on 127.0.0.1, and works each answer out from a routes file: one line a
 * route, "routeId, routeName, minutes between buses, minutes between stops". Buses leave the first
 * stop at every multiple of the headway since midnight; predictTime1 is the minutes (1 or more)
 * until the next one reaches stop staOrder. An unknown route or a missing parameter gets a header
 * with a non-zero resultCode and no msgBody.
 */
package kr.or.pelbelio.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

class BusArrivalServer(routesFile: File, port: Int = 0) {

  private class Route(val name: String, val headwayMin: Int, val stopMin: Int)

  private val routes = routesFile.readLines()
    .map { it.split(",").map(String::trim) }
    .filter { it.size == 4 }
    .associate { it[0] to Route(it[1], it[2].toInt(), it[3].toInt()) }

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  val baseUrl: String
    get() = "http://127.0.0.1:${server.address.port}/"

  init {
    server.createContext("/ws/rest/busarrivalservice/json", ::answer)
  }

  fun start(): BusArrivalServer {
    server.start()
    return this
  }

  fun stop() = server.stop(0)

  private fun answer(exchange: HttpExchange) {
    val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
      val (k, v) = it.split("=", limit = 2)
      URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
    val route = routes[query["routeId"]]
    val staOrder = query["staOrder"]?.toIntOrNull()
    val missing = listOf("serviceKey", "stationId").any { query[it].isNullOrEmpty() }
    val response = mutableMapOf<String, Any>()
    if (missing || staOrder == null || staOrder < 1) {
      response["msgHeader"] = header(8, "필수 요청 변수가 없습니다.")
    } else if (route == null) {
      response["msgHeader"] = header(4, "결과가 존재하지 않습니다.")
    } else {
      response["msgHeader"] = header(0, "정상적으로 처리되었습니다.")
      val item = mapOf("routeName" to route.name, "predictTime1" to minutesUntilNextBus(route, staOrder))
      response["msgBody"] = mapOf("busArrivalItem" to item)
    }
    val body = Gson().toJson(mapOf("response" to response)).toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
    exchange.sendResponseHeaders(200, body.size.toLong())
    exchange.responseBody.use { it.write(body) }
  }

  private fun header(code: Int, message: String) = mapOf(
    "queryTime" to LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
    "resultCode" to code,
    "resultMessage" to message
  )

  private fun minutesUntilNextBus(route: Route, staOrder: Int): Int {
    val now = LocalTime.now().toSecondOfDay()
    val headway = route.headwayMin * 60
    val travel = (staOrder - 1) * route.stopMin * 60
    // the first departure since midnight that reaches the stop at or after now
    val departures = maxOf(0, Math.floorDiv(now - travel + headway - 1, headway))
    val wait = departures * headway + travel - now
    return maxOf(1, (wait + 59) / 60)
  }
}
