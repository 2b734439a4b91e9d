/*
 * Robolectric tests that drive the admin RTLH, Rusun and BSPS list and detail activities against
 * TestBackend.stub. Each test logs in through AdminKit.login and seeds registrations through the
 * app's own FormRepository in register. It then starts the screen and polls with eventually or
 * waitUntil until the asynchronous loads finish, before checking both the views and the backend's
 * records. The tall screen qualifier lets every expected row lay out at once, because RecyclerView
 * creates no views for rows off screen. The companion's nik counter gives each registration made
 * by this class its own NIK.
 */
package com.alrezo.sinoman

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alrezo.sinoman.AdminKit.CAMAT
import com.alrezo.sinoman.AdminKit.DUKUH
import com.alrezo.sinoman.AdminKit.LURAH
import com.alrezo.sinoman.AdminKit.SUPER
import com.alrezo.sinoman.AdminKit.confirm
import com.alrezo.sinoman.AdminKit.eventually
import com.alrezo.sinoman.AdminKit.jpeg
import com.alrezo.sinoman.AdminKit.loaded
import com.alrezo.sinoman.AdminKit.login
import com.alrezo.sinoman.AdminKit.row
import com.alrezo.sinoman.AdminKit.start
import com.alrezo.sinoman.AdminKit.text
import com.alrezo.sinoman.AdminKit.texts
import com.alrezo.sinoman.api.TokenManager
import com.alrezo.sinoman.api.models.PkpValidationData
import com.alrezo.sinoman.api.repository.AdminDataRepository
import com.alrezo.sinoman.api.repository.FormRepository
import com.alrezo.sinoman.utils.NetworkResult
import com.github.chrisbanes.photoview.PhotoView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

