/*
 * Supplies a RecyclerView with exactly one item, whose view is a fresh inflation of the
 * activity_main layout; getItemCount is fixed at 1 and onBindViewHolder does nothing, so all
 * content comes from that layout as inflated.
 */
package com.alrezo.sinoman

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class SingleSlideAdapter(private val context: Context) :
    RecyclerView.Adapter<SingleSlideAdapter.SlideViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlideViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.activity_main, parent, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlideViewHolder, position: Int) {
        // Kosong, karena semua konten ada di layout utama
    }

    override fun getItemCount(): Int = 1

    inner class SlideViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
