/*
 * Mutable holder for one favorite stop and route; routeName and predictTime start empty and zero.
 */
package kr.or.pelbelio.widget

class WidgetFavor {
    var routeName = ""
    var stationId: String? = null
    var routeId: String? = null
    var staOrder: String? = null
    var stationName: String? = null
    var predictTime = 0
    var lastRefreshTime: Long = 0
}
