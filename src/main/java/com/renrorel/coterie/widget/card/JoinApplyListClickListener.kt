/*
 * Click handler that navigates from the clicked view's navigation controller to
 * JoinSpaceApplyListFragment.
 */
package com.renrorel.coterie.widget.card

import android.view.View

import androidx.navigation.findNavController

import com.renrorel.coterie.R

object JoinApplyListClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        v.findNavController().navigate(R.id.JoinSpaceApplyListFragment)
    }
}
