/*
 * Shows an about screen: a toolbar whose up arrow closes the screen, a tappable logo container
 * that opens a fixed web address in whatever app handles it, a vertical list of team members built
 * from an in-code list, and the app version read from the build config. onCreate must set the
 * content view first, because each setup helper looks up its views by ID in that layout.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alrezo.sinoman.adapters.TeamAdapter
import com.alrezo.sinoman.model.TeamMember

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // Setup Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar must be installed as the support action bar before supportActionBar is read
        // on the next line, or the safe call silently skips the up arrow; taps on that arrow
        // arrive in onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Setup logo link and team list
        setupUtdiLogoClickListener()
        setupTeamMembers()
        
        // Set app version
        findViewById<TextView>(R.id.appVersionTextView).text = getString(R.string.app_version, BuildConfig.VERSION_NAME)
    }

    /**
     * Each tap builds a fresh ACTION_VIEW intent for the fixed URL and hands it to whichever app
     * the system resolves for it.
     */
    private fun setupUtdiLogoClickListener() {
        findViewById<FrameLayout>(R.id.utdiLogoContainer).setOnClickListener {
            // startActivity throws when no app can handle the view intent; catching Exception
            // turns that, or any other launch failure, into a short toast carrying the exception
            // message instead of a crash.
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://university.example/"))
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Tidak dapat membuka website: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Team data is hard-coded, so adding, removing or reordering members means editing this list,
     * and the list order is the order handed to TeamAdapter. Several entries hold an empty string
     * for a link, and how an empty link appears is left to TeamAdapter.
     */
    private fun setupTeamMembers() {
        val teamMembers = listOf(
            TeamMember(
                name = "Team Member One",
                role = "Back-End Android Developer",
                photoRes = R.drawable.ic_person,
                linkedInLink = "https://www.linkedin.com/in/example-member-1",
                githubLink = "https://github.com/example-member-1",
                instagramLink = "https://www.instagram.com/example_member_1/"
            ),
            TeamMember(
                name = "Team Member Two",
                role = "Front-End Android Developer",
                photoRes = R.drawable.ic_person,
                linkedInLink = "https://www.linkedin.com/in/example-member-2",
                githubLink = "https://github.com/example-member-2",
                instagramLink = "https://www.instagram.com/example_member_2/"
            ),
            TeamMember(
                name = "Team Member Three",
                role = "Full-stack Android Developer",
                photoRes = R.drawable.ic_person,
                linkedInLink = "https://www.linkedin.com/in/example-member-3/",
                githubLink = "https://github.com/example-member-3",
                instagramLink = "https://www.instagram.com/example_member_3/"
            ),
            TeamMember(
                name = "Team Member Four",
                role = "Android Front-end & Web Back-end Developer",
                photoRes = R.drawable.ic_person,
                linkedInLink = "https://www.linkedin.com/in/example-member-4",
                githubLink = "https://github.com/example-member-4",
                instagramLink = "https://www.instagram.com/example_member_4"
            ),
            TeamMember(
                name = "Team Member Five",
                role = "Web Front-end & Back-end developer",
                photoRes = R.drawable.ic_person,
                linkedInLink = "",
                githubLink = "https://github.com/example-member-5",
                instagramLink = "https://www.instagram.com/example_member_5/"
            ),
            TeamMember(
                name = "Team Member Six",
                role = "Database & Web Back-end Developer",
                photoRes = R.drawable.ic_person,
                linkedInLink = "",
                githubLink = "",
                instagramLink = "https://www.instagram.com/example_member_6/"
            ),
            TeamMember(
                name = "Team Member Seven",
                role = "UI/UX Designer & Web Front-end Developer",
                photoRes = R.drawable.ic_person,
                linkedInLink = "",
                githubLink = "https://github.com/example-member-7/",
                instagramLink = "https://www.instagram.com/example_member_7/"
            ),
            TeamMember(
                name = "Team Member Eight",
                role = "UI/UX Designer",
                photoRes = R.drawable.ic_person,
                linkedInLink = "",
                githubLink = "",
                instagramLink = "https://www.instagram.com/example_member_8/"
            )
        )

        // Without a layout manager the RecyclerView lays out no items; LinearLayoutManager
        // defaults to a vertical list, and the adapter gets the list once with nothing here
        // changing it later.
        val recyclerView = findViewById<RecyclerView>(R.id.teamRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = TeamAdapter(teamMembers)
    }

    /**
     * Only the home item is handled here: it finishes this activity and returns true to mark the
     * event consumed, while every other item falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
