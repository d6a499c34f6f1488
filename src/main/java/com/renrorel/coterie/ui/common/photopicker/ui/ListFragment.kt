/*
 * Shows the picker's media directories as a vertical list. The view is inflated with a
 * RecyclerView, which gets a LinearLayoutManager and a MoreAdapter registered with DirViewHolder
 * rows. Each valid PickFinishEvent then turns the items of PickHelper.dirWithMedia into
 * DirNameBean rows, each tagged with the event's mode.
 */
package com.renrorel.coterie.ui.common.photopicker.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.common.event.Register
import com.renrorel.coterie.common.ui.fragment.CommonFragment
import com.renrorel.coterie.ui.common.photopicker.data.DirNameBean
import com.renrorel.coterie.ui.common.photopicker.event.PickFinishEvent
import com.renrorel.coterie.ui.common.photopicker.helper.PickHelper
import com.renrorel.coterie.ui.common.photopicker.adapter.DirViewHolder
import com.werb.library.MoreAdapter
import com.werb.library.link.RegisterItem
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ListFragment : CommonFragment() {

    /**
     * Assigned in initRecyclerView from onViewCreated, so pickFinishEvent must not run before the
     * view exists or the lateinit access throws.
     */
    private lateinit var adapter: MoreAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pick_fragment_grid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initRecyclerView()
    }

    private fun initRecyclerView() {
        // requireView works here because onCreateView always returns the inflated layout before
        // onViewCreated runs.
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = LinearLayoutManager(context)
        adapter = MoreAdapter()
        adapter.a(
            RegisterItem(R.layout.pick_item_list_layout, DirViewHolder::class.java)
        )
        adapter.a(requireView().findViewById<RecyclerView>(ViewIds.recyclerView))
    }

    /**
     * Delivered on the main thread because the handler touches the adapter and so the
     * RecyclerView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun pickFinishEvent(event: PickFinishEvent) {

        Log.d("MyEventBus", "${javaClass.name} PickFinishEvent $event")
        // Invalid events return before the adapter is touched, so the current rows stay as they
        // are.
        if (!event.isValid) {
            return
        }

        val media = PickHelper.dirWithMedia

        // Runs before the null check, so even a null dirWithMedia reaches this call, but then no
        // list is passed on.
        adapter.c()

        val list = mutableListOf<DirNameBean>()
        // The list is only reloaded when a directory is available
        if (media != null) {
            media.items.forEach {
                // Every bean pairs the same event mode with one directory item; three items give
                // three beans sharing that mode.
                list.add(DirNameBean(event.mode, it))
            }
            adapter.b(list)
        }
    }

    override fun getRegister(): Register = Register.CD

}
