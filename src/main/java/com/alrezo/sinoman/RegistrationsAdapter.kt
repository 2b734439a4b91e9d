/*
 * Binds each SubmissionListItem by position, mapping three known status codes to display text and
 * showing the raw status for any other. The optional callback decides whether delete can appear at
 * all and receives the item when its button is tapped. The adapter never removes items itself.
 */
package com.alrezo.sinoman

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.api.models.SubmissionListItem

/**
 * Shows registrations in item_registration. The delete button appears only on a rejected
 * registration, and only when a delete callback is given.
 */
class RegistrationsAdapter(
    private val registrations: MutableList<SubmissionListItem>,
    private val onDeleteClick: ((SubmissionListItem) -> Unit)? = null
) : RecyclerView.Adapter<RegistrationsAdapter.RegistrationViewHolder>() {

    /**
     * Views are found once per holder and reused across binds.
     */
    class RegistrationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val registrationTypeTextView: TextView = view.findViewById(R.id.registrationTypeTextView)
        val registrationStatusTextView: TextView = view.findViewById(R.id.registrationStatusTextView)
        val tglDaftarText: TextView = view.findViewById(R.id.tglDaftarText)
        val scoreTextView: TextView = view.findViewById(R.id.scoreTextView)
        val locationTextView: TextView = view.findViewById(R.id.locationTextView)
        val deleteButton: Button = view.findViewById(R.id.deleteButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegistrationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_registration, parent, false)
        return RegistrationViewHolder(view)
    }

    override fun onBindViewHolder(holder: RegistrationViewHolder, position: Int) {
        val registration = registrations[position]

        // Joins the aid type and the registration id with a spaced dash.
        holder.registrationTypeTextView.text = "${registration.jenisBantuan} - ${registration.idPendaftaran}"
        holder.registrationStatusTextView.text = when (registration.status) {
            "APPROVED" -> "Terverifikasi"
            "REJECTED" -> "Ditolak"
            "UNDER_REVIEW" -> "Proses Verifikasi"
            else -> registration.status
        }
        holder.tglDaftarText.text = registration.tanggalPendaftaran
        holder.scoreTextView.text = "Skor: ${registration.score}"
        // A null kabupaten shows as a dash.
        holder.locationTextView.text = registration.kabupaten ?: "-"

        // Both branches are needed because holders are recycled: without the else, a row reused
        // for an item that is not rejected would keep a visible delete button. The listener is set
        // on each bind, so it captures the item shown now, not one bound earlier. For example,
        // REJECTED with a callback shows the button; REJECTED without one, or APPROVED, hides it.
        if (registration.status == "REJECTED" && onDeleteClick != null) {
            holder.deleteButton.visibility = View.VISIBLE
            holder.deleteButton.setOnClickListener { onDeleteClick.invoke(registration) }
        } else {
            holder.deleteButton.visibility = View.GONE
        }
    }

    /**
     * Uses the size of the list the caller passed in, so changes the caller makes appear only
     * after a notify call.
     */
    override fun getItemCount() = registrations.size
}
