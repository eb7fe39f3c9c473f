package net.alvetra.trixnity.clientserverapi.client

/** Returns the decoded response unchanged. */
class UserApiClientImpl25() {
  /**
   * Identity step: the decoded Unit body passes through unchanged to the caller.
   */
  suspend operator fun invoke(response: Unit) = response
}
