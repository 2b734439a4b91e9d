/*
 * Checks four static information screens: about, terms, the user guide and help. Rows in a
 * RecyclerView are read through item, which first idles the main looper so the rows are laid out
 * before a view holder is requested. The collapsible sections in the guide and in help are plain
 * LinearLayout children, and a click on a section's header toggles the visibility of its body.
 * Link and contact buttons are checked by the intent they start, not by what that intent opens.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** About, Terms, the user guide and Help: static screens, no backend. */
@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {
    /**
     * Rows are bound during layout, so without idling first the holder lookup returns null and the
     * !! fails. Only laid-out positions have a holder.
     */
    private fun RecyclerView.item(position: Int): View {
        ShadowLooper.idleMainLooper()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Both helpers look up a child of this view by id, so they work on any row or section view.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun aboutShowsTheVersionAndTheTeamWithItsLinks() {
        val about = startScreen<AboutActivity>()
        // The version text is compared exactly.
        assertEquals("Versi 2.50.10", about.text(R.id.appVersionTextView))
        val team = about.findViewById<RecyclerView>(R.id.teamRecyclerView)
        // Eight team members are expected; adding or removing a member changes this count.
        assertEquals(8, team.adapter!!.itemCount)

        val first = team.item(0)
        assertEquals("Team Member One", first.text(R.id.nameTextView))
        assertEquals("Back-End Android Developer", first.text(R.id.roleTextView))
        first.findViewById<View>(R.id.githubButton).performClick()
        // The first member's GitHub button starts an intent whose data is that member's profile
        // link.
        assertEquals("https://github.com/example-member-1", started().dataString)

        val sixth = team.item(5) // only an Instagram link
        // Buttons for missing links are GONE, not just disabled. The expected list follows the
        // order LinkedIn, GitHub, Instagram.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE),
            listOf(R.id.linkedinButton, R.id.githubButton, R.id.instagramButton).map { sixth.visibility(it) })

        about.click(R.id.utdiLogoContainer)
        // The logo container starts an intent that carries a web link.
        assertEquals("https://university.example/", started().dataString)
    }

    @Test
    fun termsListTheirSectionsAndBackCloses() {
        val terms = startScreen<TermsConditionsActivity>()
        val list = terms.findViewById<RecyclerView>(R.id.termsRecyclerView)
        // Eleven sections are expected. The content is checked only by its opening words, so the
        // rest of the text can change.
        assertEquals(11, list.adapter!!.itemCount)
        val first = list.item(0)
        assertEquals("DASAR HUKUM", first.text(R.id.sectionTitleTextView))
        assertTrue(first.text(R.id.contentTextView).startsWith("Aplikasi SINOMAN"))
        terms.click(R.id.backButton)
        assertTrue(terms.isFinishing)
    }

    @Test
    fun guideSectionsExpandToTheirNumberedSteps() {
        val guide = startScreen<UserGuideActivity>()
        val sections = guide.findViewById<LinearLayout>(R.id.guideSectionsContainer)
        assertEquals(5, sections.childCount)
        val first = sections.getChildAt(0)
        assertEquals("Masuk dan Daftar Akun", first.text(R.id.sectionTitleTextView))
        val steps = first.findViewById<LinearLayout>(R.id.sectionContentLayout)
        // The steps start collapsed.
        assertEquals(View.GONE, steps.visibility)

        // The header, not the whole section, toggles the steps, and a second click collapses them
        // again.
        first.findViewById<View>(R.id.sectionHeaderLayout).performClick()
        assertEquals(View.VISIBLE, steps.visibility)
        assertEquals(3, steps.childCount)
        // Each step row shows its 1-based number as text, so the second child shows 2.
        assertEquals(listOf("2", "Verifikasi email"),
            listOf(steps.getChildAt(1).text(R.id.stepNumberTextView), steps.getChildAt(1).text(R.id.stepTitleTextView)))
        first.findViewById<View>(R.id.sectionHeaderLayout).performClick()
        assertEquals(View.GONE, steps.visibility)
    }

    @Test
    fun helpQuestionsExpandAndTheContactsOpen() {
        val help = startScreen<HelpActivity>()
        val faqs = help.findViewById<LinearLayout>(R.id.faqContainer)
        assertEquals(6, faqs.childCount)
        val first = faqs.getChildAt(0)
        assertEquals("Apa itu SINOMAN?", first.text(R.id.faqQuestionTextView))
        assertEquals(View.GONE, first.visibility(R.id.faqAnswerTextView))
        first.findViewById<View>(R.id.faqHeaderLayout).performClick()
        assertEquals(View.VISIBLE, first.visibility(R.id.faqAnswerTextView))
        // Opening one question leaves the others collapsed.
        assertEquals(View.GONE, faqs.getChildAt(1).visibility(R.id.faqAnswerTextView))

        help.click(R.id.emailTextView)
        // The email contact uses ACTION_SENDTO with a mailto URI, the phone uses ACTION_DIAL, and
        // the guide button opens the user guide screen.
        started().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:info@layanan.example", it.dataString) }
        help.click(R.id.phoneTextView)
        assertEquals(Intent.ACTION_DIAL, started().action)
        help.click(R.id.appGuideButton)
        assertEquals("UserGuideActivity", started().screen)
    }
}
