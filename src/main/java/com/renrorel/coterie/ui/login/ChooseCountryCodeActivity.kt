/*
 * Pairs the two string arrays by index, so names[i] goes with codes[i]. Each row shows as "name
 * +code". A tap posts the event, sets the result and finishes, in that order, so both the caller
 * and any "choose_country" listener get the same code.
 */
package com.renrorel.coterie.ui.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.renrorel.coterie.EventBus2
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.IntentKeys

/**
 * Lists the countries with their calling codes. The choice goes back as the activity result
 * (IntentKeys.countryName / countryCode) and as a ChooseCountryEvent under "choose_country".
 */
class ChooseCountryCodeActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_country_code)
        val names = resources.getStringArray(R.array.country)
        val codes = resources.getStringArray(R.array.country_code)
        val list = findViewById<ListView>(R.id.countryList)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            names.mapIndexed { i, name -> "$name +${codes.getOrElse(i) { "" }}" })
        list.setOnItemClickListener { _, _, position, _ ->
            val code = codes[position]
            // Listeners on "choose_country" are told the choice even when this screen was not
            // started for a result.
            EventBus2.post("choose_country", ChooseCountryEvent(code))
            setResult(Activity.RESULT_OK, Intent()
                .putExtra(IntentKeys.countryName, names[position])
                .putExtra(IntentKeys.countryCode, code))
            finish()
        }
        findViewById<android.view.View>(R.id.back).setOnClickListener { finish() }
    }

    companion object {
        class ChooseCountryEvent(val countryCode: String)

        fun start(activity: Activity, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, ChooseCountryCodeActivity::class.java), requestCode)
        }

        /**
         * Opens this screen the same way start does.
         */
        fun launch(activity: Activity, requestCode: Int) = start(activity, requestCode)
    }
}
