/*
 * Takes the clicked View and passes it to onViewClicked, whose body is empty.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.view.View

internal object LoginViewClick : (View) -> Unit {
  override fun invoke(it: View) {
    onViewClicked(it)
  }

  fun onViewClicked(it: View) {
  }
}
