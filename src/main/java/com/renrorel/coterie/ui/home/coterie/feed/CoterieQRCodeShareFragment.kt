/*
 * Shows one of two code views for a coterie, picked by the mini argument, and exposes the visible
 * one as a Capturable. newInstance stores the arguments, onCreate reads them, and onViewCreated
 * builds the views from them. The mini view is bound once: with downloaded bytes on success, and
 * without them on failure or when no member entry exists. The full view is initialised straight
 * away. Downloaded bytes are written onto the coterie object in CoterieStore and cleared when the
 * view is destroyed.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.model.KindMode
import com.renrorel.coterie.network.applySchedulers
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.req.CoterieRequests
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.widget.share.space_share.Capturable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_coterie_qr_code_share.*
import okhttp3.ResponseBody

class CoterieQRCodeShareFragment: AppBaseFragment() {
    /**
     * Assigned in onViewCreated; reading it before then throws, because it is lateinit.
     */
    lateinit var coterieShare: Capturable

    private var mini = false
    private var identifier = ""

    companion object Factory {
        /**
         * Arguments go into the fragment's Bundle, so they are kept when the framework recreates
         * the fragment.
         */
        fun newInstance(mini: Boolean, identifier: String): CoterieQRCodeShareFragment {
            return CoterieQRCodeShareFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(IntentKeys.MINI, mini)
                    putString(IntentKeys.IDENTIFIER, identifier)
                }
            }
        }
    }

    /** The code view on show, whose picture the share and save buttons take. */
    fun createLifecycleObserver(): Capturable = coterieShare

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If arguments are missing, the fragment falls back to the full code view and an empty
        // identifier.
        mini = arguments?.getBoolean(IntentKeys.MINI) ?: false
        identifier = arguments?.getString(IntentKeys.IDENTIFIER) ?: ""
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_coterie_qr_code_share, container,  false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        coterieShare = if (mini) {
            miniCode
        } else {
            qrCode
        }

        miniCode.setVisible(mini)
        qrCode.setVisible(!mini)

        // With no stored coterie the method returns here, and neither code view is bound.
        val coterie = CoterieStore.getCoterie(identifier)?.space ?: return
        // The pay guide and its lines show only in mini mode for a coterie whose kind is pay.
        ios_pay_guide.setVisible(mini && coterie.kind == KindMode.pay.name)
        line1.setVisible(mini && coterie.kind == KindMode.pay.name)
        line2.setVisible(mini && coterie.kind == KindMode.pay.name && mini)

        // When the store has a member entry, its id fetches a raw body, and the body's bytes are
        // put on the coterie before binding. Without an entry, the coterie is bound with no bytes.
        CoterieStore.getCoterie(coterie.identifier)?.me?.let {
            val disposable = CoterieRequests.fetchRawResponse(it.id.orEmpty())
                    .applySchedulers()
                    .subscribe(Consumer<ResponseBody> { t ->
                        miniCode.bindCoterie(coterie.apply { qrcodeByte = t?.bytes() })
                    }, Consumer<Throwable> { _ ->
                        miniCode.bindCoterie(coterie)
                    })

            // Disposes the request together with this fragment's lifecycle.
            disposable.bindLifecycle(this)
            if (it == null) {
                miniCode.bindCoterie(coterie)
            }
        } ?: miniCode.bindCoterie(coterie)

        qrCode.initCoterie(coterie)

    }

    override fun onDestroyView() {
        // Removes the bytes that the fetch set, so the object in the store does not keep them
        // after the view is gone.
        CoterieStore.getCoterie(identifier)?.space?.qrcodeByte = null
        super.onDestroyView()
    }
}
