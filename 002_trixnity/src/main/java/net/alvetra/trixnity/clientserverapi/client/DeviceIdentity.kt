/*
 * Returns the given Device unchanged, matching a suspend (Device) -> Device handler shape.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.devices.Device

public class DeviceIdentity {
    public suspend operator fun invoke(device: Device): Device {
        return device
    }
}
