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

/**
 * MonitoringBspsPhotosAdapter - Adapter untuk foto monitoring BSPS
 * Menampilkan foto dengan fullscreen view saat diklik
 */
class MonitoringBspsPhotosAdapter(
    private val photoList: List<MonitoringBspsPhotoItem>
) : RecyclerView.Adapter<MonitoringBspsPhotosAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val photoImageView: ImageView = view.findViewById(R.id.photoImageView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_monitoring_bsps_photo, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = photoList[position]
        
        // Render image using Glide if uri is present
        if (!item.uriString.isNullOrEmpty()) {
            // The parsed Uri is used only for Glide. The raw string is what gets passed on to the
            // fullscreen screen.
            val uri = Uri.parse(item.uriString)
            Glide.with(holder.itemView.context)
                .load(uri)
                .placeholder(R.drawable.ic_document) // Safe fallback while loading
                .error(R.drawable.ic_warning_red)
                .centerCrop()
                .into(holder.photoImageView)
                
            // Setup click listener to open fullscreen
            holder.photoImageView.setOnClickListener {
                val intent = Intent(holder.itemView.context, FullScreenImageActivity::class.java)
                // The receiving activity has to read the uri string under this same "image_url"
                // key.
                intent.putExtra("image_url", item.uriString)
                holder.itemView.context.startActivity(intent)
            }
        } else {
            // A recycled holder may still carry an earlier photo's image, a load still under way
            // and its fullscreen listener. Cancelling the load, setting the icon and clearing the
            // listener makes empty entries show the icon and ignore taps.
            Glide.with(holder.itemView.context).clear(holder.photoImageView)
            holder.photoImageView.setImageResource(R.drawable.ic_document)
            holder.photoImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            holder.photoImageView.setOnClickListener(null)
        }
    }

    override fun getItemCount(): Int = photoList.size
}
