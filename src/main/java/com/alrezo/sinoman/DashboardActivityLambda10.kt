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
 * DashboardActivity.showDashboardAction10.
 */
class DashboardActivityLambda10 : View.OnClickListener {
    val textInputEditText: TextInputEditText
    val textInputLayout: TextInputLayout
    val dashboardActivity: DashboardActivity
    val linearLayout: LinearLayout
    val linearLayout2: LinearLayout
    val linearLayout3: LinearLayout
    val linearLayout4: LinearLayout
    val lottieAnimationView: LottieAnimationView
    val view: View
    val textView: TextView
    val textView2: TextView
    val textView3: TextView
    val textView4: TextView
    val textView5: TextView
    val textView6: TextView
    val button: Button

    /**
     * Many parameters share a type, so a swapped argument still compiles; the order here must
     * match the order passed on in onClick.
     */
    constructor(textInputEditText: TextInputEditText, textInputLayout: TextInputLayout, dashboardActivity: DashboardActivity, linearLayout: LinearLayout, linearLayout2: LinearLayout, linearLayout3: LinearLayout, linearLayout4: LinearLayout, lottieAnimationView: LottieAnimationView, view: View, textView: TextView, textView2: TextView, textView3: TextView, textView4: TextView, textView5: TextView, textView6: TextView, button: Button) {
        this.textInputEditText = textInputEditText
        this.textInputLayout = textInputLayout
        this.dashboardActivity = dashboardActivity
        this.linearLayout = linearLayout
        this.linearLayout2 = linearLayout2
        this.linearLayout3 = linearLayout3
        this.linearLayout4 = linearLayout4
        this.lottieAnimationView = lottieAnimationView
        this.view = view
        this.textView = textView
        this.textView2 = textView2
        this.textView3 = textView3
        this.textView4 = textView4
        this.textView5 = textView5
        this.textView6 = textView6
        this.button = button
    }

    /**
     * The parameter shadows the field of the same name: this.view is the captured view, while the
     * final argument is the view that was clicked.
     */
    override fun onClick(view: View) {
        DashboardActivity.showDashboardAction10(this.textInputEditText, this.textInputLayout, this.dashboardActivity, this.linearLayout, this.linearLayout2, this.linearLayout3, this.linearLayout4, this.lottieAnimationView, this.view, this.textView, this.textView2, this.textView3, this.textView4, this.textView5, this.textView6, this.button, view)
    }
}
