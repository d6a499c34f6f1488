/*
 * Shows a loading screen. It inflates the fragment_loading layout and tints the Lottie view's
 * "color-layer" content with one fixed color through a value callback. It then spins the whole
 * view with a rotation animation loaded from resources. The tint is set at view creation, before
 * the rotation starts.
 */
package com.renrorel.coterie.ui.home

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as getCompatColor
import com.renrorel.coterie.ui.base.AppBaseFragment

class LoadingFragment : AppBaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_loading, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sip = SimpleColorFilter(MyApp.instance.getCompatColor(R.color.color_9CA8AB))
        // The "**" wildcard matches every descendant of color-layer, so nested shapes get the
        // filter as well.
        val keyPath = KeyPath("color-layer", "**")
        val simpleCallback = LottieValueCallback<ColorFilter>(sip)
        view.findViewById<LottieAnimationView>(R.id.loadingView)
            .addValueCallback(keyPath, LottieProperty.COLOR_FILTER, simpleCallback)

        // This is an Android view animation on the whole view. It is separate from the Lottie
        // composition's own playback.
        val loading = AnimationUtils.loadAnimation(MyApp.instance,
            R.anim.rotate_anim_loading)
        view.findViewById<LottieAnimationView>(R.id.loadingView).startAnimation(loading)


    }


    override fun onDestroyView() {
        super.onDestroyView()

    }
}
