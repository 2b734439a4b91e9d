/*
 * Binds a fixed list of carousel entries to rows that each show an image from a drawable resource
 * id and a title. Tapping a row passes that entry to the callback.
 */
package com.alrezo.sinoman.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.R
import com.alrezo.sinoman.model.CarouselItem

class CarouselAdapter(
    private val items: List<CarouselItem>,
    private val onItemClick: (CarouselItem) -> Unit
) : RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder>() {

    /**
     * The holder is inner so its click listener can read the adapter's items and onItemClick.
     */
    inner class CarouselViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.carouselImageView)
        val titleTextView: TextView = view.findViewById(R.id.carouselTitleTextView)

        /**
         * The listener is attached once, when the holder is created. It reads the holder's
         * position at tap time, so a recycled holder still reports the entry it currently shows.
         * Taps that arrive while the position is NO_POSITION, as during removal, are ignored.
         */
        init {
            view.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(items[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_carousel_image, parent, false)
        return CarouselViewHolder(view)
    }

    override fun onBindViewHolder(holder: CarouselViewHolder, position: Int) {
        val item = items[position]
        holder.imageView.setImageResource(item.imageResId)
        holder.titleTextView.text = item.title
    }

    override fun getItemCount() = items.size
}
