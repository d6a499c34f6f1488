package com.renrorel.coterie.ui.login

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/** Body of v2/validates/three_party_mobile. */
@Keep
data class ValidatePhoneModel(
    @SerializedName("country_code") val countryCode: String,
    @SerializedName("phone_number") val phone: String
)
