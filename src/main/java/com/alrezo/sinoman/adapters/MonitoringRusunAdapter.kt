/*
 * Shows MonitoringRusunData rows in a RecyclerView, each with name, budget year, days left,
 * deviation and a coloured status. Tapping a row or its detail button opens
 * AdminMonitoringRusunDetailActivity with that row's id. The holder is inner, so its click
 * listeners read the adapter's current dataList. After updateData swaps the list, a click looks up
 * the new list.
 */
package com.alrezo.sinoman.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alrezo.sinoman.AdminMonitoringRusunDetailActivity
import com.alrezo.sinoman.R
import com.alrezo.sinoman.model.MonitoringRusunData

class MonitoringRusunAdapter(
    private var dataList: List<MonitoringRusunData>
) : RecyclerView.Adapter<MonitoringRusunAdapter.MonitoringRusunViewHolder>() {

    /**
     * Views are looked up once per holder and reused on every rebind. Inner gives the listeners
     * access to dataList.
     */
    inner class MonitoringRusunViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val namaText: TextView = itemView.findViewById(R.id.namaText)
        val tahunAnggaranText: TextView = itemView.findViewById(R.id.tahunAnggaranText)
        val sisaWaktuText: TextView = itemView.findViewById(R.id.sisaWaktuText)
        val defiasiText: TextView = itemView.findViewById(R.id.defiasiText)
        val statusText: TextView = itemView.findViewById(R.id.statusText)
        val statusIndicator: View = itemView.findViewById(R.id.statusIndicator)
        val detailButton: ImageView = itemView.findViewById(R.id.detailButton)

        init {
            detailButton.setOnClickListener {
                // The position is read when the click happens rather than captured at bind,
                // because the holder is recycled across rows. It is NO_POSITION while the item is
                // removed or the layout is pending, and the click is then ignored.
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val monitoringRusunId = dataList[adapterPosition].id
                    val intent = Intent(itemView.context, AdminMonitoringRusunDetailActivity::class.java)
                    // The extra key is a plain string, so the detail activity has to read exactly
                    // "monitoring_rusun_id".
                    intent.putExtra("monitoring_rusun_id", monitoringRusunId) // Pass the ID
                    itemView.context.startActivity(intent)
                }
            }

            // The whole row repeats the button's action, so both targets open the same detail
            // screen.
            itemView.setOnClickListener {
                val adapterPosition = adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    val monitoringRusunId = dataList[adapterPosition].id
                    val intent = Intent(itemView.context, AdminMonitoringRusunDetailActivity::class.java)
                    intent.putExtra("monitoring_rusun_id", monitoringRusunId) // Pass the ID
                    itemView.context.startActivity(intent)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonitoringRusunViewHolder {
        // Passing parent with attachToRoot false applies the XML layout params, while leaving it
        // to RecyclerView to add the view.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_monitoring_rusun, parent, false)
        return MonitoringRusunViewHolder(view)
    }

    override fun onBindViewHolder(holder: MonitoringRusunViewHolder, position: Int) {
        val data = dataList[position]
        holder.namaText.text = data.namaRusun
        holder.tahunAnggaranText.text = "Tahun Anggaran ${data.thnAnggaran}"
        // For example, sisaWaktu 12 gives "Sisa Waktu 12 Hari", and a defiasi of -3.5 gives
        // "Defiasi: -3.5%".
        holder.sisaWaktuText.text = "Sisa Waktu ${data.sisaWaktu} Hari"
        holder.defiasiText.text = "Defiasi: ${data.defiasi}%"

        // Update status and indicator
        holder.statusText.text = data.progresStatus
        // The data carries these colours as colour ints, not resource ids. setBackgroundColor
        // replaces any background drawable the layout set.
        holder.statusText.setBackgroundColor(data.statusBackgroundColor)
        holder.statusText.setTextColor(data.statusTextColor)
        holder.statusIndicator.setBackgroundColor(data.statusIndicatorColor)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * The caller's list is kept by reference. notifyDataSetChanged rebinds every visible row
     * without item animations.
     */
    fun updateData(newList: List<MonitoringRusunData>) {
        dataList = newList
        notifyDataSetChanged()
    }
}
