/*
 * Collects selected startup milestone events from the event bus, adds per-event and cached device
 * and app fields to each, and posts them in batches as JSON to a tracking endpoint. The bus
 * subscription is made when the object is first accessed. Matching events pass through
 * onStartupEvent and trackStartupEvent into a shared pending list, and reportPendingEvents sends
 * that list. Until initialize sets the endpoint URL, events only pile up. Initialize then
 * schedules a flush, and after that each enqueued event triggers a flush.
 */
package com.calletro.plugin.xray.audience

import com.calletro.di.component.ComponentHolder
import com.calletro.eventbus.EventBus
import com.calletro.identityservice.UUIDUtil
import com.calletro.session.SessionStorage
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.calletro.util.server.OkHttpWrapper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import events.Event
import startup.StartupTracker.StartupEvent

object AudienceHelper {
    private var endpointUrl: String? = null

    /**
     * serializeNulls keeps keys whose value is null, such as a missing session id, in the JSON
     * instead of dropping them.
     */
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val headers: Map<String, String> = mapOf("Content-Type" to "application/json")

    /**
     * Startup events whose name is not in this set are ignored by onStartupEvent.
     */
    private val trackedEvents = setOf(
        "app_launched",
        "app_presented",
        "hook_started",
        "hook_ended",
        "app_home_loaded",
    )

    /**
     * Built on the first event and reused afterwards, so these values stay fixed for the life of
     * the process.
     */
    private val buildTimeValues: Map<String, String?> by lazy {
        mapOf(
            "account_id" to AppData.getCrossDomainAccountId(),
            "version_id" to AppData.getProperty("zappVersionId"),
            "app_family" to AppData.getProperty("appFamilyId"),
            "app_name" to OSUtil.getApplicationName(),
            "app_version" to OSUtil.getAppVersion(AppContext.get()),
            "app_sdk_version" to AppData.getProperty("ZappSdkVersion"),
            "app_qb_version" to AppData.getProperty("quick_brick_version"),
            "zapp_platform" to SessionStorage.get("platform"),
            "device_model" to OSUtil.getDeviceModel(),
            "os" to "android",
            "os_version" to OSUtil.getAPIVersion().toString(),
        )
    }

    private val httpClient: OkHttpWrapper by lazy {
        ComponentHolder.getInstance().getNetworkComponent().calletro2Client
    }

    /**
     * Shared between the bus callback and the flush, and only read or changed inside synchronized
     * on this list.
     */
    private val pendingEvents = mutableListOf<Map<String, String?>>()

    init {
        EventBus.getRegistry()
            .subscribe(
                Event.topicFor(StartupEvent::class.java),
                { event -> onStartupEvent(event) },
                StartupEvent::class.java,
                "StartupTracker",
                "default",
                i9.a_2.a(),
            )
    }

    private fun onStartupEvent(event: Event) {
        val startupEvent = event.payload as StartupEvent?
        if (startupEvent != null && startupEvent.name in trackedEvents) {
            trackStartupEvent(startupEvent)
        }
    }

    /**
     * Per-event fields are set first and buildTimeValues is merged after them; the two key sets
     * don't overlap, so nothing is overwritten.
     */
    private fun buildEventBase(): MutableMap<String, String?> {
        val eventData = mutableMapOf<String, String?>(
            "event_uuid" to java.util.UUID.randomUUID().toString(),
            "event_time" to System.currentTimeMillis().toString(),
            "device_installation_uuid" to UUIDUtil.getUUID(),
            "session_id" to SessionStorage.get("session_id"),
            "network_type" to if (APConnectivity.isConnectedToWifi()) "wifi" else "mobile",
        )
        eventData.putAll(buildTimeValues)
        return eventData
    }

    private fun reportPendingEvents() {
        try {
            // The POST runs while the lock is held, so enqueueEvent waits until the request
            // returns. If doPost throws, the catch skips the clear, and the events stay queued for
            // the next flush.
            synchronized(pendingEvents) {
                if (pendingEvents.isEmpty()) return
                // Wrapping the list gives a JSON body of the form {"events":[...]}.
                val payload = EventsPayload(events = pendingEvents)
                val json = gson.toJson(payload)
                val response = httpClient.doPost(endpointUrl, json, headers)

                APLogger.getLogger().debug(
                    "AudienceHelper",
                    "Reported events",
                    mapOf("events" to ArrayList(pendingEvents), "response" to response),
                )
                pendingEvents.clear()
            }
        } catch (e: Exception) {
            APLogger.getLogger().warn("AudienceHelper", "Could Not Report milestone: ${e.message}")
        }
    }

    private fun enqueueEvent(event: Map<String, String?>) {
        synchronized(pendingEvents) {
            pendingEvents.add(event)
            APLogger.getLogger().debug("AudienceHelper", "Event posted", event)
        }
        // If already initialized, flush immediately; otherwise wait for initialize()
        if (endpointUrl != null) {
            reportPendingEvents()
        }
    }

    fun initialize(endpoint: String? = null) {
        // Both null and an empty string fall back to the default URL.
        endpointUrl =
            if (endpoint.isNullOrEmpty()) "https://track.example/events/v1/" else endpoint
        APLogger.debug("AudienceHelper", "Initializing Audience with $endpointUrl")
        i9.a_2.a().b { reportPendingEvents() }
    }

    private fun trackStartupEvent(startupEvent: StartupEvent) {
        val eventData = buildEventBase()
        eventData["event_name"] = startupEvent.name
        // Replaces the base event_time with the startup event's own time. Params are merged last,
        // so they can override any key set before them.
        eventData["event_time"] = startupEvent.time.toString()
        startupEvent.params?.let { eventData.putAll(it) }

        // toMap stores a read-only snapshot rather than the mutable builder map.
        enqueueEvent(eventData.toMap())
    }

    private class EventsPayload(@SerializedName("events") val events: List<Map<String, String?>>)
}
