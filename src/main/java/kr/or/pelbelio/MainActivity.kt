package kr.or.pelbelio

import com.facebook.react.ReactActivity

/**
 * The app's React Native screen; the widget's text opens it.
 */
class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String {
    return "gBus"
  }
}
