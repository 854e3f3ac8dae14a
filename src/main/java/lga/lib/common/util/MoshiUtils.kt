/*
 * Holds one shared Moshi instance for turning JSON text into Kotlin objects and back; fromJson
 * resolves the full generic type through an anonymous TypeToken subclass so parameterized targets
 * keep their type arguments, while toJson uses only the erased class.
 */
package lga.lib.common.util

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object MoshiUtils {

    val moshi: Moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    inline fun <reified T> fromJson(json: String?): T? {
        // Null or blank input returns null without reaching the adapter.
        return if (json.isNullOrBlank()) null
        else moshi.adapter<T>(getType<T>()).fromJson(json)
    }

    inline fun <reified T : Any> toJson(t: T): String {
        return moshi.adapter(T::class.java).toJson(t)
    }

    inline fun <reified T> getType() = object : TypeToken<T>() {}.type

    abstract class TypeToken<T> {
        var type: Type

        init {
            // For the anonymous subclass made in getType, the generic superclass is TypeToken<T>
            // with the reified T filled in, so args[0] is that concrete type.
            val t = this.javaClass.genericSuperclass
            val args = (t as ParameterizedType).actualTypeArguments
            type = args[0]
        }
    }
}
