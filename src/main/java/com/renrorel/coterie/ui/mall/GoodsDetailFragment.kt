/*
 * Shows one mall goods item inside a coterie space. Navigation arguments supply the space and
 * goods ids, and an activity-scoped GoodsDetailViewModel loads the data. Observers on its LiveData
 * fill a horizontal snapping image carousel, the title, recommendation text and prices, and place
 * a WebView with the HTML description. The toolbar and buy button take their colours from the
 * space's theme in CoterieStore. The share flow, inherited from BaseShareFragment, needs the space
 * to exist and not be blocked before share info is requested, and it adds an action that posts the
 * goods as a GoodsMessage.
 */
package com.renrorel.coterie.ui.mall

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.CourseNavigator
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.drawableOf as compatDrawable
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.roundedDrawable as gradientDrawable
import com.renrorel.coterie.extension.isDarkMode
import com.renrorel.coterie.extension.roundedDrawable as roundDrawable
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf as string
import com.renrorel.coterie.im.presentation.model.GoodsMessage
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.PhotoPreViewBean
import com.renrorel.coterie.share.ShareDialog
import com.renrorel.coterie.share.ShareHelper
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.ui.base.BaseShareFragment
import com.renrorel.coterie.ui.browser.BrowserWebSetup
import com.renrorel.coterie.ui.browser.data.ShareInfo
import com.renrorel.coterie.ui.home.coterie.feed.PhotoPreviewActivity
import com.renrorel.coterie.ui.home.coterie.live.EditorCreateLiveActivity
import com.renrorel.coterie.ui.mall.model.formatPeopleBuy
import com.renrorel.coterie.ui.mall.model.hasCoupon
import com.renrorel.coterie.ui.mall.model.hasSoldOut
import com.renrorel.coterie.ui.mall.viewModel.GoodsDetailViewModel
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.widget.card.EmptyViewHolder
import com.renrorel.coterie.widget.card.GoodsDetailImageViewHolder
import com.renrorel.coterie.widget.share.ShareToXActivity
import com.werb.library.action.MoreClickListener
import kotlinx.android.synthetic.main.fragment_goods_detail.view.*

class GoodsDetailFragment : BaseShareFragment() {

    // spaceId selects the coterie for theming and share checks, and goodsId selects what the view
    // model loads; both come from the navigation arguments.
    private val args: GoodsDetailFragmentArgs by navArgs()
    // The view model is fetched from the activity's ViewModelProvider, so other fragments of the
    // same activity get this same instance and its LiveData. Because it is lazy, it is created on
    // first access.
    private val goodsDetailViewModel: GoodsDetailViewModel by lazy {
        ViewModelProvider(requireActivity()).get(GoodsDetailViewModel::class.java)
    }

    // Stays null until the first description arrives; each description emission replaces it.
    private var browser: BrowserWebSetup? = null

    private val adapter = com.werb.library.MoreAdapter()

    // One instance is attached to the carousel and is also asked, after scrolling, which page is
    // snapped, so both uses see the same state.
    private val snapHelper: PagerSnapHelper = PagerSnapHelper()

    // The self-share action reads the goods currently held in the view model when it runs. It
    // silently does nothing if the goods, their coterie or that coterie's theme colour is missing.
    override fun createShareDialog(): ShareDialog {
        val shareDialog = ShareDialog(
            requireActivity() as AppBaseActivity,
            shareInfo
        )
        return ShareHelper.addSelfShare(shareDialog, arrayOf<String>()) {
            val goods = goodsDetailViewModel.goodsInfoLiveData.value
            goods?.let {
                // A null spaceId is looked up as an empty id.
                val coterie = CoterieStore.getCoterie(goods.spaceId ?: "")
                coterie?.let {
                    val themeColor = it.space?.theme_color
                    // The dark variant of the element colour is used when the activity is in dark
                    // mode, otherwise the normal one.
                    themeColor?.let { themeColor ->
                        val color =
                            if (requireActivity().isDarkMode()) themeColor.element_color_dark else themeColor.element_color

                        // Null id, goods id and image fall back to empty strings in the message,
                        // and the coupon flag comes from hasCoupon().
                        ShareToXActivity.start(
                            context as AppCompatActivity,
                            true,
                            sharedShop = GoodsMessage(
                                id = goods.spaceId ?: "",
                                color = color,
                                title = goods.title,
                                action = goods.goodsInfoId ?: "",
                                cover = goods.image ?: "",
                                isCounpon = goods.hasCoupon(),
                                price = goods.price,
                                originPrice = goods.reservePrice
                            )
                        )
                    }
                }
            }

        }
    }

