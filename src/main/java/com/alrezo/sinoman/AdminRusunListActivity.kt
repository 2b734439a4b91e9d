/*
 * Shows an admin the Rusun registrants that fall inside the logged-in user's own area, with chips
 * to narrow the list by status and reorder it. onCreate wires the views, adapter, repository and
 * chip listeners, then loadRusunData fetches the list from AdminDataRepository and keeps only rows
 * that match the session user's role and region. The result is stored in originalData.
 * applyFiltersAndSort rebuilds filteredData from it using currentFilter and currentSort, then
 * hands it to the adapter. Tapping a row opens AdminRusunDetailActivity, and onResume reloads the
 * list.
 */
package com.alrezo.sinoman

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.alrezo.sinoman.R
import com.alrezo.sinoman.adapters.RusunPendaftarAdapter
import com.alrezo.sinoman.api.models.RusunPendaftarItem
import com.alrezo.sinoman.api.repository.AdminDataRepository
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.launch

class AdminRusunListActivity : AppCompatActivity() {

    private val TAG = "AdminRusunListActivity"
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyStateText: TextView
    private lateinit var filterContainer: View
    private lateinit var filterToggleButton: View
    private lateinit var filterIcon: ImageView

    // Filter Chips
    private lateinit var chipGroupFilter: ChipGroup
    private lateinit var chipGroupSort: ChipGroup
    private lateinit var chipAll: Chip
    private lateinit var chipUnverified: Chip
    private lateinit var chipScoreDesc: Chip
    private lateinit var chipScoreAsc: Chip
    private lateinit var chipNameAsc: Chip
    private lateinit var chipNameDesc: Chip
    private lateinit var chipDateNew: Chip
    private lateinit var chipDateOld: Chip

    private lateinit var adapter: RusunPendaftarAdapter
    private lateinit var adminDataRepository: AdminDataRepository

    /**
     * The region-filtered list from the last successful load. Chip changes never alter it, so any
     * filter and sort combination can be recomputed from it.
     */
    private var originalData: List<RusunPendaftarItem> = emptyList()
    /**
     * The list the adapter currently shows. Only applyFiltersAndSort rebuilds it.
     */
    private var filteredData: List<RusunPendaftarItem> = emptyList()

    /**
     * These defaults must match the chips checked in setupFilters (chipAll and chipScoreDesc), or
     * the UI and the applied order disagree.
     */
    private var currentFilter: FilterType = FilterType.ALL
    private var currentSort: SortType = SortType.SCORE_DESC
    /**
     * Starts false to match the container being set to GONE in setupFilters.
     */
    private var isFilterExpanded = false

    enum class FilterType {
        ALL, UNVERIFIED
    }

    enum class SortType {
        SCORE_DESC, SCORE_ASC, NAME_ASC, NAME_DESC, DATE_NEW, DATE_OLD
    }

