/*
 * Exports two stations with three devices on USB, MQTT and Bluetooth to JSON, then merges that
 * JSON into a directory that already has one of the stations, and checks which ids, names and
 * configs win. A file with no stations must throw IllegalArgumentException.
 */
package com.melvira.tdlogger.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StationConfigCodecTest {
    private val usb = DeviceConfig(DeviceChannel.USB, "/dev/bus/usb/001/002")
    private val cloud = DeviceConfig(DeviceChannel.MQTT, "860000000000001", "user", "secret", "1234")

    private val exported = listOf(
        Station("s1", "北坡", "坡顶", 39.915, 116.404, 50.0, listOf(
            DeviceEntry("d1", "主机", "DL800", usb, 100L),
            DeviceEntry("d2", "4G 机", "dl300", cloud, 200L),
        )),
        Station("s2", "河谷", devices = listOf(DeviceEntry("d3", "备机", "dl800", DeviceConfig(DeviceChannel.BT, "AA:BB")))),
    )

    @Test
    fun exportThenMergeIntoAnotherDirectory() {
        val json = StationConfigCodec.export(exported, "2026-12-16T10:00:00+08:00")
        val root = JSONObject(json)
        assertEquals(2, root.getJSONArray("stations").length())
        // Devices are exported as their own top-level array next to stations, three in all.
        assertEquals(3, root.getJSONArray("devices").length())

        // the other directory already has 北坡 with the USB device under an old name
        val existing = listOf(Station("x1", "北坡", "", null, null, null, listOf(DeviceEntry("old", "旧名", "dl800", usb))))
        val (merged, summary) = StationConfigCodec.merge(json, existing)
        // The summary's text must report one new station, which is 河谷.
        assertEquals(ImportSummary(1, 1, 2, 1), summary)
        assertTrue(summary.text.contains("新建站点 1"))

        val north = merged.first { it.name == "北坡" }
        // Stations are matched by name: the existing id x1 stays, while the description and
        // coordinates come from the file.
        assertEquals("x1", north.id)
        assertEquals("坡顶", north.description)
        assertEquals(39.915, north.latitude!!, 1e-9)
        val renamed = north.devices.first { it.config.channel == DeviceChannel.USB }
        // The USB device is matched by its config: it keeps the old id and takes the imported
        // name.
        assertEquals("old", renamed.id)
        assertEquals("主机", renamed.name)
        val mqtt = north.devices.first { it.config.channel == DeviceChannel.MQTT }
        // The MQTT config comes through whole, credentials included, and the model keeps the
        // file's lowercase spelling.
        assertEquals(cloud, mqtt.config)
        assertEquals("dl300", mqtt.model)

        val valley = merged.first { it.name == "河谷" }
        assertEquals(DeviceConfig(DeviceChannel.BT, "AA:BB"), valley.devices.single().config)
    }

    @Test(expected = IllegalArgumentException::class)
    fun fileWithoutStationsIsRefused() {
        StationConfigCodec.merge("{\"app\":\"TDLogger\"}", emptyList())
    }
}
