/*
 * Binds an AddVote item: the view returned by a() takes its enabled state from the injected
 * "ENABLE" flag, which defaults to false, and is then passed to b().
 */
package com.renrorel.coterie.widget.card

import android.view.View
import com.renrorel.coterie.R
import com.werb.library.c_2

@com.werb.library.link.LayoutID(R.layout.layout_vote_add)
class AddVoteViewHolder(containerView: View) : c_2<AddVote>(containerView) {

	@field:com.werb.library.inject.Inject("ENABLE")
	private var enabled: Boolean = false

	override fun a(data: AddVote, payloads: List<Any>) {
		a().isEnabled = enabled
		b(a())
	}
}
