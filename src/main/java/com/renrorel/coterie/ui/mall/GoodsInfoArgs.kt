/*
 * Packs a GoodsInfo and an Int "from" into a navigation Bundle and rebuilds them from one.
 * toBundle and fromBundle use the same two keys, "goodsInfo" and "from", so a Bundle written by
 * one reads back with the other. Whether GoodsInfo is stored as Parcelable or Serializable is
 * decided at run time by reflection on its class. When reading, both keys are required and
 * goodsInfo must be non-null.
 */
package com.renrorel.coterie.ui.mall

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import java.io.Serializable

data class GoodsInfoArgs(val goodsInfo: GoodsInfo, val from: Int) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a type implementing both interfaces is written as
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(GoodsInfo::class.java)) {
            result.putParcelable("goodsInfo", this.goodsInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(GoodsInfo::class.java)) {
            result.putSerializable("goodsInfo", this.goodsInfo as Serializable)
        } else {
            // Reached only when GoodsInfo implements neither interface, so nothing is written.
            throw UnsupportedOperationException(GoodsInfo::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }
        result.putInt("from", this.from)
        return result
    }

    override fun toString(): String {
        return "EditGoodsInfoFragmentArgs(goodsInfo=" + goodsInfo + ", from=" + from + ")"
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): GoodsInfoArgs {
            // The bundle needs this class loader to unparcel the app's GoodsInfo class.
            bundle.classLoader = GoodsInfoArgs::class.java.classLoader
            val __goodsInfo : GoodsInfo?
            if (bundle.containsKey("goodsInfo")) {
                if (Parcelable::class.java.isAssignableFrom(GoodsInfo::class.java) || Serializable::class.java.isAssignableFrom(GoodsInfo::class.java)) {
                    // Bundle.get returns whichever form toBundle stored, and the cast back to
                    // GoodsInfo works for either form.
                    __goodsInfo = bundle.get("goodsInfo") as GoodsInfo?
                    if (__goodsInfo == null) {
                        // A key that is present but holds null is rejected, so goodsInfo is never
                        // null.
                        throw IllegalArgumentException("Argument \"goodsInfo\" is marked as non-null but was passed a null value.")
                    }
                } else {
                    throw UnsupportedOperationException(GoodsInfo::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"goodsInfo\" is missing and does not have an android:defaultValue")
            }
            // getInt would return 0 for an absent key, so containsKey is needed to tell a missing
            // argument from a from of 0.
            if (bundle.containsKey("from")) {
                val __from : Int
                __from = bundle.getInt("from")
                return GoodsInfoArgs(__goodsInfo, __from)
            } else {
                throw IllegalArgumentException("Required argument \"from\" is missing and does not have an android:defaultValue")
            }
        }
    }
}
