/*
 * Carries one BindResponsInfo as the navigation argument for the existing-account screen, turning
 * it into a Bundle and back under the key "existAccountInfo". toBundle stores it as Parcelable if
 * the class supports that, or else as Serializable. fromBundle first checks that the key is
 * present and that the class is one of those two kinds, then reads the value back. Both directions
 * must use the same key string.
 */
package com.renrorel.coterie.ui.me

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.NavArgs

import com.renrorel.coterie.ui.login.BindResponsInfo

import java.io.Serializable

import kotlin.jvm.JvmStatic

/**
 * ************************************************************
 *
 * @Desc ExistAccountInfo 的参数
 ************************************************************
 */
data class ExistAccountInfoFragmentArgs(val existAccountInfo: BindResponsInfo) : NavArgs {

    fun toBundle(): Bundle {
        val bundle = Bundle()
        // The test is on the class, not the instance, so every call takes the same branch; a type
        // that implements both interfaces is stored as Parcelable.
        if (Parcelable::class.java.isAssignableFrom(BindResponsInfo::class.java)) {
            bundle.putParcelable("existAccountInfo", this.existAccountInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(BindResponsInfo::class.java)) {
            bundle.putSerializable("existAccountInfo", this.existAccountInfo as Serializable)
        } else {
            throw UnsupportedOperationException(BindResponsInfo::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        return bundle
    }


    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ExistAccountInfoFragmentArgs {
            // The class loader is set before reading so that a Parcelable value can be rebuilt
            // from this app's classes.
            bundle.classLoader = ExistAccountInfoFragmentArgs::class.java.classLoader
            if (!bundle.containsKey("existAccountInfo")) {
                throw IllegalArgumentException("Required argument \"existAccountInfo\" is missing and does not have an android:defaultValue")
            } else if (!Parcelable::class.java.isAssignableFrom(BindResponsInfo::class.java)
                && !Serializable::class.java.isAssignableFrom(BindResponsInfo::class.java)
            ) {
                throw UnsupportedOperationException(
                    BindResponsInfo::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum."
                )
            } else {
                // If the key is present but holds null, this throws instead of building an args
                // object with a null field.
                return ExistAccountInfoFragmentArgs(
                    bundle.get("existAccountInfo") as BindResponsInfo?
                        ?: throw IllegalArgumentException("Argument \"existAccountInfo\" is marked as non-null but was passed a null value.")
                )
            }
        }
    }
}
