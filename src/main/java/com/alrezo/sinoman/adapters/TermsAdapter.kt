/*
 * Adapts a fixed List<TermsSection> for a RecyclerView, with one row inflated from
 * item_terms_section for each section.
 */
package com.alrezo.sinoman.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.R
import com.alrezo.sinoman.model.TermsSection

/**
 * Shows each terms section as its title followed by its text.
 */
class TermsAdapter(
    private val sections: List<TermsSection>
) : RecyclerView.Adapter<TermsAdapter.TermsViewHolder>() {

    class TermsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val sectionTitleTextView: TextView = view.findViewById(R.id.sectionTitleTextView)
        val contentTextView: TextView = view.findViewById(R.id.contentTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TermsViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_terms_section, parent, false)
        return TermsViewHolder(view)
    }

    /**
     * The position indexes the list directly; this relies on getItemCount returning the list size.
     */
    override fun onBindViewHolder(holder: TermsViewHolder, position: Int) {
        val section = sections[position]
        holder.sectionTitleTextView.text = section.heading
        holder.contentTextView.text = section.body
    }

    override fun getItemCount() = sections.size
}
