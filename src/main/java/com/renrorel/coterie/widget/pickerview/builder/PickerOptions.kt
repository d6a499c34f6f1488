package com.renrorel.coterie.widget.pickerview.builder

import android.content.Context
import com.renrorel.coterie.widget.pickerview.listener.CustomLayoutListener
import com.renrorel.coterie.widget.pickerview.listener.DatePickListener
import com.renrorel.coterie.widget.pickerview.listener.OnOptionsSelectListener
import com.renrorel.coterie.widget.pickerview.listener.SelectionListener
import java.util.Calendar

/**
 * What a picker builder collects. The wheels are the platform's NumberPicker, so the divider
 * colour, line spacing, visible item count and centred labels are kept but not drawn.
 */
class PickerOptions(val context: Context) {
    var layoutRes: Int = 0
    var customListener: CustomLayoutListener? = null
    var timeSelectListener: DatePickListener? = null
    var optionsSelectListener: OnOptionsSelectListener? = null
    var optionsSelectChangeListener: SelectionListener? = null

    /** year, month, day, hours, minutes, seconds */
    var type: BooleanArray = booleanArrayOf(true, true, true, false, false, false)
    var labels: Array<String> = Array(6) { "" }
    var date: Calendar? = null
    var startDate: Calendar? = null
    var endDate: Calendar? = null
    var cyclic: Boolean = false
    var centerLabel: Boolean = true
    var outSideCancelable: Boolean = true

    var textSizeContent: Int = 18
    var textColorCenter: Int = 0xFF2A2A2A.toInt()
    var textColorOut: Int = 0xFFA8A8A8.toInt()
    var dividerColor: Int = 0xFFD5D5D5.toInt()
    var submitColor: Int = 0
    var cancelColor: Int = 0
    var titleColor: Int = 0
    var bgColor: Int = 0
    var lineSpacingMultiplier: Float = 1.6f
    var itemsVisible: Int = 9
}
