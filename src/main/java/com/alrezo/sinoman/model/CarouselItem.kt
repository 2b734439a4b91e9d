package com.alrezo.sinoman.model

import androidx.annotation.DrawableRes

data class CarouselItem(
    @DrawableRes val imageResId: Int,
    val title: String
)
