package com.renrorel.coterie.widget

import android.os.Parcel
import android.text.SpannableStringBuilder
import android.text.TextUtils
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Styled text that can travel in a Bundle or an Intent: the text and its parcelable styles go as
 * the platform parcels them; taps (click spans) stay behind.
 */
class ContentSerializable(text: CharSequence) : SpannableStringBuilder(text), Serializable {
    private fun writeObject(out: ObjectOutputStream) {
        val parcel = Parcel.obtain()
        TextUtils.writeToParcel(this, parcel, 0)
        out.writeObject(parcel.marshall())
        parcel.recycle()
    }

    private fun readObject(input: ObjectInputStream) {
        val bytes = input.readObject() as ByteArray
        val parcel = Parcel.obtain()
        parcel.unmarshall(bytes, 0, bytes.size)
        parcel.setDataPosition(0)
        append(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }
}
