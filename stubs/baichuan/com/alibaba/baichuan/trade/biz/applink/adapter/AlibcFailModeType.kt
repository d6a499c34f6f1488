// Stand-in for Alibaba's Baichuan trade SDK (not served): what to do when the shop app is missing.
package com.alibaba.baichuan.trade.biz.applink.adapter

enum class AlibcFailModeType { AlibcNativeFailModeJumpDOWNLOAD }
