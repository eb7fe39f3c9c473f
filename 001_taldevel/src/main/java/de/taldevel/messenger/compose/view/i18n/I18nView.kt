/*
 * Declares every user-facing text the views ask for, one method per text. A language is supplied
 * by implementing the interface and making it available where get<I18nView>() looks it up. The
 * shown views call these during composition without keeping the result, so an implementation is
 * asked again on every recomposition. Parameters arrive already formatted, such as full user IDs,
 * URLs through toString and account lists joined beforehand. The exceptions are timelineTyping,
 * which gets a list, and the methods taking enums, which leave the wording for each value to the
 * implementation.
 */
package de.taldevel.messenger.compose.view.i18n

import de.taldevel.messenger.compose.view.common.FilePickerType
import net.alvetra.trixnity.core.model.events.m.room.HistoryVisibilityEventContent.HistoryVisibility
import net.alvetra.trixnity.core.model.events.m.room.JoinRulesEventContent.JoinRule

/**
 * All user-facing texts of the app. Views get an instance from DI and call one method per text;
 * methods with parameters fill the given values into the text.
 */
interface I18nView {
    /**
     * The order is mostly alphabetical but not strictly; the createProfile, registerAccount and
     * selectProfile texts sit before devicesSettings. Find a text by its name, not its position.
     */
    fun accountSetupWizardExplanation(): String
    fun accountSetupWizardFinish(): String
    fun accountSetupWizardReady(): String
    fun accountSetupWizardTitle(): String
    /**
     * appName is filled into the text, so the implementation decides where it goes.
     */
    fun accountAboutTheApp(appName: String): String
    fun accountCloseProfile(): String
    fun accountCreateNewRoom(): String
    fun accountMoreSettings(): String
    fun accountSelectAccount(): String
    fun accountSendLogs(): String
    fun accountsOverviewAddAccount(): String
    fun accountsOverviewTitle(): String
    fun addMatrixAccountAlreadyAdded(userId: String): String
    /**
     * Serves both as the login step's title and as the password form's button label, so one change
     * affects both.
     */
    fun addMatrixAccountLogin(): String
    /**
     * Receives the SSO provider's name, or the literal "SSO" when the provider has none.
     */
    fun addMatrixAccountLoginWith(providerName: String): String
    fun addMatrixAccountNoServer(server: String): String
    fun addMatrixAccountPassword(): String
    fun addMatrixAccountSearchingServer(): String
    fun addMatrixAccountServer(): String
    /**
     * Receives the discovered server's base URL, already turned into a string with toString.
     */
    fun addMatrixAccountServerFound(baseUrl: String): String
    fun addMatrixAccountTitle(): String
    /**
     * Despite its prefix, it also labels the user name field on the registration form.
     */
    fun addMatrixClientMatrixUsername(): String
    fun addMembers(): String
    fun addMembersInvite(): String
    fun anErrorHasOccurred(): String
    fun appearanceAccentColorDefault(): String
    fun appearanceAccentColorHeading(): String
    fun appearanceHighContrastExplanation(): String
    fun appearanceHighContrastHeading(): String
    fun appearanceSizeHeading(): String
    fun appearanceSizeLarge(): String
    fun appearanceSizeNormal(): String
    fun appearanceSizeSmall(): String
    fun appearanceThemeDarkExplanation(): String
    fun appearanceThemeDarkHeading(): String
    fun appearanceThemeDefaultExplanation(): String
    fun appearanceThemeDefaultHeading(): String
    fun appearanceThemeHeading(theme: String): String
    fun appearanceThemeLightExplanation(): String
    fun appearanceThemeLightHeading(): String
    fun appInfoImprint(): String
    fun appInfoLicenses(): String
    fun appInfoPrivacy(): String
    fun appInfoVersion(version: String): String
    fun avatarCutterHeading(): String
    fun ban(): String
    fun block(): String
    fun blockedContactDescription(): String
    fun blockedContactsNone(): String
    fun cancelVerification(): String
    fun chatJoinRule(): String
    fun commonAudio(): String
    /**
     * The common texts are shared across views; changing one changes it wherever it is used.
     */
    fun commonBack(): String
    /**
     * Among other places, it is the dismiss button of the account removal dialog.
     */
    fun commonCancel(): String
    fun commonCancelled(): String
    fun commonClose(): String
    fun commonCollapse(): String
    fun commonContextMenu(): String
    fun commonDeleted(): String
    fun commonExpand(): String
    fun commonHidePassword(): String
    fun commonImage(): String
    fun commonNext(): String
    fun commonOk(): String
    /**
     * Shared by the removal dialog's confirm button and the per-account remove buttons on the
     * initialization failure screen.
     */
    fun commonRemove(): String
    fun commonRename(): String
    /**
     * The retry button on the initialization failure screen, which retries every account at once.
     */
    fun commonRetry(): String
    fun commonSave(): String
    fun commonSettings(): String
    fun commonShowPassword(): String
    fun commonSuccess(): String
    fun commonUnknown(): String
    fun commonVideo(): String
    fun commonWaiting(): String
    fun commonWarning(): String
    fun commonZoomIn(): String
    fun commonZoomOut(): String
    fun createGroupAction(): String
    fun createGroupEncrypted(): String
    fun createGroupHistoryVisibility(): String
    fun createGroupMembers(): String
    fun createGroupName(): String
    fun createGroupTitle(): String
    fun createProfileAction(): String
    fun createProfileHeader(): String
    fun createProfileSelectName(): String
    fun createProfileNameExists(): String
    /**
     * The registration form's submit button text.
     */
    fun registerAccountAction(): String
    /**
     * Both the registration screen's header and the register button on the wizard's server step.
     */
    fun registerAccountHeader(): String
    /**
     * The registration form's server field label, separate from addMatrixAccountServer, which
     * labels the wizard's field.
     */
    fun registerAccountServer(): String
    fun selectProfileHeader(): String
    fun devicesSettingsRemoveConfirmation(name: String): String
    fun devicesSettingsThisDevice(): String
    fun devicesSettingsVerify(name: String): String
    fun deviceVerification(): String
    fun deviceVerificationTitle(): String
    fun exportRoom(): String
    /**
     * path arrives as a ready-made string to be placed in the text.
     */
    fun exportRoomDone(path: String): String
    fun exportRoomNoDestination(): String
    fun exportRoomSelectDestination(): String
    fun exportRoomStart(): String
    fun exportRoomTargetCsv(): String
    fun exportRoomTargetPlainText(): String
    fun externalLogin(providerName: String): String
    fun fileOverlayPdfPageDescriptor(pageIndex: Int): String
    fun fileOverlayPreviewNotSupported(): String
    /**
     * Takes the picker type itself, so one method covers every FilePickerType constant, including
     * the two capture types.
     */
    fun filePickerType(type: FilePickerType): String
    fun forgetRoom(): String
    fun forgetRoomWarningHeader(): String
    /**
     * isDirect lets one method word the warning differently for a direct chat and a group.
     */
    fun forgetRoomWarningMessage(roomName: String, isDirect: Boolean): String
    /**
     * getExplanation calls this with isEncrypted false and getExplanationWhenEncrypted with true,
     * so each visibility needs two wordings.
     */
    fun historyVisibilityExplanation(visibility: HistoryVisibility, isEncrypted: Boolean): String
    /**
     * Reached through getStateName, which passes the visibility straight through.
     */
    fun historyVisibilityName(visibility: HistoryVisibility): String
    fun inputAreaAttachmentButton(): String
    fun inputAreaEmojis(): String
    fun inputAreaNoPermissionToSend(): String
    fun inputAreaPlaceholder(): String
    fun inputAreaSend(): String
    /**
     * Reached through JoinRule.getExplanation, which passes the rule itself.
     */
    fun joinRuleExplanation(joinRule: JoinRule): String
    /**
     * Reached through JoinRule.getStateName.
     */
    fun joinRuleName(joinRule: JoinRule): String
    fun knockExplanation(): String
    fun knockLabel(): String
    fun knockRequest(): String
    /**
     * Receives the initializing accounts' full IDs, already joined with ", ", not a list.
     */
    fun matrixClientInitialization(accounts: String): String
    /**
     * Shown as the failure screen's heading in the titleMedium style.
     */
    fun matrixClientInitializationFailure(): String
    fun messageActionCopy(): String
    fun messageActionDelete(): String
    fun messageActionEdit(): String
    fun messageActionReply(): String
    fun messageActionShare(): String
    fun messageBubbleEdited(): String
    fun messageBubbleRead(): String
    fun messageBubbleSent(): String
    fun messageContentDownloadCompleted(): String
    fun messageContentNoDecryption(): String
    fun messageContentWaitForKeys(): String
    fun notificationInvite(): String
    fun notificationNewMessage(): String
    fun notificationSettingsAll(): String
    fun notificationSettingsDirectChats(): String
    fun notificationSettingsGroups(): String
    fun notificationSettingsPlatformEnablePermissionsWarning(): String
    fun notificationsSettingsPlatform(): String
    fun notUnbannable(): String
    /**
     * A separate method from commonOk; the two can differ, so change the one the view actually
     * calls.
     */
    fun ok(): String
    fun presenceOffline(): String
    fun presenceOnline(): String
    fun presenceUnavailable(): String
    fun privacySettingsReadReceipts(): String
    fun privacySettingsReadReceiptsExplanation(): String
    fun privacySettingsTypingNotifications(): String
    fun privacySettingsTypingNotificationsExplanation(): String
    fun profileSettingsChangeAvatar(): String
    fun profileSettingsDisplayName(): String
    fun reactMessage(): String
    fun redoSelfVerification(): String
    /**
     * Receives the full Matrix ID of the account being removed.
     */
    fun removeMatrixAccountTitle(userId: String): String
    /**
     * The body of the removal dialog, shown above any error line and progress bar.
     */
    fun removeMatrixAccountWarning(): String
    fun roomEnableEncryptionWarningConfirmation(): String
    fun roomHeaderUserIsBlocked(): String
    fun roomListAccountNotVerifiedIcon(): String
    fun roomListAccountNotVerifiedMessage(userId: String): String
    fun roomListArchived(): String
    fun roomListFetchByName(): String
    fun roomListInvitation(): String
    fun roomListInviteAccept(): String
    fun roomListInviteReject(): String
    fun roomListKnockPending(): String
    fun roomListKnockWithdraw(): String
    fun roomListSearchFilter(): String
    fun roomListSyncErrorAccounts(accounts: String): String
    fun roomListSyncErrorNoConnection(): String
    fun roomListSyncErrorNoInternet(): String
    fun roomListSyncErrorSendMessages(): String
    fun roomSettings(): String
    fun roomSettingsAlias(): String
    fun roomSettingsAliasPlaceholder(): String
    fun roomSettingsCannotChange(): String
    fun roomSettingsEnableEncryptionWarningMessageChat(): String
    fun roomSettingsEnableEncryptionWarningMessageGroup(): String
    fun roomSettingsEnableEncryptionWarningTitleChat(): String
    fun roomSettingsEnableEncryptionWarningTitleGroup(): String
    fun roomSettingsLeave(): String
    fun roomSettingsLeaveWarningMessage(): String
    fun roomSettingsLeaveWarningTitle(): String
    fun roomSettingsMemberInvited(): String
    fun roomSettingsMute(): String
    fun roomSettingsRoomName(): String
    fun roomSettingsRoomNameCannotChange(): String
    fun roomSettingsRoomNamePlaceholder(): String
    fun roomSettingsRoomTopic(): String
    fun roomSettingsRoomTopicCannotChange(): String
    fun roomSettingsRoomTopicPlaceholder(): String
    fun searchGroupNotFound(): String
    fun searchGroupSearch(): String
    fun searchGroupTitle(): String
    fun settingsAppearance(): String
    fun settingsBlockedContacts(): String
    fun settingsDevices(): String
    fun settingsNotifications(): String
    fun settingsPrivacy(): String
    fun settingsProfile(): String
    fun selfVerificationAlreadyVerified(): String
    fun selfVerificationHelp(): String
    fun selfVerificationLater(): String
    fun selfVerificationMethodDevice(): String
    fun selfVerificationMethodPassphrase(): String
    fun selfVerificationMethodRecoveryKey(): String
    fun selfVerificationMethodsTitle(): String
    fun selfVerificationNewRecoveryKey(): String
    fun selfVerificationPassphrase(): String
    fun selfVerificationPassphraseTitle(): String
    fun selfVerificationRecoveryKey(): String
    fun selfVerificationRecoveryKeyTitle(): String
    fun selfVerificationReset(): String
    fun selfVerificationResetAccept(): String
    fun selfVerificationResetWarning(): String
    fun selfVerificationTitle(): String
    fun selfVerificationUnlockFailed(): String
    fun selfVerificationVerifiedTitle(): String
    fun shareDataTitle(): String
    fun syncInitial(): String
    fun timelineElementMetadataHistory(): String
    fun timelineElementMetadataReadersAndReactions(): String
    fun timelineElementMetadataReadersAndReactionsNone(): String
    fun timelineElementMetadataRelationPath(): String
    fun timelineElementMetadataRelationToElement(): String
    fun timelineElementMetadataRelationToElementBackTo(): String
    /**
     * date and time arrive as separate strings, so their order and any joining words belong to the
     * text.
     */
    fun timelineElementMetadataSent(date: String, time: String): String
    fun timelineElementMetadataTitle(): String
    fun timelineElementMetadataUserInfoTooltipReactions(reactions: String): String
    fun timelineEncryptionEnabled(user: String): String
    /**
     * Takes the new visibility itself alongside the user, so the implementation words each value.
     */
    fun timelineHistoryVisibility(user: String, visibility: HistoryVisibility): String
    fun timelineMessageDeleted(): String
    fun timelineRoomName(user: String, name: String): String
    fun timelineScrollToEnd(): String
    /**
     * The only method taking a list; joining the names and choosing the wording for one or many
     * users is up to the implementation.
     */
    fun timelineTyping(users: List<String>): String
    fun uiaActionConfirmationChoose(): String
    fun uiaActionConfirmationTitle(): String
    fun uiaDummyTitle(): String
    fun uiaEmailIdentityAddress(): String
    fun uiaEmailIdentityLinkSent(email: String): String
    fun uiaEmailIdentitySend(): String
    fun uiaEmailIdentityTitle(): String
    fun uiaFallbackAwaiting(): String
    fun uiaFallbackDone(): String
    fun uiaFallbackExplanation(): String
    fun uiaFallbackOpen(): String
    fun uiaFallbackTitle(): String
    fun uiaMsisdnCode(): String
    fun uiaMsisdnCountry(): String
    fun uiaMsisdnPhoneNumber(): String
    fun uiaMsisdnSend(): String
    fun uiaMsisdnTitle(): String
    fun uiaMsisdnWrongCode(): String
    /**
     * Also the placeholder of the registration form's password field.
     */
    fun uiaPasswordPasswordLabel(): String
    fun uiaPasswordTitle(): String
    fun uiaRegistrationTokenAddToken(): String
    fun uiaRegistrationTokenTitle(): String
    /**
     * stage arrives as a plain string, not an enum, so an implementation has to handle names it
     * does not know.
     */
    fun uiaStageName(stage: String): String
    fun uiaStepNotCompleted(): String
    fun unbannable(): String
    fun unblockContactDescription(): String
    fun uploadFileErrorFileListEmpty(): String
    fun uploadFileErrorNotPasteable(): String
    fun uploadFileErrorTitle(): String
    fun uploadFileErrorUnknown(): String
    fun userProfileBan(): String
    fun userProfileBlock(): String
    fun userProfileKick(): String
    fun userProfileRole(): String
    fun userProfileRoleAdministrator(): String
    fun userProfileRoleModerator(): String
    fun userProfileRoleUser(): String
    fun userProfileUnban(): String
    fun userProfileUnblock(): String
    fun userSearchLabel(): String
    fun userSearchNotFound(): String
    fun userVerification(): String
    fun userVerificationDone(): String
    fun userVerificationNotSuccessful(): String
    fun userVerificationOtherDevice(): String
    fun userVerificationRequest(name: String): String
    fun userVerificationStarted(name: String): String
    fun userVerificationSuccess(): String
    fun userVerificationSuccessMessage(): String
    /**
     * verificationType is a ready-made string, as in verificationRejected and verificationTimeout.
     */
    fun verificationCancelled(verificationType: String): String
    fun verificationEmojiComparison(): String
    /**
     * These six texts cover each pair of level and state. The verification icons pick them, and
     * each serves as both tooltip and content description.
     */
    fun verificationIconDeviceNeutral(): String
    fun verificationIconDeviceNotVerified(): String
    fun verificationIconDeviceVerified(): String
    fun verificationIconUserNeutral(): String
    fun verificationIconUserNotVerified(): String
    fun verificationIconUserVerified(): String
    fun verificationMatch(): String
    fun verificationMethodSas(): String
    fun verificationNotMatch(): String
    fun verificationNumberComparison(): String
    fun verificationRejected(verificationType: String): String
    fun verificationStartEmoji(): String
    fun verificationSuccess(): String
    fun verificationTimeout(verificationType: String): String
    fun verificationWait(): String
}
