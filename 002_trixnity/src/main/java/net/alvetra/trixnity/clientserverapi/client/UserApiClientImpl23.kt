package net.alvetra.trixnity.clientserverapi.client

import net.alvetra.trixnity.clientserverapi.model.users.SetFilter

/** Returns the decoded [SetFilter.Response] unchanged. */
class UserApiClientImpl23() {
  /**
   * Identity step: the decoded SetFilter.Response is returned as received, not copied.
   */
  suspend operator fun invoke(response: SetFilter.Response) = response
}
