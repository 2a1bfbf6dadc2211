/*
 * Robolectric tests of the geofence rules, run against a harness rule that holds four stop places
 * and a local backend. Each test moves the simulated device between fixed coordinates, then checks
 * the full refreshes, fetches, posted transitions and stored statuses that result. Some tests stop
 * and restart the backend through backendDown to make refreshes or posts fail, and they wait real
 * time with Thread.sleep for dwell delays and backoffs. Others write the store or preferences
 * directly (an aged geoReload, a spent failure count, a legacy entry) and check how the code reads
 * them back.
 */
package com.dalvanex.geofence

import android.content.Context
import app.geofence.FetchGeofencesResponseItem
import app.geofence.GeofenceLogger
import app.geofence.LogLevel
import geofencebackend.GeofenceBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class GeofenceRulesTest {
    /**
     * Places give lonlat as [lon, lat], while the fields below are lat-to-lon pairs. Quick dwells
     * after 1 s and always posts its enter and exit, the plain places wait 3600 s to dwell, and
     * gate always posts its enter.
     */
    @get:Rule
    val harness = GeofenceHarness(
        GeofenceHarness.places(
            """{"key": "quick", "type": "stop", "lonlat": [-87.6300, 41.8800], "radius": 100, "dwell_delay": 1, "always_send_enter": true, "always_send_exit": true}""",
            """{"key": "plain-1", "type": "stop", "lonlat": [-87.6200, 41.8850], "radius": 100, "dwell_delay": 3600}""",
            """{"key": "plain-2", "type": "stop", "lonlat": [-87.6450, 41.8780], "radius": 100, "dwell_delay": 3600}""",
            """{"key": "gate", "type": "stop", "lonlat": [-87.6350, 41.8700], "radius": 100, "dwell_delay": 3600, "always_send_enter": true}""",
        )
    )
    /**
     * Out is outside every 100 m radius; for example, it lies 0.009° of latitude, about 1 km,
     * south of plain1.
     */
    private val out = 41.8760 to -87.6200
    private val quick = 41.8800 to -87.6300
    private val plain1 = 41.8850 to -87.6200
    private val plain2 = 41.8780 to -87.6450
    private val gate = 41.8700 to -87.6350

    private fun moveTo(place: Pair<Double, Double>) = harness.moveTo(place.first, place.second)

    /**
     * The suffix match skips the timestamp, level and tag prefix that each log line carries.
     */
    private fun refreshes() = GeofenceLogger.getLogs().count { it.endsWith("Running full refresh") }

    /** The backend goes down; the returned function brings it back on the same port. */
    private fun backendDown(): () -> Unit {
        // The port is kept so that the restarted backend answers at the endpoint the code already
        // uses.
        val port = URI(harness.backend.endpoint).port
        harness.backend.stop()
        return { harness.backend = GeofenceBackend(GeofenceHarness.places(), port) }
    }

    @Test
    fun refreshesWithoutAGeoReloadOutsideItAndWhenItIsOlderThan12HoursKeepingEnteredGeofences() {
        harness.start()
        moveTo(out)
        moveTo(plain1) // inside the fresh geoReload: no refresh
        moveTo(plain1)
        // This enter time is kept to show that the later refresh keeps plain-1 entered instead of
        // entering it again.
        val entered = harness.stored("plain-1").enterStatus.occurredAt
        // Moving createdAt back 13 hours makes the geoReload older than 12 hours, so the next move
        // runs a full refresh even though it is still inside.
        val geoReload = harness.stored("geoReload").apply { createdAt = System.currentTimeMillis() - 13 * 3_600_000L }
        GeofenceStore(harness.application).putGeofence("geoReload", geoReload)
        moveTo(plain1)
        assertEquals(entered, harness.stored("plain-1").enterStatus.occurredAt)
        assertEquals(listOf("enter" to "plain-1"), harness.transitions())
        harness.moveTo(41.9500, -87.6200) // 7 km north: outside the 5 km geoReload
        // The fetches come from out (41.876), from the refresh of the aged geoReload at plain1
        // (41.885) and from 41.95. The two earlier moves to plain1 fetched nothing.
        assertEquals(listOf("41.876", "41.885", "41.95"), harness.backend.fetches.map { it["lat"] })
    }

    @Test
    fun optionalFieldsThatTheBackendSendsAsNullStayUnset() {
        val item = JSONObject("""{"key": "k", "type": "stop", "lonlat": [-87.63, 41.88], "radius": 100, "name": null, "place_id": null}""")
        val geofence = FetchGeofencesResponseItem(item).toGeofence()
        assertEquals(listOf(null, null), listOf(geofence.name, geofence.placeId))
    }

    @Test
    fun failedRefreshBacksOffBeforeTheNextTry() {
        harness.start()
        val backendUp = backendDown()
        moveTo(out)
        // This move comes right after the failed refresh, inside its backoff, so no second refresh
        // runs.
        moveTo(out)
        assertEquals(1, refreshes())

        backendUp()
        // After 2 s the backoff is over, so a second refresh runs; the new backend records only
        // that fetch.
        Thread.sleep(2000)
        moveTo(out)
        assertEquals(2, refreshes())
        assertEquals(1, harness.backend.fetches.size)
    }

    /** Two ticks in a row do not dwell; one a second later does. */
    private fun assertDwellsASecondAfterEntering(place: Pair<Double, Double>, id: String) {
        // The first move enters and the second comes too soon, so dwellStatus.occurredAt stays
        // null; only the move after the 1 s sleep can dwell.
        moveTo(place)
        moveTo(place)
        assertNull(harness.stored(id).dwellStatus.occurredAt)
        Thread.sleep(1000)
        moveTo(place)
        harness.await("dwell posted") { harness.posted("dwell").isNotEmpty() }
    }

    @Test
    fun dwellWaitsTheGeofencesDelayInSeconds() {
        harness.start()
        assertDwellsASecondAfterEntering(quick, "quick")
    }

    @Test
    fun dwellDelayDebugOverrideIsInMilliseconds() {
        // If the override were read as seconds, plain-1 would need 1500 s and could not dwell
        // within the test.
        harness.start("debugOverrideDwellDelay" to 1500.0)
        assertDwellsASecondAfterEntering(plain1, "plain-1")
    }

    @Test
    fun leavingBeforeTheDwellIsSeenPostsTheExitButNoDwell() {
        harness.start()
        moveTo(quick)
        Thread.sleep(1000)
        // Quick's 1 s has passed, but no tick saw it inside after that, so no dwell is logged; the
        // exit is still posted because quick always sends it.
        moveTo(out)
        assertFalse(GeofenceLogger.getLogs().any { it.endsWith("Dwelled in geofence: 'quick'") })
        harness.await("exit posted") { harness.posted("exit").isNotEmpty() }
    }

    @Test
    fun exitIsPostedOnlyWhenAlwaysSentOrAfterAPostedDwell() {
        harness.start("debugOverrideDwellDelay" to 0.0)
        // With a delay of 0, a single tick inside still gives no dwell, so plain-1's exit is
        // skipped: it neither always sends an exit nor posted a dwell.
        moveTo(plain1)
        moveTo(out)
        moveTo(out)
        assertTrue(harness.stored("plain-1").exitStatus.submitSkippedAt != null)
        assertEquals(listOf("enter" to "plain-1", "exit" to "plain-1"), harness.transitions())

        moveTo(plain2)
        // The second tick dwells and posts, so the following exit is posted too. No enters are
        // posted, because neither plain place always sends them.
        moveTo(plain2)
        harness.await("dwell posted") { harness.stored("plain-2").dwellStatus.submitSuccessAt != null }
        moveTo(out)
        harness.await("exit posted") { harness.posted("exit").isNotEmpty() }
        assertEquals(listOf("dwell", "exit"), harness.backend.posts.map { it.first })
        assertEquals(listOf(-87.645, -87.645), harness.backend.posts.map { it.second.getDouble("geofence_lon") })
    }

    @Test
    fun failedPostsRetryAfterTheirBackoffAndResetAfterTheLastAttempt() {
        harness.start()
        moveTo(out)
        val backendUp = backendDown()
        moveTo(gate)
        // Gate always sends its enter, so the post to the stopped backend fails once.
        harness.await("enter failed") { harness.stored("gate").enterStatus.submitFailureCount == 1 }
        val attempt = harness.stored("gate").enterStatus.submitLastAttemptAt!!
        // This move falls inside the backoff, so there is no new attempt: the count and the
        // attempt time stay the same.
        moveTo(gate)
        assertEquals(1, harness.stored("gate").enterStatus.submitFailureCount)
        assertEquals(attempt, harness.stored("gate").enterStatus.submitLastAttemptAt)

        backendUp()
        // The sleep waits until 2 s after the failed attempt, the backoff the test expects after
        // one failure.
        Thread.sleep(maxOf(0, attempt + 2000 - System.currentTimeMillis()))
        moveTo(gate)
        harness.await("enter posted") { harness.stored("gate").enterStatus.submitSuccessAt != null }
        assertEquals(1, harness.posted("enter").size)

        val spent = harness.stored("gate").apply {
            // A failure count of 13 with an old attempt time stands for a geofence whose attempts
            // are spent. The next move resets all three statuses to empty instead of retrying.
            enterStatus = GeofenceEventStatus(occurredAt = System.currentTimeMillis(), submitLastAttemptAt = attempt, submitFailureCount = 13)
        }
        GeofenceStore(harness.application).putGeofence("gate", spent)
        moveTo(gate)
        val reset = harness.stored("gate")
        assertEquals(List(3) { GeofenceEventStatus.empty() }, listOf(reset.enterStatus, reset.dwellStatus, reset.exitStatus))
    }

    @Test
    fun storeReadsALegacyEnteredAtInSecondsAsTheEnterTime() {
        // The legacy shape uses id, latitude, longitude and enteredAt in seconds; the store reads
        // 1_700_000_000 s as 1_700_000_000_000 ms.
        val legacy = JSONObject().put("id", "old").put("type", "stop").put("latitude", 41.88)
            .put("longitude", -87.63).put("radius", 100.0).put("enteredAt", 1_700_000_000)
        // commit() writes synchronously, so the store sees the entry when it reads.
        harness.application.getSharedPreferences("DalvaNexGeofence", Context.MODE_PRIVATE).edit()
            .putString("dalvanex.geofence.store", JSONObject().put("old", legacy).toString()).commit()

        val geofence = GeofenceStore(harness.application).getGeofence("old")!!
        assertEquals(1_700_000_000_000L, geofence.enterStatus.occurredAt)
        assertEquals(GeofenceEventStatus.empty(), geofence.exitStatus)
    }

    @Test
    fun loggerKeepsNonDebugLinesAndCutsThemFrom400To200() {
        GeofenceLogger.init(harness.application)
        GeofenceLogger.clear()
        // DEBUG lines are not kept, so the 400 info lines that follow fill the log to exactly 400.
        GeofenceLogger.log(LogLevel.DEBUG, "not kept")
        repeat(400) { GeofenceLogger.info("line $it") }
        assertEquals(400, GeofenceLogger.getLogs().size)
        assertFalse(GeofenceLogger.getLogs().any { it.endsWith("not kept") })

        GeofenceLogger.info("line 400")
        val logs = GeofenceLogger.getLogs()
        assertEquals(200, logs.size)
        assertTrue(logs.first().matches(Regex("""\[\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ] \[INFO] \[GeofenceRulesTest\.\w+] line 201""")))
        assertTrue(logs.last().endsWith("line 400"))
    }
}
