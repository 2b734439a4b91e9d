/*
 * Shows BSPS registrants in a RecyclerView. Each row's holder fills in the name, the nik value
 * under a "No KK:" label and a location line built from whichever area fields are present. A tap
 * on the row hands that row's item to onItemClick.
 */
package com.alrezo.sinoman.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.R
import com.alrezo.sinoman.api.models.BspsPendaftarItem

class BspsPendaftarAdapter(
    private val bspsList: List<BspsPendaftarItem>,
    private val onItemClick: (BspsPendaftarItem) -> Unit
) : RecyclerView.Adapter<BspsPendaftarAdapter.BspsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BspsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bsps_pendaftar, parent, false)
        return BspsViewHolder(view)
    }

    override fun onBindViewHolder(holder: BspsViewHolder, position: Int) {
        val item = bspsList[position]
        holder.bind(item)
        // The listener is set again on every bind, so a recycled row reports the item it now shows
        // rather than an earlier one.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount(): Int = bspsList.size

    class BspsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val namaText: TextView = itemView.findViewById(R.id.namaText)
        private val nikText: TextView = itemView.findViewById(R.id.nikText)
        private val lokasiText: TextView = itemView.findViewById(R.id.lokasiText)

        fun bind(bspsItem: BspsPendaftarItem) {
            namaText.text = bspsItem.nama ?: "-"
            nikText.text = "No KK: ${bspsItem.nik ?: "-"}"
            
            // A ", " separator is added only when text already precedes it, so missing parts leave
            // no stray commas: padukuhan "A", a null kelurahan and kapanewon "B" give "Padukuhan
            // A, Kap. B".
            val lokasiBuilder = StringBuilder()
            if (!bspsItem.padukuhan.isNullOrEmpty()) {
                lokasiBuilder.append("Padukuhan ${bspsItem.padukuhan}")
            }
            if (!bspsItem.kelurahan.isNullOrEmpty()) {
                if (lokasiBuilder.isNotEmpty()) lokasiBuilder.append(", ")
                lokasiBuilder.append("Kel. ${bspsItem.kelurahan}")
            }
            if (!bspsItem.kapanewon.isNullOrEmpty()) {
                if (lokasiBuilder.isNotEmpty()) lokasiBuilder.append(", ")
                lokasiBuilder.append("Kap. ${bspsItem.kapanewon}")
            }
            val lokasi = lokasiBuilder.toString()
            // When all three location fields are null or empty the builder stays empty and "-" is
            // shown, the same placeholder used for a missing name or nik.
            lokasiText.text = if (lokasi.isNotEmpty()) lokasi else "-"
        }
    }
}
