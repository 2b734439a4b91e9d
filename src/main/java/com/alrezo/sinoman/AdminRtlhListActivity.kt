/*
 * Shows registration records, fetched from the admin repository, to the signed-in admin, keeping
 * only those whose location matches the user's area for their role. onCreate binds views, builds
 * the adapter and repository, and presets the chips, then starts a load; onResume loads again.
 * Each load replaces originalData, the area-limited list. Every chip change and every non-empty
 * load rebuilds filteredData from it, applying the status filter and then the sort, and hands that
 * to the adapter. showLoading and showEmptyState both set the list's visibility, so whichever runs
 * last decides whether it shows.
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
import com.alrezo.sinoman.adapters.RtlhPendaftarAdapter
import com.alrezo.sinoman.api.models.RtlhPendaftarItem
import com.alrezo.sinoman.api.repository.AdminDataRepository
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.launch

class AdminRtlhListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyStateText: TextView
    private lateinit var filterContainer: View
    private lateinit var filterToggleButton: View
    private lateinit var filterIcon: ImageView

    // Filter chips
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

    private lateinit var adapter: RtlhPendaftarAdapter
    private lateinit var adminDataRepository: AdminDataRepository
    /**
     * Tracks the panel state that toggleFilter flips; it starts false to match the panel being set
     * to GONE in setupFilters.
     */
    private var isFilterExpanded = false

    // Original data from API
    private var originalData: List<RtlhPendaftarItem> = emptyList()

    // Filtered and sorted data
    private var filteredData: List<RtlhPendaftarItem> = emptyList()

    // Filter & Sort states
    private var currentFilter: FilterType = FilterType.ALL
    /**
     * These defaults must match the chips checked in setupFilters, because those chips are checked
     * before the listeners exist and so never update these fields.
     */
    private var currentSort: SortType = SortType.SCORE_DESC

    private val TAG = "AdminRtlhListActivity"

    enum class FilterType {
        ALL,
        UNVERIFIED
    }

    enum class SortType {
        SCORE_DESC,  // Skor tinggi ke rendah
        SCORE_ASC,   // Skor rendah ke tinggi
        NAME_ASC,    // Nama A-Z
        NAME_DESC,   // Nama Z-A
        DATE_NEW,    // Tanggal baru (mendekati sekarang)
        DATE_OLD     // Tanggal lama ke baru
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_rtlh_list)

        initViews()
        // The adapter must exist before loadRtlhData, since a successful load calls
        // applyFiltersAndSort, which submits to it.
        setupRecyclerView()
        setupRepository()
        setupFilters()
        loadRtlhData()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerViewRtlh)
        progressBar = findViewById(R.id.progressBar)
        emptyStateText = findViewById(R.id.emptyStateText)
        filterContainer = findViewById(R.id.filterContainer)
        filterToggleButton = findViewById(R.id.filterToggleButton)
        filterIcon = findViewById(R.id.filterIcon)

        // Initialize chips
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

        // Setup toggle filter button
        filterToggleButton.setOnClickListener {
            toggleFilter()
        }

        // Setup back button
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }

        supportActionBar?.apply {
            title = "Data Pendaftar RTLH"
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun toggleFilter() {
        isFilterExpanded = !isFilterExpanded

        if (isFilterExpanded) {
            // Expand animation
            filterContainer.visibility = View.VISIBLE
            // Fades back from the alpha 0 and -20 offset left by an earlier collapse; on the first
            // expand both are already at their end values, so the panel simply appears.
            filterContainer.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(300)
                .start()
            filterIcon.animate().rotation(180f).setDuration(300).start()
        } else {
            // Collapse animation
            filterContainer.animate()
                .alpha(0f)
                .translationY(-20f)
                .setDuration(300)
                .withEndAction {
                    filterContainer.visibility = View.GONE
                }
                .start()
            filterIcon.animate().rotation(0f).setDuration(300).start()
        }
    }

    private fun setupFilters() {
        // Set default selections
        chipAll.isChecked = true
        chipScoreDesc.isChecked = true

        // Sembunyikan filter container secara default
        filterContainer.visibility = View.GONE

        // Filter chip listener
        chipGroupFilter.setOnCheckedChangeListener { group, checkedId ->
            currentFilter = when (checkedId) {
                R.id.chipAll -> FilterType.ALL
                R.id.chipUnverified -> FilterType.UNVERIFIED
                else -> FilterType.ALL
            }
            applyFiltersAndSort()
        }

        // Sort chip listener
        chipGroupSort.setOnCheckedChangeListener { group, checkedId ->
            currentSort = when (checkedId) {
                R.id.chipScoreDesc -> SortType.SCORE_DESC
                R.id.chipScoreAsc -> SortType.SCORE_ASC
                R.id.chipNameAsc -> SortType.NAME_ASC
                R.id.chipNameDesc -> SortType.NAME_DESC
                R.id.chipDateNew -> SortType.DATE_NEW
                R.id.chipDateOld -> SortType.DATE_OLD
                else -> SortType.SCORE_DESC
            }
            applyFiltersAndSort()
        }
    }

    private fun setupRecyclerView() {
        // Each row tap opens the detail screen, passing both the record id and its registration id
        // as extras.
        adapter = RtlhPendaftarAdapter { rtlhItem ->
            val intent = Intent(this, AdminRtlhDetailActivity::class.java).apply {
                putExtra("rtlh_id", rtlhItem.id)
                putExtra("pendaftaran_id", rtlhItem.idPendaftaran)

            }
            startActivity(intent)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setupRepository() {
        adminDataRepository = AdminDataRepository(this)
    }

    private fun loadRtlhData() {
        showLoading(true)

        lifecycleScope.launch {
            // The repository call suspends inside lifecycleScope, so the UI updates below run on
            // the main thread and stop if the activity is destroyed.
            when (val result = adminDataRepository.getRtlhPendaftarList()) {
                is NetworkResult.Success -> {
                    // This makes the list visible again; the empty-state calls below may hide it
                    // once more.
                    showLoading(false)

                    // Ambil data user dari session
                    val sessionManager = (application as SinomanApplication).sessionManager
                    val currentUser = sessionManager.getUser()

                    // Without a session user there is no area to compare against, so the screen
                    // shows the empty state and stops.
                    if (currentUser == null) {
                        Toast.makeText(this@AdminRtlhListActivity, "User tidak ditemukan di sesi", Toast.LENGTH_SHORT).show()
                        showEmptyState(true)
                        return@launch
                    }

                    // Role is lowercased so the when below matches regardless of case; a null or
                    // unknown role matches no branch and falls to false, which filters out every
                    // record.
                    val role = currentUser.role?.lowercase()

                    val userPadukuhan = currentUser.padukuhan?.trim()?.lowercase()
                    val userKelurahan = currentUser.kelurahan?.trim()?.lowercase()
                    // Strips the words kapanewon and kecamatan in any case before trimming, so
                    // "Kapanewon Abc" and "kecamatan abc" both become "abc" and compare equal with
                    // the item side.
                    val userKapanewon = currentUser.kapanewon
                        ?.replace("kapanewon", "", ignoreCase = true)
                        ?.replace("kecamatan", "", ignoreCase = true)
                        ?.trim()
                        ?.lowercase()

                    // Ambil semua data pendaftar dari API
                    val allData = result.data.data

                    // Filter berdasarkan role
                    originalData = allData.filter { item: RtlhPendaftarItem ->
                        val lokasi = item.lokasi

                        val itemPadukuhan = lokasi?.padukuhan?.trim()?.lowercase()
                        val itemKelurahan = lokasi?.kelurahan?.trim()?.lowercase()
                        // Item locations are normalized exactly like the user's, so only the text
                        // remaining after that cleanup is compared. A null lokasi gives nulls
                        // here, and in Kotlin null == null is true, so a field missing on both
                        // sides still counts as a match.
                        val itemKapanewon = lokasi?.kapanewon
                            ?.replace("kapanewon", "", ignoreCase = true)
                            ?.replace("kecamatan", "", ignoreCase = true)
                            ?.trim()
                            ?.lowercase()

                        Log.d(TAG, "Comparing user: ($userPadukuhan, $userKelurahan, $userKapanewon) vs pendaftar: ($itemPadukuhan, $itemKelurahan, $itemKapanewon)")

                        Log.d(TAG, "Filter Apllied for $role")
                        // Superadmin sees everything. Camat matches on kapanewon only, lurah adds
                        // kelurahan, and dukuh requires all three levels to match.
                        when (role) {
                            "superadmin" -> true
                            "camat" -> itemKapanewon == userKapanewon
                            "dukuh" -> itemPadukuhan == userPadukuhan && itemKelurahan == userKelurahan && itemKapanewon == userKapanewon
                            "lurah" -> itemKelurahan == userKelurahan && itemKapanewon == userKapanewon

                            else -> false
                        }
                    }

                    if (originalData.isNotEmpty()) {
                        // applyFiltersAndSort runs last: it shows the empty text when the filter
                        // leaves no rows.
                        showEmptyState(false)
                        applyFiltersAndSort() // Terapkan filter + tampil
                    } else {
                        showEmptyState(true)
                        Toast.makeText(this@AdminRtlhListActivity, "Tidak ada data sesuai wilayah Anda", Toast.LENGTH_SHORT).show()
                    }
                }

                is NetworkResult.Error -> {
                    showLoading(false)
                    showEmptyState(true)
                    Toast.makeText(this@AdminRtlhListActivity, result.message, Toast.LENGTH_SHORT).show()
                    // On failure, the list from any earlier load stays in originalData, but the
                    // empty state is shown.
                    Log.e(TAG, "Error loading Rusun data: ${result.message}")
                }

                is NetworkResult.Loading -> {
                }
            }
        }
    }


    /**
     * The filter always starts from originalData, never from the previous filteredData, so
     * switching chips back and forth loses no rows.
     */
    private fun applyFiltersAndSort() {
        // Apply filter
        filteredData = when (currentFilter) {
            FilterType.ALL -> originalData
            // Keeps every record whose lowercased status is neither approved nor rejected, so a
            // null status or any other value counts as unverified.
            FilterType.UNVERIFIED -> originalData.filter {
                it.status?.lowercase() != "approved" && it.status?.lowercase() != "rejected"
            }
        }

        // Apply sort
        filteredData = when (currentSort) {
            // The sorts used here are stable, so records with equal keys keep their previous
            // relative order.
            SortType.SCORE_DESC -> filteredData.sortedByDescending { it.score }
            SortType.SCORE_ASC -> filteredData.sortedBy { it.score }
            // Names are compared lowercased and a null name becomes an empty string, which sorts
            // first in ascending order and last in descending order.
            SortType.NAME_ASC -> filteredData.sortedBy { it.nama?.lowercase() ?: "" }
            SortType.NAME_DESC -> filteredData.sortedByDescending { it.nama?.lowercase() ?: "" }
            // Registration dates are compared as text, so the order follows the string form of
            // tglDaftar, and a null date sorts as the empty string.
            SortType.DATE_NEW -> filteredData.sortedByDescending { it.tglDaftar ?: "" }
            SortType.DATE_OLD -> filteredData.sortedBy { it.tglDaftar ?: "" }
        }

        // Update adapter
        adapter.submitList(filteredData)
        // Runs after submitList, so an empty result hides the list and shows the empty-state text.
        showEmptyState(filteredData.isEmpty())
    }

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        // This also shows or hides the list, so the call made last between this and showEmptyState
        // decides what the user sees.
        recyclerView.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun showEmptyState(show: Boolean) {
        emptyStateText.visibility = if (show) View.VISIBLE else View.GONE
        recyclerView.visibility = if (show) View.GONE else View.VISIBLE
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves the same as the back button, which ends this screen.
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate, so the first display makes the request twice.
        // Coming back from the detail screen fetches fresh data, and the chosen chips are applied
        // to it.
        loadRtlhData()
    }
}
