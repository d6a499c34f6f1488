/*
 * Carries the single required ChatAssistantItem into ApplyGroupChatFragment as a Bundle entry
 * under the key "chatAssistantItem". toBundle writes it as Parcelable, or as Serializable if the
 * class is not Parcelable. fromBundle reads it back and fails loudly on a missing or null value.
 */
package com.renrorel.coterie.ui.notify

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.renrorel.coterie.ui.home.coterie.notices.ChatAssistantItem
import java.io.Serializable

data class ApplyGroupChatFragmentArgs(
    val chatAssistantItem: ChatAssistantItem
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is tested first, so a class that implements both interfaces is always stored
        // as Parcelable.
        if (Parcelable::class.java.isAssignableFrom(ChatAssistantItem::class.java)) {
            result.putParcelable("chatAssistantItem", this.chatAssistantItem as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(ChatAssistantItem::class.java)) {
            result.putSerializable("chatAssistantItem", this.chatAssistantItem as Serializable)
        } else {
            throw UnsupportedOperationException(ChatAssistantItem::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ApplyGroupChatFragmentArgs {
            // Setting the class loader lets the bundle unmarshal the item's app class.
            bundle.setClassLoader(ApplyGroupChatFragmentArgs::class.java.classLoader)
            val __chatAssistantItem : ChatAssistantItem?
            if (bundle.containsKey("chatAssistantItem")) {
                if (Parcelable::class.java.isAssignableFrom(ChatAssistantItem::class.java) || Serializable::class.java.isAssignableFrom(ChatAssistantItem::class.java)) {
                    __chatAssistantItem = bundle.get("chatAssistantItem") as ChatAssistantItem?
                    if (__chatAssistantItem == null) {
                        throw IllegalArgumentException("Argument \"chatAssistantItem\" is marked as non-null but was passed a null value.")
                    }
                } else {
                    throw UnsupportedOperationException(ChatAssistantItem::class.java.getName() + " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"chatAssistantItem\" is missing and does not have an android:defaultValue")
            }
            return ApplyGroupChatFragmentArgs(__chatAssistantItem)
        }
    }
}
