/*
 * Lists BSPS monitoring entries with name, NIK, remaining days, deviation percentage, progress
 * status and a status indicator background. Tapping the row and tapping the detail button both
 * call onItemClick with the same item. updateData replaces the list with a copy sorted by
 * createdAt, newest first, and then redraws every row.
 */
package com.alrezo.sinoman.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.R
import com.alrezo.sinoman.model.MonitoringBspsData

/**
 * dataList is a var so updateData can swap it. The list passed here is shown in its given order,
 * unsorted, until the first updateData call.
 */
class MonitoringBspsAdapter(
    private var dataList: List<MonitoringBspsData>,
    private val onItemClick: (MonitoringBspsData) -> Unit
) : RecyclerView.Adapter<MonitoringBspsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val namaText: TextView = view.findViewById(R.id.namaText)
        val nikText: TextView = view.findViewById(R.id.nikText)
        val sisaWaktuText: TextView = view.findViewById(R.id.sisaWaktuText)
        val defiasiText: TextView = view.findViewById(R.id.defiasiText)
        val statusText: TextView = view.findViewById(R.id.statusText)
        val statusIndicator: View = view.findViewById(R.id.statusIndicator)
        val detailButton: ImageView = view.findViewById(R.id.detailButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_monitoring_bsps, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = dataList[position]
        holder.namaText.text = item.namaLengkap
        holder.nikText.text = "NIK: ${item.nik}"
        // The values are inserted as they are: sisaWaktu 5 and defiasi 12 give "Sisa Waktu 5 Hari"
        // and "Defiasi: 12%".
        holder.sisaWaktuText.text = "Sisa Waktu ${item.sisaWaktu} Hari"
        holder.defiasiText.text = "Defiasi: ${item.defiasi}%"
        holder.statusText.text = item.progresStatus
        // statusIndicatorDrawable is used as a resource id for the background, so it must refer to
        // a drawable or color resource, not a raw color value.
        holder.statusIndicator.setBackgroundResource(item.statusIndicatorDrawable)
        // Both listeners are set again on each bind so a recycled row points at its current item.
        holder.itemView.setOnClickListener { onItemClick(item) }
        holder.detailButton.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * Update data and refresh the list
     * @param newList New list of data
     */
    fun updateData(newList: List<MonitoringBspsData>) {
        // Sort by createdAt descending (terbaru di atas)
        dataList = newList.sortedByDescending { it.createdAt }
        // The whole list is replaced without diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }
}
