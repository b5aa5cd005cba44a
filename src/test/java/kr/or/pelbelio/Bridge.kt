package kr.or.pelbelio

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod

import java.lang.reflect.Proxy

/**
 * Does React Native's bridge's part, whose JavaScript runtime is native and can't run here: calls
 * a module's @ReactMethod by reflection, as the bridge does, private ones included.
 */
object Bridge {

  /** The method's answer: what it resolved its promise with, where it takes one. */
  fun call(module: NativeModule, name: String, vararg args: Any?): Any? {
    val method = module.javaClass.declaredMethods.single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
    method.isAccessible = true
    if (method.parameterTypes.lastOrNull() != Promise::class.java) {
      return method.invoke(module, *args)
    }
    var answer: Any? = "no answer"
    val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, m, a ->
      answer = if (m.name == "resolve") a[0] else "rejected"
      null
    }
    method.invoke(module, *args, promise)
    return answer
  }
}
