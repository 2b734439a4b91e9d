/*
 * Shows photos from a list of path or URI strings, loaded into each cell with Glide. Tapping a
 * photo opens FullScreenImageActivity with the same string under "image_url". The list is fixed at
 * construction and there is no update method, so showing different photos needs a new adapter.
 */
package com.alrezo.sinoman.adapters

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.alrezo.sinoman.FullScreenImageActivity
import com.alrezo.sinoman.R

class MonitoringRusunPhotosAdapter(
    private val photoPaths: List<String>
) : RecyclerView.Adapter<MonitoringRusunPhotosAdapter.PhotoViewHolder>() {

    inner class PhotoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val photoImageView: ImageView = itemView.findViewById(R.id.photoImageView)

        init {
            itemView.setOnClickListener {
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // The raw string is passed on unparsed. The full-screen screen gets exactly
                    // what the list held.
                    val imageUri = photoPaths[adapterPosition]
                    val intent = Intent(itemView.context, FullScreenImageActivity::class.java).apply {
                        putExtra("image_url", imageUri)
                    }
                    itemView.context.startActivity(intent)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_monitoring_rusun_photo, parent, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val photoPath = photoPaths[position]
        // Uri.parse turns the string into a Uri for Glide. ic_document shows while loading and
        // ic_warning_red if the load fails. Loading into a recycled ImageView replaces the request
        // left from its previous row.
        Glide.with(holder.itemView.context)
            .load(Uri.parse(photoPath))
            .placeholder(R.drawable.ic_document)
            .error(R.drawable.ic_warning_red)
            .centerCrop()
            .into(holder.photoImageView)
    }

    override fun getItemCount(): Int = photoPaths.size
}
