package ru.brirara

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.brirara.analytics.Analytics

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val analytics = Analytics(app)

    private fun queue() = JSONArray(app.getSharedPreferences("ai_keyboard_events", 0).getString("queue", "[]"))

    @Before
    fun backend() = Backend.start()

    @Test
    fun queuedEventsReachTheBackendAndLeaveTheQueue() {
        analytics.track("onboarding_step", "step" to "try")
        analytics.track("keyboard_enabled")
        val session = queue().getJSONObject(0).getString("session")
        await { analytics.flush(); queue().length() == 0 }
        await { Backend.output.contains("event $session keyboard_enabled {}") }
        assertEquals(true, Backend.output.contains("event $session onboarding_step {\"step\":\"try\"}"))
    }

    @Test
    fun rejectedTokenIsDroppedAndTheEventsWait() {
        Prefs(app).token = "stale"
        analytics.track("keyboard_selected")
        analytics.flush()
        await { Prefs(app).token == null }
        assertEquals(1, queue().length())
        await { analytics.flush(); queue().length() == 0 }
    }
}
