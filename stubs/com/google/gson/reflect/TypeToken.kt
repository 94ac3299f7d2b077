// Stand-in for Gson's com.google.gson.reflect.TypeToken: captures the generic type of an anonymous subclass.
package com.google.gson.reflect

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class TypeToken<T> protected constructor() {
  val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}
