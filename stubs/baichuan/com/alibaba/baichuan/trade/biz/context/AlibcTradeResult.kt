// Stand-in for Alibaba's Baichuan trade SDK (not served): a finished trade (none is made here).
package com.alibaba.baichuan.trade.biz.context

class AlibcTradeResult
