/*
 * Stand-in for the launcher's part that Robolectric 4.18.1 lacks: its ShadowAppWidgetManager has
 * no partiallyUpdateAppWidget, so the call would go nowhere. This shadow does what a launcher
 * does: it reapplies the partial RemoteViews onto each placed widget's view. Registered for all
 * tests and the example in robolectric.properties.
 */
package kr.or.pelbelio.stubs

import android.appwidget.AppWidgetManager
import android.widget.RemoteViews

import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager

@Implements(AppWidgetManager::class)
class LauncherAppWidgetManager : ShadowAppWidgetManager() {

  @Implementation
  protected fun partiallyUpdateAppWidget(appWidgetIds: IntArray, views: RemoteViews) {
    for (id in appWidgetIds) {
      getViewFor(id)?.let { views.reapply(RuntimeEnvironment.getApplication(), it) }
    }
  }
}
