/*
 * Body with a phone number and its country code, both kept as strings.
 */
package com.renrorel.coterie.api.request

import androidx.annotation.Keep

@Keep
class Mobile(val country_code: String, val phone_number: String)