    // The result callback runs only after loadShareInfo succeeds. If the coterie or its space is
    // unknown nothing happens, and if the space is blocked only a toast is shown and result is
    // never called.
    override fun setShareHandler(result: (result: ShareInfo) -> Unit) {
        CoterieStore.getCoterie(args.spaceId)?.let { coterie ->
            coterie.space?.let {
                if (it.blocked) {
                    ToastUtils.show(
                        requireActivity(),
                        string(R.string.try_after_unblocked)
                    )
                } else {
                    goodsDetailViewModel.loadShareInfo(args.spaceId, args.goodsId) {
                        result(it)
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_goods_detail, container, false)
    }

    // The order of steps matters. Views and the carousel are set up first, the observers are
    // registered next, and only then is loadGoodsInfo called, so every view the handlers touch is
    // already configured when data arrives.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initToolbar()

        requireView().tvImageCount.run {
            // The image counter gets a pill background with a 10dp corner radius over a
            // translucent black.
            background = requireActivity().roundDrawable(
                dp2px(10F),
                color(R.color.black_text_40)
            )
        }

        requireView().tvBuyNow.run {
            // Taps before the goods have loaded are ignored, because the LiveData value is still
            // null.
            setOnClickListener {
                goodsDetailViewModel.goodsInfoLiveData.value?.let { goodsInfo ->
                    CourseNavigator.openGoodsInfo(
                        requireActivity() as AppCompatActivity,
                        goodsInfo
                    )
                }
            }
        }

        (requireView().recyclerView.layoutManager as LinearLayoutManager).setOrientation(
            LinearLayoutManager.HORIZONTAL
        )
        // The snap helper makes the horizontal carousel stop on one image per swipe.
        snapHelper.attachToRecyclerView(requireView().recyclerView)
        adapter.a(
            GoodsDetailImageViewHolder::class.java,
            imageClickListener
        )
        adapter.a(requireView().recyclerView)
        requireView().recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // The counter is refreshed only once scrolling stops, using the snapped view
                // rather than intermediate positions.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = recyclerView.layoutManager
                    if (layoutManager != null) {
                        val snapView = snapHelper.findSnapView(layoutManager)
                        snapView?.let {
                            val position = layoutManager.getPosition(it)

                            requireView().tvImageCount.run {
                                // The counter is shown 1-based: snapping to position 2 of 5 images
                                // gives the format the values 3 and 5.
                                text = String.format(string(R.string.goods_image_index), position + 1, adapter.itemCount)
                            }

                        }
                    }
                }
            }

        })

        observeViewModel()
        goodsDetailViewModel.loadGoodsInfo(args.goodsId)
    }

    // Back finishes the whole activity rather than popping the fragment, and the right action
    // starts the inherited share flow.
    private fun initToolbar() {
        requireView().toolbar.run {
            navigationIcon = requireActivity().compatDrawable(R.drawable.svg_back_dark)
        }
        requireView().toolbar.setNavigationOnClickListener {
            requireActivity().finish()
        }

        requireView().rightAction.run {
            setVisible(true)
        }
        requireView().rightAction.setOnClickListener {
            onShareClick()
        }

        requireView().midTitle.run {
            text = string(R.string.goods_detail)
        }

        // Without a coterie or theme colour, the buy button keeps its layout background and
        // rmbView keeps its default colour.
        val coterie = CoterieStore.getCoterie(args.spaceId)
        coterie?.let {
            val themeColor = it.space?.theme_color
            themeColor?.let {
                // The buy button gets a left-to-right gradient from covert() with a 90dp radius,
                // so its ends are fully round.
                requireView().tvBuyNow.apply {
                    background =
                        requireActivity().gradientDrawable(
                            dp2px(90F),
                            it.covert(),
                            GradientDrawable.Orientation.LEFT_RIGHT
                        )
                }
                requireView().rmbView.setThemeColor(it.color())
            }
        }
    }

    // All three observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
    // while the shared view model keeps its data.
    private fun observeViewModel() {
        goodsDetailViewModel.goodsInfoLiveData.observe(viewLifecycleOwner, Observer { goods ->
            // 售罄直接走全屏缺省页状态
            if (goods.hasSoldOut()) {

                // The empty layout is inflated without a parent and added to flEmpty afterwards.
                val inflate = layoutInflater.inflate(R.layout.widget_view_empty, null)
                val emptyViewHolder = EmptyViewHolder(inflate)

                emptyViewHolder.a(
                    Empty(
                        imageResId = R.drawable.icon_empty_goods_sold_out,
                        emptyText = string(R.string.goods_sold_out_empty_text)
                    ), emptyList()
                )

                requireView().flEmpty.addView(inflate)
                requireView().flEmpty.setVisible(true)
                requireView().tavatar.run {
                    setVisible(false)
                }
            }

            adapter.c()
            goods.images?.run {
                adapter.a(0, this)
            }

            requireView().tvGoodsTitle.run {
                text = goods.title
            }

            // Each recommend item's data is serialised with AppConfig.gson and parsed back as
            // JsonText to take its text, and a newline is appended after each one. For example,
            // items "A" and "B" give "A\nB\n", which trimEnd turns into "A\nB".
            val formatText = StringBuilder()
            goods.recommendItems?.forEach {
                formatText.append(
                    Gson().fromJson(
                        AppConfig.gson.toJson(it.data),
                        EditorCreateLiveActivity.Companion.JsonText::class.java
                    ).text
                )
                formatText.append("\n")
            }

            requireView().tvGoodsRecommend.run {
                // With no recommend items the text view is hidden and its old text is left as it
                // was.
                setVisible(0 < formatText.length)
                if (0 < formatText.length) {
                    text = formatText.toString().trimEnd()
                }
            }

            // A null price is passed as an empty string.
            requireView().rmbView.setPrice(goods.price.orEmpty())
            requireView().rmbView.setVisible(true)
            requireView().tvBuyCount.text = goods.buyCount?.formatPeopleBuy()
            requireView().tvImageCount.run {
                setVisible(true)
                // Every goods update resets the counter to the first image out of the adapter's
                // current item count.
                text = String.format(string(R.string.goods_image_index), 1, adapter.itemCount)
            }

            // The reserve price view is shown only when the goods say it has one, but its price is
            // always set, with null treated as empty.
            requireView().reservePrice.setVisible(goods.hasReservePrice)
            requireView().reservePrice.setPrice(goods.reservePrice.orEmpty())

            requireView().tvBuyNow.run {
                setVisible(true)
            }
        })

        // Any non-null value hides the global loading indicator. The value is then reset to null,
        // so a later re-observation receives null and does nothing.
        goodsDetailViewModel.loadingLiveData.observe(viewLifecycleOwner, Observer<Boolean?> {
            it?.run {
                showGlobalLoading(false)
                goodsDetailViewModel.loadingLiveData.value = null
            }
        })

        // Each emission builds a new WebView and appends it to flWebview.
        goodsDetailViewModel.goodsDescLiveData.observe(viewLifecycleOwner, Observer {
            browser = BrowserWebSetup(requireActivity(), null, null)
            val webView = WebView(requireActivity())
            browser!!.configureWebView(webView)
            webView.webViewClient = object : WebViewClient() {
                // Returning true consumes every navigation request, so links inside the
                // description never load in place.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    return true
                }
            }

            // The wide viewport with overview mode scales the description to the screen width, and
            // the app cache is turned off.
            webView.settings.run {
                setAppCacheEnabled(false)
                useWideViewPort = true
                loadWithOverviewMode = true
            }

            webView.setVisible(true)

            // The description is wrapped by buildHtml and loaded with a fixed base URL, so
            // relative resource paths resolve against that host; no history URL is given.
            webView.loadDataWithBaseURL(
                "https://img.alicdn.com",
                buildHtml(it.getData().getPcDescContent()),
                "text/html",
                "utf-8",
                null
            )

            // The WebView fills the container's width (-1, MATCH_PARENT) and grows to its content
            // height (-2, WRAP_CONTENT).
            requireView().flWebview.addView(
                webView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams(-1, -2))
            )
        })
    }

    // Opens the photo preview with every image of the current goods. Each image becomes a remote
    // PhotoPreViewBean with "0" as its second argument, and the clicked view's R.id.image_data tag
    // is passed to mark the starting image.
    private val imageClickListener: MoreClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val tag = view.getTag(R.id.image_data) as String
            goodsDetailViewModel.goodsInfoLiveData.value?.run {
                images?.run {
                    val photos = map {
                        PhotoPreViewBean(it, "0", isRemote = true)
                    }
                    PhotoPreviewActivity.start(requireActivity(), photos, tag)
                }
            }
        }
    }

    /**
     * 构建HTML代码
     *
     * @param desc 需要转为HTML的字符串
     */
    private fun buildHtml(desc: String) = "<html><head></head>" +
            "<body>" +
            "<script type='text/javascript'>" +
            "window.onload = function(){" +
            "var meta = document.createElement('meta'); " +
            "meta.setAttribute('name', 'viewport'); " +
            "meta.setAttribute('content', 'width=device-width'); " +
            "document.getElementsByTagName('head')[0].appendChild(meta); " +
            "var imgs = document.getElementsByTagName('img');" +
            "for (var i in imgs){imgs[i].style.maxWidth='100%';imgs[i].style.height='auto';}" +
            "}" +
            "</script>" +
            desc +
            "</body>" +
            "</html>"
}
