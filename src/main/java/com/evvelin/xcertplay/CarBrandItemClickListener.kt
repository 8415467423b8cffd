/*
 * Handles a tap in the brand picker: decodes the tapped brand's logo, saves its composite as the
 * custom AirPlay icon and its display name as the OEM label, then closes the picker with
 * RESULT_OK.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import com.qipay.R

class CarBrandItemClickListener(private val activity: CarBrandPickerActivity) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Rows that are not a CarBrand are ignored.
        val brand = activity.adapter.lines[position] as? CarBrand ?: return
        val bmp = activity.decodeLogo(brand)
        if (bmp == null) {
            Toast.makeText(activity, activity.getString(R.string.could_not_decode_image), Toast.LENGTH_SHORT).show()
            return
        }
        // If either save throws, the picker stays open with an error toast, and the icon may
        // already be saved when the label save is the one that fails.
        try {
            AirPlayPersistence.saveCustomAirPlayIcon(activity.applicationContext, CarBrand.composite(bmp))
            AirPlayPersistence.saveOemLabel(activity.applicationContext, brand.displayName(activity.chineseUi))
            Toast.makeText(activity, activity.getString(R.string.car_brand_selected, brand.displayName(activity.chineseUi)), Toast.LENGTH_SHORT).show()
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        } catch (_: Exception) {
            Toast.makeText(activity, activity.getString(R.string.could_not_save_image), Toast.LENGTH_SHORT).show()
        }
    }
}
