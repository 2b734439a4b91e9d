/*
 * Binds a fixed list of TeamMember to rows showing a photo, name and role, plus three link buttons
 * set up by bindLink. The adapter has no update method, so what it shows is the list it was built
 * with.
 */
package com.alrezo.sinoman.adapters

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.R
import com.alrezo.sinoman.model.TeamMember

/**
 * Team list of AboutActivity. Each link button opens its URL and is hidden when the link is empty.
 */
class TeamAdapter(
    private val members: List<TeamMember>
) : RecyclerView.Adapter<TeamAdapter.TeamViewHolder>() {

    class TeamViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val profileImageView: ImageView = view.findViewById(R.id.profileImageView)
        val nameTextView: TextView = view.findViewById(R.id.nameTextView)
        val roleTextView: TextView = view.findViewById(R.id.roleTextView)
        val linkedinButton: ImageButton = view.findViewById(R.id.linkedinButton)
        val githubButton: ImageButton = view.findViewById(R.id.githubButton)
        val instagramButton: ImageButton = view.findViewById(R.id.instagramButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeamViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_team_member, parent, false)
        return TeamViewHolder(view)
    }

    override fun onBindViewHolder(holder: TeamViewHolder, position: Int) {
        val member = members[position]
        // photoRes is used as a drawable resource id.
        holder.profileImageView.setImageResource(member.photoRes)
        holder.nameTextView.text = member.name
        holder.roleTextView.text = member.role
        bindLink(holder.linkedinButton, member.linkedInLink)
        bindLink(holder.githubButton, member.githubLink)
        bindLink(holder.instagramButton, member.instagramLink)
    }

    /**
     * Each visible button gets a new listener on every bind, so a recycled row never opens the
     * previous member's link.
     */
    private fun bindLink(button: ImageButton, link: String) {
        if (link.isEmpty()) {
            button.visibility = View.GONE
        } else {
            button.visibility = View.VISIBLE
            button.setOnClickListener {
                // The link is parsed as it stands and opened with ACTION_VIEW from the button's
                // own context.
                it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            }
        }
    }

    /**
     * The count equals the list size, so every position is a valid index into members.
     */
    override fun getItemCount() = members.size
}
