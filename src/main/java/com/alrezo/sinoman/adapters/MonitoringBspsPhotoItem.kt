/*
 * Pairs a photo title with a uri string; a null or empty uri shows a placeholder icon.
 */
package com.alrezo.sinoman.adapters

data class MonitoringBspsPhotoItem(
    val title: String,
    val uriString: String?
)
