/*
 * Search hit that Gson fills from its JSON keys, usable as a ChatModel and passable through a
 * Parcel. writeToParcel and createFromParcel must keep the same field order: five strings, then
 * verified as an int.
 */
package com.briverix.theglorioussons.data.remote.response

import android.os.Parcel
import android.os.Parcelable
import com.briverix.theglorioussons.data.local.model.ChatModel
import com.google.gson.annotations.SerializedName

data class UserSearchResponse(
    @SerializedName("name")
    var name: String,

    @SerializedName("email")
    var email: String,

    @SerializedName("username")
    var username: String,

    @SerializedName("photo")
    var photo: String?,

    @SerializedName("objectID")
    var objectId: String,

    @SerializedName("verified")
    var verified: Boolean
) : ChatModel(), Parcelable {

    /**
     * Writes the values in constructor order, with verified stored as 1 for true and 0 for false,
     * while photo may be written as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeString(username)
        parcel.writeString(photo)
        parcel.writeString(objectId)
        parcel.writeInt(if (verified) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserSearchResponse> {
        override fun createFromParcel(parcel: Parcel): UserSearchResponse {
            // Reads the values back in write order. Only photo may be null, and a null in any
            // other string slot throws NullPointerException at its !!.
            return UserSearchResponse(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<UserSearchResponse?> {
            return arrayOfNulls(size)
        }
    }
}
