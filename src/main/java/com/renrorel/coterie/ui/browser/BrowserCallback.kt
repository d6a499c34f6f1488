package com.renrorel.coterie.ui.browser

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * 浏览器回调接口
 */
interface BrowserCallback {
    /**
     * 收到标题
     * @param title 标题或URL
     * @param isUrl 是否是URL
     */
    fun onTitleReceived(title: String, isUrl: Boolean)
    
    /**
     * 文件选择器
     * @param filePathCallback 文件路径回调
     * @param fileChooserParams 文件选择器参数
     * @return 是否处理了文件选择
     */
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean
    
    /**
     * 页面开始加载
     */
    fun onPageStarted()
    
    /**
     * 页面加载完成
     */
    fun onPageFinished(): Boolean
    
    /**
     * 加载出错
     */
    fun onReceivedError()
}
