/*
 * Carries sixteen references captured at construction and, on each click, forwards them with the
 * clicked view to DashboardActivity.validateNik. It has no logic of its own: all validation and
 * view switching happen in that method. The listener keeps the activity and its views reachable
 * for as long as it is itself referenced.
 */
package com.alrezo.sinoman

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Click listener that holds the dashboard views and hands them, plus the clicked view, to
 * DashboardActivity.validateNik.
 */
class ValidateNikClickListener : View.OnClickListener {
    val nikEditText: TextInputEditText
    val nikInputLayout: TextInputLayout
    /**
     * A direct reference, so the activity stays alive while this listener is held.
     */
    val activity: DashboardActivity
    val inputSection: LinearLayout
    val resultSection: LinearLayout
    val errorSection: LinearLayout
    val loadingSection: LinearLayout
    val loadingAnimation: LottieAnimationView
    val statusIndicator: View
    val statusText: TextView
    val cacheIndicator: TextView
    val nikResult: TextView
    val namaResult: TextView
    val keteranganResult: TextView
    val errorText: TextView
    val manualCheckButton: Button

    /**
     * Many parameters share a type, so a swapped argument still compiles; the order here must
     * match the order passed on in onClick.
     */
    constructor(nikEditText: TextInputEditText, nikInputLayout: TextInputLayout, activity: DashboardActivity, inputSection: LinearLayout, resultSection: LinearLayout, errorSection: LinearLayout, loadingSection: LinearLayout, loadingAnimation: LottieAnimationView, statusIndicator: View, statusText: TextView, cacheIndicator: TextView, nikResult: TextView, namaResult: TextView, keteranganResult: TextView, errorText: TextView, manualCheckButton: Button) {
        // Each parameter is assigned to the field of the same name. The compiler does not catch
        // two same-typed names being crossed here, such as resultSection and errorSection.
        this.nikEditText = nikEditText
        this.nikInputLayout = nikInputLayout
        this.activity = activity
        this.inputSection = inputSection
        this.resultSection = resultSection
        this.errorSection = errorSection
        this.loadingSection = loadingSection
        this.loadingAnimation = loadingAnimation
        this.statusIndicator = statusIndicator
        this.statusText = statusText
        this.cacheIndicator = cacheIndicator
        this.nikResult = nikResult
        this.namaResult = namaResult
        this.keteranganResult = keteranganResult
        this.errorText = errorText
        this.manualCheckButton = manualCheckButton
    }

    /**
     * The clicked view is passed on last.
     */
    override fun onClick(view: View) {
        // The fields are passed in constructor order. Changing validateNik's parameter list means
        // changing this call and the constructor together.
        DashboardActivity.validateNik(this.nikEditText, this.nikInputLayout, this.activity, this.inputSection, this.resultSection, this.errorSection, this.loadingSection, this.loadingAnimation, this.statusIndicator, this.statusText, this.cacheIndicator, this.nikResult, this.namaResult, this.keteranganResult, this.errorText, this.manualCheckButton, view)
    }
}
