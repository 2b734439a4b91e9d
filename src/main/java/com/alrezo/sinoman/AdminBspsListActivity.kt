/*
 * Shows the BSPS registrants this admin may see, chosen by the role and region of the user stored
 * in the session. `bspsList` is the one list handed to the adapter, and `loadBspsData` refills it
 * in place. A load runs from `onCreate`, from every `onResume` and from each swipe-to-refresh.
 * Each load toggles the progress bar, the list and the empty-state text through `showLoading`,
 * `showEmptyState` and `showError`, and clears the refresh spinner when it ends. Tapping a row
 * opens `AdminBspsDetailActivity`.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrezo.sinoman.adapters.BspsPendaftarAdapter
import com.alrezo.sinoman.api.models.BspsPendaftarItem
import com.alrezo.sinoman.api.repository.AdminDataRepository
import com.alrezo.sinoman.utils.NetworkResult
import kotlinx.coroutines.launch

class AdminBspsListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyStateText: TextView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Given to the adapter when it is built and never reassigned; loads clear and refill this same
     * instance, then call `notifyDataSetChanged`.
     */
    private val bspsList = mutableListOf<BspsPendaftarItem>()
    private lateinit var adapter: BspsPendaftarAdapter
    private lateinit var adminDataRepository: AdminDataRepository
    private val TAG = "AdminBspsListActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_bsps_list)

        initViews()
        setupRecyclerView()
        setupSwipeRefresh()

        // Inisialisasi repository dengan context
        adminDataRepository = AdminDataRepository(this)

        // The first load must come after the repository is assigned, because reading the
        // `lateinit` field earlier throws.
        loadBspsData()
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.recyclerViewBsps)
        progressBar = findViewById(R.id.progressBar)
        emptyStateText = findViewById(R.id.emptyStateText)
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)

        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        // The click callback passes the tapped item's `id` and `nama` as extras under the keys
        // `bsps_id` and `bsps_nama`.
        adapter = BspsPendaftarAdapter(bspsList) { bspsItem ->
            val intent = Intent(this, AdminBspsDetailActivity::class.java).apply {
                putExtra("bsps_id", bspsItem.id)
                putExtra("bsps_nama", bspsItem.nama)
            }
            startActivity(intent)
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setOnRefreshListener {
            loadBspsData()
        }
    }

    private fun loadBspsData() {
        // The coroutine is bound to the activity lifecycle and is cancelled when the activity is
        // destroyed. Each call launches its own coroutine, so a resume and a swipe-to-refresh can
        // run two loads at once.
        lifecycleScope.launch {
            showLoading(true)

            val app = application as SinomanApplication
            val user = app.sessionManager.getUser()

            // With no session user, no request is sent and the error text takes the place of the
            // list. The progress bar and refresh spinner must also be cleared here, because the
            // early return skips the cleanup at the end.
            if (user == null) {
                showError("User tidak ditemukan dalam sesi.")
                showLoading(false)
                swipeRefreshLayout.isRefreshing = false
                return@launch
            }

            // Every location value is lowercased before it is used as a filter. Any field that is
            // null stays null. For kapanewon, every "kapanewon" or "kecamatan" is also removed,
            // ignoring case, and the result is trimmed, so "Kapanewon Sleman " becomes " Sleman ",
            // then "sleman".
            val role = user.role?.lowercase()
            val padukuhan = user.padukuhan?.trim()?.lowercase()
            val kelurahan = user.kelurahan?.trim()?.lowercase()
            val kapanewon = user.kapanewon?.replace("kapanewon", "", true)
                ?.replace("kecamatan", "", true)?.trim()?.lowercase()

            val result = adminDataRepository.getFilteredBspsPendaftarList(
                adminRole = role,
                userPadukuhan = padukuhan,
                userKelurahan = kelurahan,
                userKapanewon = kapanewon
            )

            when (result) {
                is NetworkResult.Success -> {
                    // A network success can still carry `success = false` in its body. In that
                    // case the body's message is shown and the current list is left unchanged.
                    if (result.data.success) {
                        bspsList.clear()
                        bspsList.addAll(result.data.data)
                        adapter.notifyDataSetChanged()
                        // Back to the normal text, in case an earlier load showed its error there.
                        emptyStateText.text = "Belum ada data pendaftar BSPS"
                        showEmptyState(bspsList.isEmpty())
                    } else {
                        showError(result.data.message)
                    }
                    Log.d(TAG, "Lokasi user: ($padukuhan, $kelurahan, $kapanewon)")
                    Log.d(TAG, "Filter Apllied for $role")
                }
                is NetworkResult.Error -> showError(result.message)
                is NetworkResult.Loading -> {}
            }

            // Runs after every branch of the `when`, including `Loading`. It hides the progress
            // bar, shows the RecyclerView and stops the refresh spinner.
            showLoading(false)
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * Shows either the progress bar or the list, never both. It does not change the empty-state
     * text.
     */
    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        recyclerView.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun showEmptyState(show: Boolean) {
        emptyStateText.visibility = if (show) View.VISIBLE else View.GONE
        recyclerView.visibility = if (show) View.GONE else View.VISIBLE
    }

    /**
     * Reports the error twice: as a toast and in the empty-state text, which stays visible until a
     * later successful load resets the text.
     */
    private fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        showEmptyState(true)
        emptyStateText.text = "Terjadi kesalahan: $message"
    }

    /**
     * Reloads on every resume, so the list is refreshed after returning from the detail screen.
     */
    override fun onResume() {
        super.onResume()
        loadBspsData()
    }
}
