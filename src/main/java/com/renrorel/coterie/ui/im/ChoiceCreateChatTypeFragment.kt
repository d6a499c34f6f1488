/*
 * Shows a screen with two group-chat creation choices, public and private, and opens the matching
 * create destination when one is tapped. It uses the chat setting view model scoped to the host
 * activity and clears its state each time the view is created. Once the list is attached, a
 * permission check for create_group_chat fills in both rows. Each row is enabled only if the
 * response names its permission. The request is bound to the fragment lifecycle.
 */
package com.renrorel.coterie.ui.im

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.renrorel.coterie.R
import com.renrorel.coterie.api.response.PermissionResponse
import com.renrorel.coterie.extension.NavAnimations.slide as defaultNavOptions
import com.renrorel.coterie.extension.drawableOf as getDrawableById
import com.renrorel.coterie.extension.stringOf as getStringById
import com.renrorel.coterie.model.Permissions
import com.renrorel.coterie.network.bindLifecycle
import com.renrorel.coterie.network.req.CoterieRequests as CoterieReq
import com.renrorel.coterie.network.ServerThrowable
import com.renrorel.coterie.network.responseTransformer
import com.renrorel.coterie.network.toRequest
import com.renrorel.coterie.ui.base.AppBaseFragment
import com.renrorel.coterie.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import com.renrorel.coterie.utils.LogUtils.interceptGuest as shouldInterceptAction
import com.renrorel.coterie.widget.card.ChoiceCreateChatType
import com.renrorel.coterie.widget.card.ChoiceCreateChatViewHolder
import com.werb.library.MultiTypeAdapter
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_im_setting.*

class ChoiceCreateChatTypeFragment : AppBaseFragment() {

    private val adapter = MultiTypeAdapter()
    // The model is scoped to the activity, so any fragment of the same activity that asks this
    // provider for this type gets the same instance and sees the values set here.
    private val viewModel: IMSettingViewModel by lazy {
        ViewModelProvider(requireActivity(), IMSettingViewModel.Factory()).get(IMSettingViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_im_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initToolbar()
        // The shared model outlives this view, so on every view creation it is marked visible,
        // reset, and its member list is emptied before any choice is made.
        viewModel.visible = true
        viewModel.reset()
        viewModel.members.clear()

        adapter.a(ChoiceCreateChatViewHolder::class.java, object : com.werb.library.action.MoreClickListener() {
            override fun onItemClick(view: View, position: Int) {
                // The cast throws if the host is not an AppCompatActivity. A tap does nothing when
                // shouldInterceptAction returns true.
                if (!shouldInterceptAction(context as AppCompatActivity)) {
                    // Position 0 is the public row only because it is added first below. Every
                    // other position, which here can only be 1, goes to the private destination.
                    if (position == 0) {
                        // public
                        findNavController().navigate(R.id.toCreate, null, defaultNavOptions())
                    } else {
                        findNavController().navigate(R.id.toPrivate, null, defaultNavOptions())
                    }
                }
            }
        })
        adapter.a(recyclerView)
        // The layout is shared with the setting screen, so the list background is set to
        // transparent here.
        recyclerView.setBackgroundColor(Color.TRANSPARENT)
        adapter.c()

        // A null chatName is sent as an empty string. Errors are shown to the user as a short
        // message, the server's by responseTransformer.
        CoterieReq
            .checkPermissions(
                viewModel.chatName ?: "",
                permissions = Permissions.of("create_group_chat")
            )
            .toRequest()
            .compose(responseTransformer())
            .subscribe(Consumer<PermissionResponse> {
                // Rows are added in a fixed order, public then private, and the click handler
                // relies on that order. For example, a response listing create_public_group_chat
                // but not create_private_group_chat gives an enabled public row and a disabled
                // private row.
                adapter.b(
                    ChoiceCreateChatType(
                        ChoiceCreateChatType.Companion.ChoiceType.PUBLIC,
                        it.permissions.contains(Permissions.create_public_group_chat.name)
                    )
                )
                // The check uses exact name matching against the enum constant's name, so a
                // permission string that differs in case or spelling counts as absent.
                adapter.b(
                    ChoiceCreateChatType(
                        ChoiceCreateChatType.Companion.ChoiceType.PRIVATE,
                        it.permissions.contains(Permissions.create_private_group_chat.name)
                    )
                )
            }, Consumer<Throwable> { e ->
                // responseTransformer already shows the server's own errors.
                if (e !is ServerThrowable) context?.let { ctx ->
                    Toast.makeText(ctx, e.localizedMessage ?: e.toString(), Toast.LENGTH_SHORT).show()
                }
            })
            .bindLifecycle(this)
    }

    private fun initToolbar() {
        midTitle.text = getStringById(R.string.create_group_chat)
        toolbar.navigationIcon =
            requireActivity().getDrawableById(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            // Back closes the whole host activity instead of popping the navigation stack.
            requireActivity().finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
