/*
 * Shows RtlhPhoto items as rounded thumbnails through a ListAdapter, so updates go through
 * submitList and are diffed by DiffCallback. Each bind loads the photo's url with Glide and sends
 * taps on the image to the onPhotoClick callback.
 */
package com.alrezo.sinoman.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.alrezo.sinoman.R
import com.alrezo.sinoman.api.models.RtlhPhoto

class RtlhPhotosAdapter(
    private val onPhotoClick: (RtlhPhoto) -> Unit
) : ListAdapter<RtlhPhoto, RtlhPhotosAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rtlh_photo, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val photoImageView: ImageView = itemView.findViewById(R.id.photoImageView)

        fun bind(photo: RtlhPhoto) {
            // The placeholder and error image are both ic_document, so a failed load looks the
            // same as one still in progress. RoundedCorners(16) rounds the loaded image with a
            // radius of 16 pixels.
            Glide.with(itemView.context)
                .load(photo.url)
                .placeholder(R.drawable.ic_document)
                .error(R.drawable.ic_document)
                .transform(RoundedCorners(16))
                .into(photoImageView)

            // Only the image takes clicks, not the whole item view. The listener is reset per bind
            // so it holds the current photo.
            photoImageView.setOnClickListener {
                onPhotoClick(photo)
            }
        }
    }

    /**
     * Items are matched by id, and contents by equals; equal contents skip the rebind.
     */
    class DiffCallback : DiffUtil.ItemCallback<RtlhPhoto>() {
        override fun areItemsTheSame(oldItem: RtlhPhoto, newItem: RtlhPhoto): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: RtlhPhoto, newItem: RtlhPhoto): Boolean {
            return oldItem == newItem
        }
    }
}
