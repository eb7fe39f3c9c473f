/*
 * Returns the GetDevices.Response unchanged, matching a suspend handler that maps a response to
 * itself.
 */
package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.devices.GetDevices

public class GetDevicesResponseIdentity {
    public suspend operator fun invoke(response: GetDevices.Response): GetDevices.Response {
        return response
    }
}
