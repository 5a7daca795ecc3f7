/*
 * Caches one TikiUserResponse as a JSON string under its own key in the app's package-named
 * SharedPreferences file. setTikiUser serializes it with Gson and getTikiUser parses it back,
 * turning a missing, blank or malformed entry into null.
 */
package com.briverix.theglorioussons.data.local.pref

import android.content.Context
import android.content.SharedPreferences

import com.briverix.theglorioussons.data.remote.response.TikiUserResponse
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

import javax.inject.Singleton

@Singleton
class TikiUserPref(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    private val gson = GsonBuilder().create()

    fun getTikiUser(): TikiUserResponse? {
        // The empty default sends an absent key into the blank check, so it returns null.
        val userJson = sharedPreferences.getString(TIKI_USER, "")
        return try {
            if (userJson.isNullOrBlank()) null
            else gson.fromJson(userJson, TikiUserResponse::class.java)
        }catch (e: JsonSyntaxException){
            null
        }
    }

    fun setTikiUser(user: TikiUserResponse) {
        sharedPreferences.edit().putString(TIKI_USER, Gson().toJson(user)).apply()
    }

    companion object {
        private const val TIKI_USER = "tikiUser"
    }
}
