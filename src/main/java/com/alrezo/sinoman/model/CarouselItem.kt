/*
 * Holds an image resource id and its title as one value.
 */
package com.alrezo.sinoman.model

data class CarouselItem(
    val imageResId: Int,
    val title: String
)