    /**
     * The order matters. Views must exist before anything touches the lateinit fields, and adapter
     * and repository must be set before loadRusunData runs. That is because its success path calls
     * applyFiltersAndSort, which uses adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_rusun_list)

        initViews()
        setupRecyclerView()
        setupRepository()
        setupFilters()
        loadRusunData()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerViewRusun)
        progressBar = findViewById(R.id.progressBar)
        emptyStateText = findViewById(R.id.emptyStateText)
        filterContainer = findViewById(R.id.filterContainer)
        filterToggleButton = findViewById(R.id.filterToggleButton)
        filterIcon = findViewById(R.id.filterIcon)

        // Filter Chips
        chipGroupFilter = findViewById(R.id.chipGroupFilter)
        chipGroupSort = findViewById(R.id.chipGroupSort)
        chipAll = findViewById(R.id.chipAll)
        chipUnverified = findViewById(R.id.chipUnverified)
        chipScoreDesc = findViewById(R.id.chipScoreDesc)
        chipScoreAsc = findViewById(R.id.chipScoreAsc)
        chipNameAsc = findViewById(R.id.chipNameAsc)
        chipNameDesc = findViewById(R.id.chipNameDesc)
        chipDateNew = findViewById(R.id.chipDateNew)
        chipDateOld = findViewById(R.id.chipDateOld)

        val backButton: ImageView = findViewById(R.id.backButton)
        backButton.setOnClickListener {
            finish()
        }

        // Toggle filter expansion
        filterToggleButton.setOnClickListener {
            toggleFilter()
        }

        // If the theme gives no action bar, this block is skipped and only the layout's backButton
        // offers a way out.
        supportActionBar?.apply {
            title = "Data Pendaftar Rusun"
            setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Default chips are checked before the listeners are attached, so these checks do not run
     * applyFiltersAndSort against the still-empty data.
     */
    private fun setupFilters() {
        // Set default selections
        chipAll.isChecked = true
        chipScoreDesc.isChecked = true

        // Collapse filter by default
        filterContainer.visibility = View.GONE

        // Filter chip listeners
        chipGroupFilter.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                // A checkedId matching no branch, such as when no chip is left checked, changes
                // neither currentFilter nor the list.
                R.id.chipAll -> {
                    currentFilter = FilterType.ALL
                    applyFiltersAndSort()
                }
                R.id.chipUnverified -> {
                    currentFilter = FilterType.UNVERIFIED
                    applyFiltersAndSort()
                }
            }
        }

        // Sort chip listeners
        chipGroupSort.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                // Each branch stores the new sort and re-sorts from originalData, so earlier sorts
                // do not stack.
                R.id.chipScoreDesc -> {
                    currentSort = SortType.SCORE_DESC
                    applyFiltersAndSort()
                }
                R.id.chipScoreAsc -> {
                    currentSort = SortType.SCORE_ASC
                    applyFiltersAndSort()
                }
                R.id.chipNameAsc -> {
                    currentSort = SortType.NAME_ASC
                    applyFiltersAndSort()
                }
                R.id.chipNameDesc -> {
                    currentSort = SortType.NAME_DESC
                    applyFiltersAndSort()
                }
                R.id.chipDateNew -> {
                    currentSort = SortType.DATE_NEW
                    applyFiltersAndSort()
                }
                R.id.chipDateOld -> {
                    currentSort = SortType.DATE_OLD
                    applyFiltersAndSort()
                }
            }
        }
    }

    /**
     * Expanding sets VISIBLE before the fade-in so the animation is seen. Collapsing fades the
     * container out, moving it 20px up over 300 ms, and makes it GONE only once that animation
     * ends. The icon rotates to 180 degrees while open and back to 0 when closed.
     */
    private fun toggleFilter() {
        isFilterExpanded = !isFilterExpanded

        if (isFilterExpanded) {
            filterContainer.visibility = View.VISIBLE
            filterContainer.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(300)
                .start()
            filterIcon.animate()
                .rotation(180f)
                .setDuration(300)
                .start()
        } else {
            filterContainer.animate()
                .alpha(0f)
                .translationY(-20f)
                .setDuration(300)
                .withEndAction {
                    filterContainer.visibility = View.GONE
                }
                .start()
            filterIcon.animate()
                .rotation(0f)
                .setDuration(300)
                .start()
        }
    }


    private fun setupRecyclerView() {
        // The click callback passes the row's id and idPendaftaran as the extras "rusun_id" and
        // "pendaftaran_id" for the detail screen.
        adapter = RusunPendaftarAdapter { rusunItem ->
            // Navigate to detail activity using intent extras
            val intent = Intent(this, AdminRusunDetailActivity::class.java).apply {
                putExtra("rusun_id", rusunItem.id)
                putExtra("pendaftaran_id", rusunItem.idPendaftaran)
            }
            startActivity(intent)
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setupRepository() {
        adminDataRepository = AdminDataRepository(this)
    }

    /**
     * Runs in lifecycleScope, so the request is cancelled if the activity is destroyed. UI updates
     * happen in the launched block after the repository call returns.
     */
    private fun loadRusunData() {
        showLoading(true)
        lifecycleScope.launch {
            when (val result = adminDataRepository.getRusunPendaftarList()) {
                is NetworkResult.Success -> {
                    showLoading(false)

                    // Relies on the application object being SinomanApplication. Without a stored
                    // user, nothing is listed.
                    val sessionManager = (application as SinomanApplication).sessionManager
                    val user = sessionManager.getUser()

                    if (user == null) {
                        Toast.makeText(this@AdminRusunListActivity, "User tidak ditemukan di sesi", Toast.LENGTH_SHORT).show()
                        showEmptyState(true)
                        return@launch
                    }

                    // Region names are trimmed and lowercased so matching ignores case and outer
                    // spaces. For kapanewon, the words "kapanewon" and "kecamatan" are removed
                    // anywhere in the text. For example, "Kecamatan Sleman " becomes " Sleman "
                    // and then "sleman", which equals "Kapanewon Sleman" after the same steps.
                    val role = user.role?.lowercase()
                    val userPadukuhan = user.padukuhan?.trim()?.lowercase()
                    val userKelurahan = user.kelurahan?.trim()?.lowercase()
                    val userKapanewon = user.kapanewon
                        ?.replace("kapanewon", "", ignoreCase = true)
                        ?.replace("kecamatan", "", ignoreCase = true)
                        ?.trim()
                        ?.lowercase()

                    // A dukuh sees rows matching padukuhan, kelurahan and kapanewon, a lurah
                    // matches kelurahan and kapanewon, and a camat matches kapanewon only. A
                    // superadmin sees every row, and a null or other role sees none. A null field
                    // on both the user and the row counts as equal, since null == null is true.
                    originalData = result.data.data.filter { item ->
                        val padukuhan = item.lokasi?.padukuhan?.trim()?.lowercase()
                        val kelurahan = item.lokasi?.kelurahan?.trim()?.lowercase()
                        val kapanewon = item.lokasi?.kapanewon
                            ?.replace("kapanewon", "", ignoreCase = true)
                            ?.replace("kecamatan", "", ignoreCase = true)
                            ?.trim()
                            ?.lowercase()

                        // Log untuk debugging
                        Log.d(TAG, "Comparing user: ($userPadukuhan, $userKelurahan, $userKapanewon) vs pendaftar: ($padukuhan, $kelurahan, $kapanewon)")
                        Log.d(TAG, "Filter Apllied for $role")
                        when (role) {
                            "dukuh" -> padukuhan == userPadukuhan && kelurahan == userKelurahan && kapanewon == userKapanewon
                            "lurah" -> kelurahan == userKelurahan && kapanewon == userKapanewon
                            "camat" -> kapanewon == userKapanewon
                            "superadmin" -> true
                            else -> false
                        }
                    }


                    if (originalData.isNotEmpty()) {
                        // applyFiltersAndSort runs last: it shows the empty text when the filter
                        // leaves no rows.
                        showEmptyState(false)
                        applyFiltersAndSort()
                    } else {
                        showEmptyState(true)
                        Toast.makeText(this@AdminRusunListActivity, "Tidak ada data sesuai wilayah Anda", Toast.LENGTH_SHORT).show()
                    }
                }
                is NetworkResult.Error -> {
                    // originalData keeps whatever an earlier successful load stored. The server's
                    // message is shown as the toast.
                    showLoading(false)
                    showEmptyState(true)
                    Toast.makeText(this@AdminRusunListActivity, result.message, Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "Error loading Rusun data: ${result.message}")
                }
                is NetworkResult.Loading -> {
                }
            }
        }
    }


    /**
     * Filters first, then sorts, each step producing a new list. UNVERIFIED keeps rows whose
     * lowercased status is neither "approved" nor "rejected", including a null status. For
     * example, "Pending" stays and "APPROVED" is dropped.
     */
    private fun applyFiltersAndSort() {
        // Apply status filter
        filteredData = when (currentFilter) {
            FilterType.ALL -> originalData
            FilterType.UNVERIFIED -> originalData.filter {
                it.status?.lowercase() !in listOf("approved", "rejected")
            }
        }

        // Apply sorting
        filteredData = when (currentSort) {
            // sortedBy and sortedByDescending are stable, so rows with equal scores keep the order
            // they had in originalData.
            SortType.SCORE_DESC -> filteredData.sortedByDescending { it.score }
            SortType.SCORE_ASC -> filteredData.sortedBy { it.score }
            // A missing name sorts as the empty string, so it comes first in NAME_ASC and last in
            // NAME_DESC.
            SortType.NAME_ASC -> filteredData.sortedBy { it.nama?.lowercase() ?: "" }
            SortType.NAME_DESC -> filteredData.sortedByDescending { it.nama?.lowercase() ?: "" }
            // Dates are compared as plain strings, so the order is chronological only if the text
            // format sorts that way, as "2024-01-05" style does. A missing date counts as "",
            // which puts it last in DATE_NEW and first in DATE_OLD.
            SortType.DATE_NEW -> filteredData.sortedByDescending { it.tglDaftar ?: "" }
            SortType.DATE_OLD -> filteredData.sortedBy { it.tglDaftar ?: "" }
        }

        // Update adapter
        adapter.submitList(filteredData)
        // Runs after submitList so the recycler and empty text visibility reflect the new list.
        // The message matches the active filter.
        showEmptyState(filteredData.isEmpty())

        // Log the shown count
        logShownCount()
    }

    /**
     * Reports the shown count against the region-filtered total, before any status filter.
     */
    private fun logShownCount() {
        Log.d(TAG, "Menampilkan ${filteredData.size} dari ${originalData.size} pendaftar")
    }

    /**
     * While loading, the list is hidden. Afterwards it is made visible again, and showEmptyState
     * then has the final say.
     */
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        recyclerView.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * Toggles the recycler opposite to the empty text. The text is only rewritten when shown,
     * picking wording from currentFilter.
     */
    private fun showEmptyState(show: Boolean) {
        emptyStateText.visibility = if (show) View.VISIBLE else View.GONE
        recyclerView.visibility = if (show) View.GONE else View.VISIBLE

        // Update empty state text based on filter
        if (show) {
            emptyStateText.text = when (currentFilter) {
                FilterType.ALL -> "Tidak ada data pendaftar Rusun"
                FilterType.UNVERIFIED -> "Tidak ada pendaftar yang belum diverifikasi"
            }
        }
    }

    /**
     * The toolbar up arrow behaves like the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Reloading here lets changes made in the detail screen appear on return. The chosen filter
     * and sort persist because applyFiltersAndSort reads the stored values.
     */
    override fun onResume() {
        super.onResume()
        // Refresh data when returning to activity
        loadRusunData()
    }
}
