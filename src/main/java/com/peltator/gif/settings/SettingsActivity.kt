/*
 * Shows the preferences in R.xml.settings through the platform's deprecated PreferenceActivity,
 * hence the suppression.
 */
package com.peltator.gif.settings

import android.os.Bundle
import android.preference.PreferenceActivity

import com.peltator.gif.R

@Suppress("DEPRECATION")
class SettingsActivity : PreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.settings)
    }
}