/** Admin applicant lists and details (RTLH, Rusun, BSPS) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class AdminApplicantScreensTest {
    companion object {
        /**
         * Reads TestBackend.stub once, so it is initialised before the first test in the class.
         */
        @BeforeClass @JvmStatic fun backend() { TestBackend.stub }
        /**
         * Increases by one per registration: the first gets 3404099000000100, the next
         * 3404099000000101.
         */
        private var nik = 3404099000000100L
    }

    /**
     * Both are getters, so each use reads the current application and stub.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val stub get() = TestBackend.stub

    /**
     * Clears the token so no test inherits an earlier login; each test calls login itself.
     */
    @Before fun loggedOut() = TokenManager.clearToken()

    /**
     * One expected list entry. verified is only used to predict what the "unverified" chip leaves
     * on screen.
     */
    private data class Row(val name: String, val score: Int, val date: String, val verified: Boolean = false)

    /** Registers through the app's FormRepository (as the logged-in account); returns the stand-in's reference. */
    private fun register(jenis: String, row: Row, padukuhan: String, kelurahan: String, kapanewon: String,
                         pkp: PkpValidationData? = null, answers: FormData.() -> Unit = {}): String {
        // The repository reads the token that login put into TokenManager, so a registration
        // belongs to the logged-in account.
        val repo = FormRepository(app)
        val data = FormData().apply {
            // Companion.nik is named in full because inside apply the bare name nik means
            // FormData's own property.
            name = row.name; nik = (Companion.nik++).toString(); birthplace = "Bantul"
            gender = "Perempuan"; nokk = "3404099000009999"; phone = "081355500011"; email = "x@sinoman.test"
            latitude = -7.75; longitude = 110.4; locationAddress = "Jl. Kaliurang 7"; locationKabupaten = "Sleman"
            locationPadukuhan = padukuhan; locationKelurahan = kelurahan; locationKapanewon = kapanewon
            // answers runs last, so a test's answers can overwrite any value set above.
            totalScore = row.score; answers()
        }
        // "2025-02-03" splits into ["2025","02","03"] and is sent as "03/02/2025".
        val d = row.date.split("-")
        val result = runBlocking { repo.submitFormData(repo.createFormSubmissionRequest(data, jenis, "${d[2]}/${d[1]}/${d[0]}", pkp)) }
        // Any result other than Success fails the test through error(result). The reference
        // returned is the one the backend assigned.
        return ((result as? NetworkResult.Success) ?: error(result)).data.data!!.idPendaftaran
    }

    /**
     * Turns a registration reference into the numeric id the detail screens expect in their
     * intent; !! fails if the record is missing.
     */
    private fun id(ref: String) = stub.findRegistration(ref)!!.id

    /**
     * Each role sees its region (names compared after trimming and case, "Kecamatan"/"Kapanewon" dropped);
     * the filter and sort chips work on what is shown; a row opens the detail.
     */
    private fun listByRoleAndChips(jenis: String, list: Class<out Activity>, rvId: Int, detail: Class<*>, idKey: String,
                                   inRegion: Row, outside: Row) {
        // The rows are registered as the superadmin. inRegion and outside are not registered here,
        // so they must already exist in the backend's data.
        login(SUPER)
        val citra = Row("Citra $jenis", 40, "2025-02-03")
        val dewi = Row("Dewi $jenis", 65, "2025-02-01")
        val eko = Row("Eko $jenis", 20, "2025-02-02")
        // "Kecamatan Depok" must match the plain "Depok" once the prefix is dropped.
        register(jenis, citra, "Santren", "Caturtunggal", "Kecamatan Depok")
        val dewiRef = register(jenis, dewi, "Karangmalang", "Condongcatur", "Depok")
        // The padded, lowercase " karangmalang " and the uppercase "CATURTUNGGAL" test trimming
        // and case-insensitive matching.
        register(jenis, eko, " karangmalang ", "CATURTUNGGAL", "Depok")
        val all = listOf(inRegion, outside, citra, dewi, eko)
        val known = all.map { it.name }
        // The accounts are taken to lie in Depok, Caturtunggal and Karangmalang. Dewi
        // (Karangmalang, Condongcatur) is then seen only by CAMAT, because DUKUH must also match
        // on kelurahan.
        val seen = mapOf(CAMAT to listOf(inRegion, citra, dewi, eko), LURAH to listOf(inRegion, citra, eko),
            DUKUH to listOf(inRegion, eko), SUPER to all) // the chips are tried on the superadmin's screen
        lateinit var screen: Activity
        lateinit var rv: RecyclerView
        // Keeps only this test's names, in screen order, so rows from other registrations don't
        // affect the checks.
        fun shown() = rv.texts(R.id.namaText).filter { it in known }
        // mapOf keeps insertion order, so SUPER is visited last and screen and rv end up on the
        // superadmin's list.
        for ((email, rows) in seen) {
            login(email)
            screen = start(list)
            rv = screen.findViewById(rvId)
            // The default order is highest score first. For DUKUH that is Budi Santoso (56) and
            // then Eko (20).
            eventually(rows.sortedByDescending { it.score }.map { it.name }) { shown() }
        }
        val filters = screen.findViewById<View>(R.id.filterContainer)
        // The filter panel starts hidden and is only shown by the toggle button.
        assertEquals(View.GONE, filters.visibility)
        screen.findViewById<View>(R.id.filterToggleButton).performClick()
        assertEquals(View.VISIBLE, filters.visibility)
        fun chip(id: Int) = screen.findViewById<View>(id).performClick()
        // Unverified plus name ascending: the verified row drops out and the rest are sorted A to
        // Z.
        chip(R.id.chipUnverified); chip(R.id.chipNameAsc)
        eventually(all.filter { !it.verified }.map { it.name }.sorted()) { shown() }
        // The unverified chip stays selected, so only the sort changes, to oldest date first.
        chip(R.id.chipDateOld)
        eventually(all.filter { !it.verified }.sortedBy { it.date }.map { it.name }) { shown() }
        // chipAll lifts the filter and chipScoreAsc sorts all five rows by score, lowest first.
        chip(R.id.chipAll); chip(R.id.chipScoreAsc)
        eventually(all.sortedBy { it.score }.map { it.name }) { shown() }

        rv.row(dewi.name).performClick()
        // The shadow records the started intent without opening the activity, so its target and
        // extras can be checked directly.
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(detail.name, opened.component?.className)
        // The extra under idKey must be the backend's numeric id, not the registration reference.
        assertEquals(id(dewiRef), opened.getIntExtra(idKey, 0))
    }

    @Test
    fun rtlhListShowsEachRolesRegionWithFilterAndSortChips() = listByRoleAndChips("RTLH", AdminRtlhListActivity::class.java,
        R.id.recyclerViewRtlh, AdminRtlhDetailActivity::class.java, "rtlh_id",
        Row("Budi Santoso", 56, "2025-01-10"), Row("Wagiyo", 74, "2025-01-12", verified = true))

    @Test
    fun rusunListShowsEachRolesRegionWithFilterAndSortChips() = listByRoleAndChips("RUSUN", AdminRusunListActivity::class.java,
        R.id.recyclerViewRusun, AdminRusunDetailActivity::class.java, "rusun_id",
        Row("Sri Rahayu", 31, "2025-01-15"), Row("Siti Aminah", 10, "2025-01-18", verified = true))

    /**
     * The detail shows personal data, location, PKP result, answers as text and the uploaded photo (a tap opens it
     * full screen from the stand-in's URL); verify/reject reach the stand-in and the screen; delete removes and closes.
     */
    private fun detailActions(jenis: String, detail: Class<out Activity>, idKey: String, answers: FormData.() -> Unit,
                              expectedAnswers: List<String>) {
        login(SUPER)
        // This PKP result is attached to the registration and must come back in the detail's
        // pkpStatusText and pkpKeteranganText.
        val pkp = PkpValidationData("3404011234560003", "Fajar", "ELIGIBLE", "Memenuhi syarat bantuan perumahan", "2025-02-04 10:00:00")
        val ref = register(jenis, Row("Fajar", 48, "2025-02-04"), "Santren", "Caturtunggal", "Depok", pkp, answers)
        // The photo is uploaded under category "atap" before the detail opens, so the photo list
        // holds exactly one entry.
        assertTrue(runBlocking { FormRepository(app).uploadFotoRTLH("atap", ref, jpeg(File(app.cacheDir, "atap.jpg"))) } is NetworkResult.Success)

        // The detail receives both the numeric id and the reference string.
        val screen = start(detail, Intent().putExtra(idKey, id(ref)).putExtra("pendaftaran_id", ref))
        eventually("Fajar") { screen.text(R.id.namaText) }
        val shown = listOf(R.id.lahirText, R.id.kelaminText, R.id.nokkText, R.id.teleponText, R.id.emailText, R.id.tglDaftarText,
            R.id.scoreText, R.id.statusText, R.id.alamatText, R.id.padukahanText, R.id.kelurahanText, R.id.kapanewonText,
            R.id.latitudeText, R.id.longitudeText, R.id.pkpStatusText, R.id.pkpKeteranganText).map { screen.text(it) }
        // Values are listed in the same order as the ids above. A new registration shows "Proses
        // Verifikasi", and the coordinates appear as Kotlin prints the doubles.
        assertEquals(listOf("Bantul", "Perempuan", "3404099000009999", "081355500011", "x@sinoman.test", "2025-02-04", "48",
            "Proses Verifikasi", "Jl. Kaliurang 7", "Santren", "Caturtunggal", "Depok", "-7.75", "110.4", "ELIGIBLE",
            "Memenuhi syarat bantuan perumahan"), shown)
        val container = screen.findViewById<LinearLayout>(R.id.pertanyaanContainer)
        val rows = (0 until container.childCount).map { (container.getChildAt(it) as TextView).text.toString() }
        // Only inclusion is checked, not order. On failure the message lists the rows actually
        // shown.
        assertTrue(rows.toString(), rows.containsAll(expectedAnswers))

        val photos = screen.findViewById<RecyclerView>(R.id.photosRecyclerView)
        // The first child may not be laid out yet, so the lookup is a lambda that is re-run while
        // waiting.
        val photo = { photos.getChildAt(0)?.findViewById<ImageView>(R.id.photoImageView) }
        waitUntil { photo()?.loaded() == true }
        photo()!!.performClick()
        val full = shadowOf(screen).nextStartedActivity
        // The photo URL must be absolute and point at the test backend's host, which is its
        // baseUrl without the trailing "api/".
        assertTrue(full.getStringExtra("image_url")!!.startsWith(stub.baseUrl.removeSuffix("api/")))
        // The captured intent is launched by hand, because the shadow only recorded it.
        val image = start(FullScreenImageActivity::class.java, full)
        // The stored category "atap" must be shown capitalised, as "Atap".
        assertEquals("Atap", image.text(R.id.kategoriTextView))
        waitUntil { image.findViewById<PhotoView>(R.id.fullScreenImageView).loaded() }

        for ((button, status, label) in listOf(Triple(R.id.verifikasiButton, "APPROVED", "Terverifikasi"),
                Triple(R.id.tolakButton, "REJECTED", "Ditolak"))) {
            // Each action needs the confirmation dialog answered before any request is sent.
            screen.findViewById<View>(button).performClick(); confirm()
            eventually(label) { screen.text(R.id.statusText) }
            // The backend stores the status code, while the screen shows its label.
            assertEquals(status, stub.findRegistration(ref)!!.status)
        }
        screen.findViewById<View>(R.id.hapusButton).performClick(); confirm()
        // A successful delete finishes the detail screen.
        waitUntil { screen.isFinishing }
        assertEquals("Pendaftaran berhasil dihapus", ShadowToast.getTextOfLatestToast())
        assertNull(stub.findRegistration(ref))
    }

    @Test
    fun rtlhDetailShowsTheRegistrationAndVerifyRejectDeleteReachTheStandIn() = detailActions("RTLH",
        AdminRtlhDetailActivity::class.java, "rtlh_id",
        { rtlhDomicileStatus = 5; rtlhWallType = 5; rtlhToiletFacility = 3; rtlhPendidikan = 4; rtlhMonthlyIncome = 5 },
        listOf("Status Domisili : Asli kota/kabupaten (dengan KK domisili saat ini) dan tinggal menetap di lokasi sekarang",
            "Jenis Dinding : Tanah, Bambu", "Tingkat Pendidikan : Tidak Sekolah", "Pendapatan Bulanan : Rp500.000 - 1.000.000",
            "Fasilitas Toilet : Tidak memiliki fasilitas BAB pribadi (menggunakan MCK umum atau tidak ada sama sekali)",
            "Total Skor : 48"))

    @Test
    fun rusunDetailShowsTheRegistrationAndVerifyRejectDeleteReachTheStandIn() = detailActions("RUSUN",
        AdminRusunDetailActivity::class.java, "rusun_id",
        { rusunMonthlyIncome = 1; rusunPendidikan = 1; rusunBPJS = 3; rusunVulnerableMembersBitmask = 3 },
        listOf("Pendapatan Bulanan : > 2.500.000", "Tingkat Pendidikan : SMA atau lebih", "Status BPJS : Tidak terdaftar",
            "Anggota Rentan : Balita/Ibu hamil/Menyusui, Disabilitas/Lansia", "Total Skor : 48"))

    @Test
    fun aCitizenIsRefusedByTheStandInAndAMissingRecordClosesTheDetail() {
        // A citizen account: each list must toast the server's refusal and show the empty state
        // instead of the list.
        login("warga@sinoman.test")
        for ((list, rvId) in listOf(AdminRtlhListActivity::class.java to R.id.recyclerViewRtlh,
                AdminRusunListActivity::class.java to R.id.recyclerViewRusun)) {
            val screen = start(list)
            eventually("Akses hanya untuk admin") { ShadowToast.getTextOfLatestToast() }
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.emptyStateText).visibility)
            assertEquals(View.GONE, screen.findViewById<View>(rvId).visibility)
        }
        login(SUPER)
        for ((detail, key) in listOf(AdminRtlhDetailActivity::class.java to "rtlh_id", AdminRusunDetailActivity::class.java to "rusun_id")) {
            // No record has id 9999, so each detail screen must toast a "tidak ditemukan" message
            // and finish.
            val screen = start(detail, Intent().putExtra(key, 9999))
            waitUntil { screen.isFinishing }
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("tidak ditemukan"))
        }
    }

    @Test
    fun bspsListIsFilteredByTheStandInPerRegionAndARowOpensTheDetail() {
        // Here the filtering is done by the backend through getFilteredBspsPendaftarList; the BSPS
        // households come from its own data.
        val seen = mapOf(SUPER to listOf("Sukiman", "Painem", "Tukiran", "Suparno"), CAMAT to listOf("Sukiman", "Painem", "Tukiran"),
            LURAH to listOf("Sukiman", "Painem", "Tukiran"), DUKUH to listOf("Sukiman", "Painem"))
        lateinit var screen: Activity
        lateinit var rv: RecyclerView
        for ((email, names) in seen) {
            login(email)
            screen = start(AdminBspsListActivity::class.java)
            rv = screen.findViewById(R.id.recyclerViewBsps)
            eventually(names) { rv.texts(R.id.namaText) }
        }
        // rv is the DUKUH screen, the last one visited, which has two rows; the NIK view shows the
        // family card number after "No KK: ".
        assertEquals(listOf("No KK: 3404011234568101", "No KK: 3404011234568102"), rv.texts(R.id.nikText))
        assertEquals("Padukuhan Karangmalang, Kel. Caturtunggal, Kap. Depok", rv.texts(R.id.lokasiText)[0])
        rv.row("Painem").performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(AdminBspsDetailActivity::class.java.name, opened.component?.className)
        // The intent must carry both the BSPS id and the name used for the detail title.
        assertEquals(2 to "Painem", opened.getIntExtra("bsps_id", 0) to opened.getStringExtra("bsps_nama"))
    }

    @Test
    fun bspsListShowsTheRefusalAndPullToRefreshLoadsAgain() {
        login("warga@sinoman.test")
        val screen = start(AdminBspsListActivity::class.java)
        // The list shows the server's message in its empty state, after the "Terjadi kesalahan: "
        // prefix.
        eventually("Terjadi kesalahan: Akses hanya untuk admin") { screen.text(R.id.emptyStateText) }
        // The screen stays open, and the refresh below picks up the new CAMAT token because
        // executeWithToken reads TokenManager on every call.
        login(CAMAT)
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        val t = SystemClock.uptimeMillis()
        // The events make a downward drag from y 50 to 900, long enough for SwipeRefreshLayout to
        // start a refresh on release.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_MOVE to 60f,
                MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f))
            // All events share the same down and event time t, at x = 100.
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        assertTrue(swipe.isRefreshing)
        // The spinner's settle animation ends in View.onAnimationEnd, which the framework calls while drawing
        // frames; Robolectric runs the animation but draws no frames, so deliver that call as a device would.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // onAnimationEnd is invoked by reflection on child 1 of the layout so the refresh can
        // settle.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(swipe.getChildAt(1))
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerViewBsps)
        // After the reload, CAMAT sees three households and the empty-state text is hidden.
        eventually(listOf("Sukiman", "Painem", "Tukiran")) { rv.texts(R.id.namaText) }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.emptyStateText).visibility)
        assertEquals(false, swipe.isRefreshing)
    }

    @Test
    fun bspsDetailShowsTheHouseholdAndItsStatusUpdatesReachTheStandIn() {
        login(LURAH)
        // Id 3 is Tukiran, the third row of the BSPS list above.
        val screen = start(AdminBspsDetailActivity::class.java, Intent().putExtra("bsps_id", 3).putExtra("bsps_nama", "Tukiran"))
        eventually("Tukiran") { screen.text(R.id.namaText) }
        // The header adds the name after "Detail BSPS - ", and a household with no status yet
        // shows "Belum Ada Status".
        assertEquals(listOf("Detail BSPS - Tukiran", "3404011234568103", "Santren", "Caturtunggal", "Depok", "Belum Ada Status"),
            listOf(R.id.titleText, R.id.nikText, R.id.padukuhanText, R.id.kelurahanText, R.id.kapanewonText, R.id.statusBspsText)
                .map { screen.text(it) })
        for ((button, status) in listOf(R.id.sudahMembangunButton to "sudah membangun", R.id.sudahRenovasiButton to "sudah renovasi")) {
            screen.findViewById<View>(button).performClick(); confirm()
            eventually(status) { screen.text(R.id.statusBspsText) }
            assertEquals("Status BSPS berhasil diperbarui menjadi '$status'", ShadowToast.getTextOfLatestToast())
            // The stored status is read back through AdminDataRepository, using the LURAH token
            // still held by TokenManager.
            assertEquals(status, (runBlocking { AdminDataRepository(app).getBspsDetail(3) } as NetworkResult.Success).data.data.status)
        }

        // An unknown id and a missing id extra each show their own error text, in the error layout
        // that replaces the content.
        for ((intent, message) in listOf(Intent().putExtra("bsps_id", 99) to "Data BSPS tidak ditemukan", Intent() to "ID BSPS tidak valid")) {
            val missing = start(AdminBspsDetailActivity::class.java, intent)
            eventually(message) { missing.text(R.id.errorText) }
            assertEquals(View.VISIBLE, missing.findViewById<View>(R.id.errorLayout).visibility)
            assertEquals(View.GONE, missing.findViewById<View>(R.id.contentLayout).visibility)
        }
    }
}
