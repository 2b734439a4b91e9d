/*
 * A ListAdapter over RusunPendaftarItem. Lists given to submitList are compared through
 * DiffCallback, which matches rows by id and checks their content with equality. Each row shows
 * name, NIK, registration date, score and a translated status with a coloured dot. Tapping the row
 * or its detail button passes the bound item to onItemClick.
 */
package com.alrezo.sinoman.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.alrezo.sinoman.R
import com.alrezo.sinoman.api.models.RusunPendaftarItem

/**
 * The Rusun counterpart of RtlhPendaftarAdapter. Clicks hand the whole item to the caller.
 */
class RusunPendaftarAdapter(
    private val onItemClick: (RusunPendaftarItem) -> Unit
) : ListAdapter<RusunPendaftarItem, RusunPendaftarAdapter.ViewHolder>(DiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // parent is passed with false so the row gets RecyclerView's layout params; RecyclerView
        // attaches it itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_rusun_pendaftar, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItem reads from the list last given to submitList.
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per holder and reused on every rebind.
         */
        private val namaText: TextView = itemView.findViewById(R.id.namaText)
        private val nikText: TextView = itemView.findViewById(R.id.nikText)
        private val tglDaftarText: TextView = itemView.findViewById(R.id.tglDaftarText)
        private val scoreText: TextView = itemView.findViewById(R.id.scoreText)
        private val statusText: TextView = itemView.findViewById(R.id.statusText)
        private val statusIndicator: View = itemView.findViewById(R.id.statusIndicator)
        private val detailButton: ImageView = itemView.findViewById(R.id.detailButton)

        fun bind(item: RusunPendaftarItem) {
            namaText.text = item.nama
            nikText.text = item.nik
            tglDaftarText.text = item.tglDaftar
            // For example, a score of 48 shows "Score: 48".
            scoreText.text = "Score: ${item.score}"

            // Format status display and set indicator color
            when(item.status) {
                "UNDER_REVIEW" -> {
                    statusText.text = "Proses Verifikasi"
                    statusIndicator.setBackgroundResource(R.drawable.bg_circle_yellow)
                }
                "APPROVED" -> {
                    statusText.text = "Terverifikasi"
                    statusIndicator.setBackgroundResource(R.drawable.bg_circle_green)
                }
                "REJECTED" -> {
                    statusText.text = "Ditolak"
                    statusIndicator.setBackgroundResource(R.drawable.bg_circle_red)
                }
                else -> {
                    // Any other value, such as a status this mapping lacks, is shown exactly as
                    // sent, with the same yellow dot as UNDER_REVIEW.
                    statusText.text = item.status
                    statusIndicator.setBackgroundResource(R.drawable.bg_circle_yellow)
                }
            }

            // Set click listeners
            itemView.setOnClickListener {
                onItemClick(item)
            }

            detailButton.setOnClickListener {
                onItemClick(item)
            }
        }
    }

    class DiffCallback : DiffUtil.ItemCallback<RusunPendaftarItem>() {
        override fun areItemsTheSame(
            oldItem: RusunPendaftarItem,
            newItem: RusunPendaftarItem
        ): Boolean {
            // The same id means the same row, so an edited entry is treated as a change instead of
            // a remove and an insert.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(
            oldItem: RusunPendaftarItem,
            newItem: RusunPendaftarItem
        ): Boolean {
            // When the == equality is false, RecyclerView rebinds the row.
            return oldItem == newItem
        }
    }
}
