/*
 * Lets a property read and write one SharedPreferences key through Kotlin's by syntax. The key is
 * the name given to the constructor, not the property's name, and the default's type picks which
 * getter is used. Every access looks up the preferences again through the static context, so that
 * context must be set first.
 */
package com.example.tapcamera.utils

import android.annotation.SuppressLint
import android.content.Context
import kotlin.reflect.KProperty

/**
 * Property delegate over the app's SharedPreferences file "tapcamera" (String, Boolean, Long, Int).
 */
class Preference<T>(private val name: String, private val default: T) {
    companion object {
        // Set by App.onCreate, every time an Application is created.
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
    }

    /**
     * Resolved on every access; reading before App.onCreate has set context throws
     * UninitializedPropertyAccessException.
     */
    private val prefs get() = context.getSharedPreferences("tapcamera", Context.MODE_PRIVATE)

    /**
     * The property name is ignored; two delegates built with the same name share one stored value.
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = getValue(name, default)

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // The stored type follows the runtime value: a Long written as 5L is read back with
        // getLong, and any other type throws before anything is written.
        prefs.edit().apply {
            when (value) {
                is String -> putString(name, value)
                is Boolean -> putBoolean(name, value)
                is Long -> putLong(name, value)
                is Int -> putInt(name, value)
                else -> throw IllegalArgumentException("不支持的类型")
            }
        }.apply()
    }

    @Suppress("UNCHECKED_CAST")
    fun getValue(name: String, default: T): T = prefs.run {
        // The type is chosen by the default, so a null default matches no branch and throws.
        when (default) {
            is String -> getString(name, default)
            is Boolean -> getBoolean(name, default)
            is Long -> getLong(name, default)
            is Int -> getInt(name, default)
            else -> throw IllegalArgumentException("不支持的类型")
        }
    } as T
}
