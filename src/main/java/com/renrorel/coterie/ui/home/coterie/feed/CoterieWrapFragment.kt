/*
 * Stacks feed child fragments in one container. Each non-null value from the activity-scoped
 * CoterieViewModel's coterieLiveData adds a fresh CoterieFragment whose arguments are that value
 * plus the three navigation flags. Once three children are present, the first one is removed in
 * the same transaction. The newest child is kept in currentFragment, so activity results that
 * reach this wrapper are passed on to it. The observer is bound to the view lifecycle, so it is
 * added again whenever the view is recreated.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.navArgs
import com.renrorel.coterie.CoterieViewModel
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.utils.IntentKeys
import com.renrorel.coterie.utils.LogUtils

class CoterieWrapFragment : AppBaseFragment() {

    /**
     * The notify, fromBack and showSucceed flags from these navigation args are copied into every
     * child's arguments.
     */
    private val args by navArgs<CoterieWrapFragmentArgs>()

    /**
     * The view model is obtained from the activity's provider, so it is the same instance other
     * fragments of that activity see; it is created on first access.
     */
    private val newHomeViewModelLazy = lazy {
        ViewModelProviders.of(requireActivity()).get(CoterieViewModel::class.java)
    }

    private val newHomeViewModel by newHomeViewModelLazy

    /**
     * The last child added; it stays null until the first emission.
     */
    private var currentFragment: Fragment? = null

    private val fragments: List<CoterieFragment> = arrayListOf()
    /**
     * This caps the number of children and is also the modulus for child tags.
     */
    private val maxFragments = 3

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_coterie_wrap, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null emission is skipped by ?.apply, so no transaction is started.
        newHomeViewModel.coterieLiveData.observe(viewLifecycleOwner, Observer {
            it?.apply {
                LogUtils.log("backStackEntryCount","fragments.size=${childFragmentManager.fragments.size}")
                // This snapshot is taken before the transaction, so its size decides both the
                // removal and the tag.
                val fragments = childFragmentManager.fragments
                val transaction = childFragmentManager.beginTransaction()
                // Keep at most maxFragments children by dropping the oldest one
                if (fragments.size >= maxFragments) {
                    transaction.remove(fragments[0])
                }

                val feedFragment = CoterieFragment.newInstance()
                // The hand-built bundle passes through CoterieFragmentArgs and back to a bundle,
                // so the child gets the form its generated args class reads.
                feedFragment.arguments = CoterieFragmentArgs.fromBundle(Bundle().apply {
                    this.putSerializable(IntentKeys.COTERIE, it)
                    this.putBoolean("notify", args.notify)
                    this.putBoolean("fromBack", args.fromBack)
                    this.putBoolean("showSucceed", args.showSucceed)
                }).toBundle()
                // With snapshot sizes 0, 1 and 2, the tags are CoterieFragment0, 1 and 2; a
                // snapshot of 3 gives CoterieFragment0 again.
                transaction.add(R.id.coterieContain, feedFragment, "CoterieFragment${fragments.size % maxFragments}")
                // This commits even after state is saved; in that case the change is not kept if
                // the activity is restored.
                transaction.commitAllowingStateLoss()
                // The commit runs later, so this child may not be attached yet when it is stored
                // here.
                currentFragment = feedFragment
            }
        })
    }

    /**
     * Only the newest child receives the result; earlier children in the stack do not.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (currentFragment != null) {
            currentFragment!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
