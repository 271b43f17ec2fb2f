/*
 * Wraps one private SharedPreferences file, named by the R.string.preferences resource, with
 * string and boolean getters, setters and removal by key. Every write uses apply, so it reaches
 * disk in the background while later reads already see it.
 */
package com.galridex.veridocsdk.ui.preference

import android.content.Context
import android.content.SharedPreferences
import com.galridex.veridocsdk.R

/** The app's settings, kept in its SharedPreferences. */
object UserPreferences {

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.getString(R.string.preferences), Context.MODE_PRIVATE)

    fun setEventId(context: Context, key: String, value: String) {
        preferences(context).edit().putString(key, value).apply()
    }

    /**
     * A missing key reads as an empty string, never null.
     */
    fun getEventId(context: Context, key: String): String = preferences(context).getString(key, "") ?: ""

    fun setEventIdBool(context: Context, key: String, value: Boolean) {
        preferences(context).edit().putBoolean(key, value).apply()
    }

    fun getEventIdBool(context: Context, key: String): Boolean = preferences(context).getBoolean(key, false)

    fun deleteEventId(context: Context, key: String) {
        preferences(context).edit().remove(key).apply()
    }
}
