/*
 * Groups eight area clients that all share one base client, so they use the same base URL, JSON
 * settings and access token flow.
 */
package net.alvetra.trixnity.clientserverapi.client

/** The client-server API of one account, by area. */
class MatrixClientServerApiClientImpl(val baseClient: MatrixClientServerApiBaseClient) {
    val authentication = AuthenticationApiClientImpl(baseClient)
    val users = UserApiClientImpl(baseClient)
    val push = PushApiClientImpl(baseClient)
    val media = MediaApiClientImpl(baseClient)
    val devices = DeviceApiClientImpl(baseClient)
    val keys = KeyApiClientImpl(baseClient)
    val rooms = RoomApiClientImpl(baseClient)
    val sync = SyncApiClientImpl(baseClient)
}
