/*
 * Registers the device and sends telemetry events to the remote API, both keyed by the stored
 * device id. Each public call wraps the id lookup and the request in runCatching, so storage or
 * network failures never reach callers. The platform and OS strings sent at registration come from
 * Build fields.
 */
package com.zendelix.app.data.repository

import android.os.Build
import com.zendelix.app.data.local.SettingsStore
import com.zendelix.app.data.remote.ApiService
import com.zendelix.app.data.remote.apiCall
import com.zendelix.app.data.remote.dto.DeviceRegisterRequest
import com.zendelix.app.data.remote.dto.TelemetryBatchRequest
import com.zendelix.app.data.remote.dto.TelemetryEventDto
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import java.util.Locale

class TelemetryRepository(
    private val api: ApiService,
    private val settingsStore: SettingsStore,
) {
    /**
     * Parser passed to apiCall; ignoreUnknownKeys lets extra JSON fields decode without error.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun registerDevice() {
        // A null or throwing id lookup returns before any request is made.
        val id = runCatching { settingsStore.deviceId() }.getOrNull() ?: return
        runCatching {
            apiCall(json) {
                // The device label trims outer spaces and keeps at most 120 characters.
                api.registerDevice(
                    DeviceRegisterRequest(
                        id,
                        detectPlatform(),
                        "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(120),
                        detectOsVersion(),
                        "1.5.0",
                        24,
                        "test",
                    ),
                )
            }
        }
    }

    // Huawei/Honor devices and builds reporting Harmony are treated as HarmonyOS.
    private fun detectPlatform(): String {
        // Locale.ROOT keeps matching independent of the device language.
        val brand = (Build.BRAND + Build.MANUFACTURER).lowercase(Locale.ROOT)
        return when {
            brand.contains("huawei") || brand.contains("honor") -> "harmony"
            Build.DISPLAY.lowercase(Locale.ROOT).contains("harmony") -> "harmony"
            Build.VERSION.RELEASE.contains("Harmony", ignoreCase = true) -> "harmony"
            else -> "android"
        }
    }

    /**
     * For example, release "14" yields "Android 14" or "HarmonyOS (Android 14)", capped at 32
     * characters.
     */
    private fun detectOsVersion(): String {
        val android = Build.VERSION.RELEASE
        return if (detectPlatform() == "harmony") {
            "HarmonyOS (Android $android)".take(32)
        } else {
            "Android $android".take(32)
        }
    }

    suspend fun track(name: String, payload: JsonObject? = null) {
        // Unlike registerDevice, a missing id still sends the event, with a null id.
        val id = runCatching { settingsStore.deviceId() }.getOrNull()
        // Each call sends a batch of exactly one event.
        runCatching {
            apiCall(json) {
                api.sendTelemetry(
                    TelemetryBatchRequest(
                        id,
                        "1.5.0",
                        listOf(
                            TelemetryEventDto(
                                name = name,
                                payload = payload,
                            ),
                        ),
                    ),
                )
            }
        }
    }
}
