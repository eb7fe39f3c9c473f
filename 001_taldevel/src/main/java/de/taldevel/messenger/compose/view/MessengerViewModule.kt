/*
 * Builds the Koin module that binds each UI text, theme and view contract to a default
 * implementation, one singleton per contract. Each binding is registered under its interface type,
 * so callers look up the interface: composables through the `DI` local, as `get<I18nView>()` does,
 * and the notification code through `messenger.di`. An instance is made on its first lookup and
 * then reused for as long as that Koin instance lives. Only the two selector bindings take
 * constructor arguments: lists of element views built in place rather than looked up in the
 * container.
 */
package de.taldevel.messenger.compose.view

import de.taldevel.messenger.compose.view.common.FilePickerTypeSelectionView
import de.taldevel.messenger.compose.view.common.FilePickerTypeSelectionViewImpl
import de.taldevel.messenger.compose.view.room.timeline.SendAttachmentSendButtonView
import de.taldevel.messenger.compose.view.room.timeline.SendAttachmentSendButtonViewImpl
import de.taldevel.messenger.compose.view.room.timeline.SendAttachmentTitleView
import de.taldevel.messenger.compose.view.room.timeline.SendAttachmentTitleViewImpl
import de.taldevel.messenger.compose.view.room.timeline.SendAttachmentView
import de.taldevel.messenger.compose.view.room.timeline.SendAttachmentViewImpl
import de.taldevel.messenger.compose.view.room.timeline.element.details.ElementDetailsViewSelector
import de.taldevel.messenger.compose.view.room.timeline.element.details.ElementDetailsViewSelectorImpl
import de.taldevel.messenger.compose.view.room.timeline.element.details.ImageTimelineElementDetailsView
import de.taldevel.messenger.compose.view.room.timeline.element.details.PdfTimelineElementDetailsView
import de.taldevel.messenger.compose.view.room.timeline.element.message.AudioRoomMessageTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.message.FileBasedRoomMessageTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.message.FileBasedRoomMessageTimelineElementViewImpl
import de.taldevel.messenger.compose.view.room.timeline.element.message.FileRoomMessageTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.message.ImageRoomMessageTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.message.VideoRoomMessageTimelineElementView
import de.taldevel.messenger.compose.view.sharing.ShareDataView
import de.taldevel.messenger.compose.view.sharing.ShareDataViewImpl
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.i18n.I18nViewImpl
import de.taldevel.messenger.compose.view.room.settings.*
import de.taldevel.messenger.compose.view.theme.ThemeComponents
import de.taldevel.messenger.compose.view.theme.ThemeComponentsImpl
import de.taldevel.messenger.compose.view.theme.ThemeHighContrastDarkColorScheme
import de.taldevel.messenger.compose.view.theme.ThemeHighContrastDarkColorSchemeImpl
import de.taldevel.messenger.compose.view.theme.ThemeHighContrastLightColorScheme
import de.taldevel.messenger.compose.view.theme.ThemeHighContrastLightColorSchemeImpl
import de.taldevel.messenger.compose.view.profiles.ProfileCreationView
import de.taldevel.messenger.compose.view.profiles.ProfileCreationViewImpl
import de.taldevel.messenger.compose.view.profiles.ProfileSelectionView
import de.taldevel.messenger.compose.view.profiles.ProfileSelectionViewImpl
import de.taldevel.messenger.compose.view.profiles.ProfilesView
import de.taldevel.messenger.compose.view.profiles.ProfilesViewImpl
import de.taldevel.messenger.compose.view.root.SyncOverlayView
import de.taldevel.messenger.compose.view.root.SyncOverlayViewImpl
import de.taldevel.messenger.compose.view.common.MatrixUsernameView
import de.taldevel.messenger.compose.view.common.MatrixUsernameViewImpl
import de.taldevel.messenger.compose.view.connecting.RegisterNewAccountView
import de.taldevel.messenger.compose.view.connecting.RegisterNewAccountViewImpl
import de.taldevel.messenger.compose.view.uia.UiaActionConfirmationView
import de.taldevel.messenger.compose.view.uia.UiaActionConfirmationViewImpl
import de.taldevel.messenger.compose.view.uia.UiaDummyStepView
import de.taldevel.messenger.compose.view.uia.UiaDummyStepViewImpl
import de.taldevel.messenger.compose.view.uia.UiaEmailIdentityStepView
import de.taldevel.messenger.compose.view.uia.UiaEmailIdentityStepViewImpl
import de.taldevel.messenger.compose.view.uia.UiaFallbackFlowView
import de.taldevel.messenger.compose.view.uia.UiaFallbackFlowViewImpl
import de.taldevel.messenger.compose.view.uia.UiaModalBoxView
import de.taldevel.messenger.compose.view.uia.UiaModalBoxViewImpl
import de.taldevel.messenger.compose.view.uia.UiaMsisdnStepView
import de.taldevel.messenger.compose.view.uia.UiaMsisdnStepViewImpl
import de.taldevel.messenger.compose.view.uia.UiaPasswordInputView
import de.taldevel.messenger.compose.view.uia.UiaPasswordInputViewImpl
import de.taldevel.messenger.compose.view.uia.UiaRegistrationTokenView
import de.taldevel.messenger.compose.view.uia.UiaRegistrationTokenViewImpl
import de.taldevel.messenger.compose.view.connecting.AddMatrixAccountView
import de.taldevel.messenger.compose.view.connecting.AddMatrixAccountViewImpl
import de.taldevel.messenger.compose.view.connecting.AdditionalConnectingWizardStep
import de.taldevel.messenger.compose.view.connecting.AdditionalConnectingWizardStepImpl
import de.taldevel.messenger.compose.view.connecting.MatrixClientInitializationFailureView
import de.taldevel.messenger.compose.view.connecting.MatrixClientInitializationFailureViewImpl
import de.taldevel.messenger.compose.view.connecting.MatrixClientInitializationView
import de.taldevel.messenger.compose.view.connecting.MatrixClientInitializationViewImpl
import de.taldevel.messenger.compose.view.connecting.PasswordLoginView
import de.taldevel.messenger.compose.view.connecting.PasswordLoginViewImpl
import de.taldevel.messenger.compose.view.connecting.RemoveMatrixAccountView
import de.taldevel.messenger.compose.view.connecting.RemoveMatrixAccountViewImpl
import de.taldevel.messenger.compose.view.connecting.SSOLoginView
import de.taldevel.messenger.compose.view.connecting.SSOLoginViewImpl
import de.taldevel.messenger.compose.view.connecting.ServerDiscoveryStateView
import de.taldevel.messenger.compose.view.connecting.ServerDiscoveryStateViewImpl
import de.taldevel.messenger.compose.view.connecting.ServerInputFieldView
import de.taldevel.messenger.compose.view.connecting.ServerInputFieldViewImpl
import de.taldevel.messenger.compose.view.settings.AccountSetupWizardStepList
import de.taldevel.messenger.compose.view.settings.AccountSetupWizardStepListImpl
import de.taldevel.messenger.compose.view.settings.AccountsOverviewView
import de.taldevel.messenger.compose.view.settings.AccountsOverviewViewImpl
import de.taldevel.messenger.compose.view.settings.AdditionalAccountSetupWizardStep
import de.taldevel.messenger.compose.view.settings.AdditionalAccountSetupWizardStepImpl
import de.taldevel.messenger.compose.view.roomlist.RoomListContainerView
import de.taldevel.messenger.compose.view.roomlist.RoomListContainerViewImpl
import de.taldevel.messenger.compose.view.roomlist.RoomListView
import de.taldevel.messenger.compose.view.roomlist.RoomListViewImpl
import de.taldevel.messenger.compose.view.roomlist.room.RoomListElementContainerView
import de.taldevel.messenger.compose.view.roomlist.room.RoomListElementContainerViewImpl
import de.taldevel.messenger.compose.view.roomlist.room.RoomListElementView
import de.taldevel.messenger.compose.view.roomlist.room.RoomListElementViewImpl
import de.taldevel.messenger.compose.view.roomlist.header.AccountDataView
import de.taldevel.messenger.compose.view.roomlist.header.AccountDataViewImpl
import de.taldevel.messenger.compose.view.roomlist.header.AccountAvatarView
import de.taldevel.messenger.compose.view.roomlist.header.AccountAvatarViewImpl
import de.taldevel.messenger.compose.view.roomlist.header.AccountOptionsView
import de.taldevel.messenger.compose.view.roomlist.header.AccountOptionsViewImpl
import de.taldevel.messenger.compose.view.roomlist.header.CloseProfileView
import de.taldevel.messenger.compose.view.roomlist.header.CloseProfileViewImpl
import de.taldevel.messenger.compose.view.roomlist.header.ShowSearchView
import de.taldevel.messenger.compose.view.roomlist.header.ShowSearchViewImpl
import de.taldevel.messenger.compose.view.roomlist.create.CreateNewChatView
import de.taldevel.messenger.compose.view.roomlist.create.CreateNewChatViewImpl
import de.taldevel.messenger.compose.view.roomlist.create.CreateNewGroupView
import de.taldevel.messenger.compose.view.roomlist.create.CreateNewGroupViewImpl
import de.taldevel.messenger.compose.view.roomlist.create.CreateGroupOptionsView
import de.taldevel.messenger.compose.view.roomlist.create.CreateGroupOptionsViewImpl
import de.taldevel.messenger.compose.view.roomlist.create.UsersInGroupView
import de.taldevel.messenger.compose.view.roomlist.create.UsersInGroupViewImpl
import de.taldevel.messenger.compose.view.roomlist.search.SearchGroupView
import de.taldevel.messenger.compose.view.roomlist.search.SearchGroupViewImpl
import de.taldevel.messenger.compose.view.roomlist.search.SearchUsersView
import de.taldevel.messenger.compose.view.roomlist.search.SearchUsersViewImpl
import de.taldevel.messenger.compose.view.search.UserSearchFieldView
import de.taldevel.messenger.compose.view.search.UserSearchFieldViewImpl
import de.taldevel.messenger.compose.view.search.UserSearchResultListView
import de.taldevel.messenger.compose.view.search.UserSearchResultListViewImpl
import de.taldevel.messenger.compose.view.settings.UserSettingsView
import de.taldevel.messenger.compose.view.settings.UserSettingsViewImpl
import de.taldevel.messenger.compose.view.settings.DevicesSettingsView
import de.taldevel.messenger.compose.view.settings.DevicesSettingsViewImpl
import de.taldevel.messenger.compose.view.settings.ProfileSettingsView
import de.taldevel.messenger.compose.view.settings.ProfileSettingsViewImpl
import de.taldevel.messenger.compose.view.settings.AvatarCutterView
import de.taldevel.messenger.compose.view.settings.AvatarCutterViewImpl
import de.taldevel.messenger.compose.view.settings.NotificationsSettingsView
import de.taldevel.messenger.compose.view.settings.NotificationsSettingsViewImpl
import de.taldevel.messenger.compose.view.settings.PrivacySettingsView
import de.taldevel.messenger.compose.view.settings.PrivacySettingsViewImpl
import de.taldevel.messenger.compose.view.settings.AppearanceSettingsView
import de.taldevel.messenger.compose.view.settings.AppearanceSettingsViewImpl
import de.taldevel.messenger.compose.view.settings.AppearanceSettingsThemeView
import de.taldevel.messenger.compose.view.settings.AppearanceSettingsThemeViewImpl
import de.taldevel.messenger.compose.view.settings.AppearanceSettingsColorView
import de.taldevel.messenger.compose.view.settings.AppearanceSettingsColorViewImpl
import de.taldevel.messenger.compose.view.settings.AppearanceSettingsSizeView
import de.taldevel.messenger.compose.view.settings.AppearanceSettingsSizeViewImpl
import de.taldevel.messenger.compose.view.settings.BlockedContactsSettingsView
import de.taldevel.messenger.compose.view.settings.BlockedContactsSettingsViewImpl
import de.taldevel.messenger.compose.view.settings.AppInfoView
import de.taldevel.messenger.compose.view.settings.AppInfoViewImpl
import de.taldevel.messenger.compose.view.settings.AppInfoImprintView
import de.taldevel.messenger.compose.view.settings.AppInfoImprintViewImpl
import de.taldevel.messenger.compose.view.settings.AppInfoPrivacyView
import de.taldevel.messenger.compose.view.settings.AppInfoPrivacyViewImpl
import de.taldevel.messenger.compose.view.settings.AppInfoLicensesView
import de.taldevel.messenger.compose.view.settings.AppInfoLicensesViewImpl
import de.taldevel.messenger.compose.view.room.timeline.InputAreaView
import de.taldevel.messenger.compose.view.room.timeline.InputAreaViewImpl
import de.taldevel.messenger.compose.view.room.timeline.RoomHeaderView
import de.taldevel.messenger.compose.view.room.timeline.RoomHeaderViewImpl
import de.taldevel.messenger.compose.view.room.timeline.ScrollToEndButtonView
import de.taldevel.messenger.compose.view.room.timeline.ScrollToEndButtonViewImpl
import de.taldevel.messenger.compose.view.room.timeline.element.EncryptedErrorTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.EncryptedWaitTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.MessageReactionsView
import de.taldevel.messenger.compose.view.room.timeline.element.MessageReactionsViewImpl
import de.taldevel.messenger.compose.view.room.timeline.element.ReadMarkerView
import de.taldevel.messenger.compose.view.room.timeline.element.ReadMarkerViewImpl
import de.taldevel.messenger.compose.view.room.timeline.element.RedactedTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementViewSelector
import de.taldevel.messenger.compose.view.room.timeline.element.TimelineElementViewSelectorImpl
import de.taldevel.messenger.compose.view.room.timeline.element.message.LocationRoomMessageTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.message.NoticeRoomMessageTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.message.TextRoomMessageTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.message.UnknownRoomMessageTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.message.VerificationRequestRoomMessageTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.state.EncryptionStateTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.state.HistoryVisibilityStateTimelineElementView
import de.taldevel.messenger.compose.view.room.timeline.element.state.NameStateTimelineElementView
import de.taldevel.messenger.compose.view.verification.DeviceVerificationWizardView
import de.taldevel.messenger.compose.view.verification.DeviceVerificationWizardViewImpl
import de.taldevel.messenger.compose.view.verification.RedoSelfVerificationWizardView
import de.taldevel.messenger.compose.view.verification.RedoSelfVerificationWizardViewImpl
import de.taldevel.messenger.compose.view.verification.SelfVerificationWizardView
import de.taldevel.messenger.compose.view.verification.SelfVerificationWizardViewImpl
import org.koin.dsl.module

/**
 * The texts, theme and views of the UI. An app's own module loaded after this one replaces what it binds again.
 */
fun messengerViewModule() = module {
    // The notification code also resolves `I18nView` through `messenger.di` and takes its invite
    // and generic new-message texts from it. Rebinding this contract therefore changes those
    // notification texts as well as the UI. A composable that calls `get` outside a `DI` provider
    // fails with the local's error before it reaches any binding here.
    single<I18nView> { I18nViewImpl() }
    // `single` creates the instance on the first lookup, not when the module is loaded, and
    // returns the same object on every later lookup. Any state an implementation keeps is
    // therefore shared by every screen and every account that resolves it.
    single<ThemeComponents> { ThemeComponentsImpl() }
    // The light and dark high-contrast schemes are separate bindings, so an app can replace either
    // one without the other.
    single<ThemeHighContrastLightColorScheme> { ThemeHighContrastLightColorSchemeImpl() }
    single<ThemeHighContrastDarkColorScheme> { ThemeHighContrastDarkColorSchemeImpl() }
    // The three profile contracts are bound one by one, so an app can replace one profile screen
    // without touching the other two.
    single<ProfilesView> { ProfilesViewImpl() }
    single<ProfileSelectionView> { ProfileSelectionViewImpl() }
    single<ProfileCreationView> { ProfileCreationViewImpl() }
    // Every implementation from here on is built with no constructor arguments and pulls nothing
    // from the container. No binding depends on another, so the order of lines in this block does
    // not affect resolution.
    single<SyncOverlayView> { SyncOverlayViewImpl() }
    single<MatrixUsernameView> { MatrixUsernameViewImpl() }
    single<RegisterNewAccountView> { RegisterNewAccountViewImpl() }
    // The Uia-named bindings that follow are separate singletons, one per contract. An app can
    // rebind a single one of them and keep the defaults for the rest.
    single<UiaModalBoxView> { UiaModalBoxViewImpl() }
    single<UiaActionConfirmationView> { UiaActionConfirmationViewImpl() }
    single<UiaPasswordInputView> { UiaPasswordInputViewImpl() }
    single<UiaFallbackFlowView> { UiaFallbackFlowViewImpl() }
    single<UiaRegistrationTokenView> { UiaRegistrationTokenViewImpl() }
    single<UiaDummyStepView> { UiaDummyStepViewImpl() }
    single<UiaEmailIdentityStepView> { UiaEmailIdentityStepViewImpl() }
    single<UiaMsisdnStepView> { UiaMsisdnStepViewImpl() }
    // Lookups must ask for the interface type: `single<T>` registers the instance only under `T`,
    // so a lookup for an `...Impl` class finds no definition here.
    single<AddMatrixAccountView> { AddMatrixAccountViewImpl() }
    single<AdditionalConnectingWizardStep> { AdditionalConnectingWizardStepImpl() }
    single<ServerInputFieldView> { ServerInputFieldViewImpl() }
    single<ServerDiscoveryStateView> { ServerDiscoveryStateViewImpl() }
    single<PasswordLoginView> { PasswordLoginViewImpl() }
    single<SSOLoginView> { SSOLoginViewImpl() }
    single<RemoveMatrixAccountView> { RemoveMatrixAccountViewImpl() }
    // The initialization view and its failure view are independent bindings. Replacing one leaves
    // the default for the other in place.
    single<MatrixClientInitializationView> { MatrixClientInitializationViewImpl() }
    single<MatrixClientInitializationFailureView> { MatrixClientInitializationFailureViewImpl() }
    // Account overview and account setup bindings. `AccountSetupWizardStepList` and
    // `AdditionalAccountSetupWizardStep` are separate contracts, so either can be rebound alone.
    single<AccountsOverviewView> { AccountsOverviewViewImpl() }
    single<AccountSetupWizardStepList> { AccountSetupWizardStepListImpl() }
    single<AdditionalAccountSetupWizardStep> { AdditionalAccountSetupWizardStepImpl() }
    // The room list is split into container and content contracts, both for the list and for each
    // element. An app can replace the outer container while keeping the default inner view, or the
    // reverse.
    single<RoomListContainerView> { RoomListContainerViewImpl() }
    single<RoomListView> { RoomListViewImpl() }
    single<RoomListElementContainerView> { RoomListElementContainerViewImpl() }
    single<RoomListElementView> { RoomListElementViewImpl() }
    // The room list header contracts, bound one per view in the header package.
    single<AccountDataView> { AccountDataViewImpl() }
    single<AccountAvatarView> { AccountAvatarViewImpl() }
    single<AccountOptionsView> { AccountOptionsViewImpl() }
    single<CloseProfileView> { CloseProfileViewImpl() }
    single<ShowSearchView> { ShowSearchViewImpl() }
    // The chat and group creation contracts, followed by the room list search contracts and the
    // user search field and result list contracts.
    single<CreateNewChatView> { CreateNewChatViewImpl() }
    single<CreateNewGroupView> { CreateNewGroupViewImpl() }
    single<CreateGroupOptionsView> { CreateGroupOptionsViewImpl() }
    single<UsersInGroupView> { UsersInGroupViewImpl() }
    single<SearchGroupView> { SearchGroupViewImpl() }
    single<SearchUsersView> { SearchUsersViewImpl() }
    single<UserSearchFieldView> { UserSearchFieldViewImpl() }
    single<UserSearchResultListView> { UserSearchResultListViewImpl() }
    // Settings contracts, each bound on its own. `AvatarCutterView` sits among them because it is
    // imported from the settings package.
    single<UserSettingsView> { UserSettingsViewImpl() }
    single<DevicesSettingsView> { DevicesSettingsViewImpl() }
    single<ProfileSettingsView> { ProfileSettingsViewImpl() }
    single<AvatarCutterView> { AvatarCutterViewImpl() }
    single<NotificationsSettingsView> { NotificationsSettingsViewImpl() }
    single<PrivacySettingsView> { PrivacySettingsViewImpl() }
    // The appearance page and its theme, colour and size sections are four separate contracts, so
    // one section can be swapped without rebinding the page.
    single<AppearanceSettingsView> { AppearanceSettingsViewImpl() }
    single<AppearanceSettingsThemeView> { AppearanceSettingsThemeViewImpl() }
    single<AppearanceSettingsColorView> { AppearanceSettingsColorViewImpl() }
    single<AppearanceSettingsSizeView> { AppearanceSettingsSizeViewImpl() }
    single<BlockedContactsSettingsView> { BlockedContactsSettingsViewImpl() }
    // The app info page and its imprint, privacy and licenses sub-views, each a separate
    // singleton.
    single<AppInfoView> { AppInfoViewImpl() }
    single<AppInfoImprintView> { AppInfoImprintViewImpl() }
    single<AppInfoPrivacyView> { AppInfoPrivacyViewImpl() }
    single<AppInfoLicensesView> { AppInfoLicensesViewImpl() }
    // Room timeline chrome: the header, the input area, the scroll-to-end button, the read marker
    // and the reactions view.
    single<RoomHeaderView> { RoomHeaderViewImpl() }
    single<InputAreaView> { InputAreaViewImpl() }
    single<ScrollToEndButtonView> { ScrollToEndButtonViewImpl() }
    single<ReadMarkerView> { ReadMarkerViewImpl() }
    single<MessageReactionsView> { MessageReactionsViewImpl() }
    // The selector receives element views created right here, not taken from Koin. These element
    // views therefore cannot be replaced one by one through the container; to change the set, an
    // app rebinds `TimelineElementViewSelector` as a whole.
    single<TimelineElementViewSelector> {
        // Fifteen views are passed, in the order written. Each is a new instance owned by this one
        // selector singleton and shared with no other binding.
        TimelineElementViewSelectorImpl(
            listOf(
                NoticeRoomMessageTimelineElementView(), TextRoomMessageTimelineElementView(),
                LocationRoomMessageTimelineElementView(), UnknownRoomMessageTimelineElementView(),
                RedactedTimelineElementView(), EncryptedErrorTimelineElementView(), EncryptedWaitTimelineElementView(),
                EncryptionStateTimelineElementView(), HistoryVisibilityStateTimelineElementView(), NameStateTimelineElementView(),
                VerificationRequestRoomMessageTimelineElementView(),
                ImageRoomMessageTimelineElementView(), VideoRoomMessageTimelineElementView(),
                AudioRoomMessageTimelineElementView(), FileRoomMessageTimelineElementView(),
            )
        )
    }
    // The self-verification, redo-self-verification and device-verification wizards are three
    // independent bindings.
    single<SelfVerificationWizardView> { SelfVerificationWizardViewImpl() }
    single<RedoSelfVerificationWizardView> { RedoSelfVerificationWizardViewImpl() }
    single<DeviceVerificationWizardView> { DeviceVerificationWizardViewImpl() }
    // The room settings contracts below, up to `TimelineElementMetadataView`, have no explicit
    // import. They resolve through the wildcard import of the room settings package or from this
    // file's own package.
    single<RoomSettingsView> { RoomSettingsViewImpl() }
    single<RoomSettingsNameView> { RoomSettingsNameViewImpl() }
    single<RoomSettingsTopicView> { RoomSettingsTopicViewImpl() }
    single<RoomSettingsSecurityView> { RoomSettingsSecurityViewImpl() }
    single<RoomSettingsNotificationsView> { RoomSettingsNotificationsViewImpl() }
    single<RoomSettingsHistoryVisibilityView> { RoomSettingsHistoryVisibilityViewImpl() }
    single<RoomSettingsJoinRulesView> { RoomSettingsJoinRulesViewImpl() }
    single<RoomSettingsExportRoomView> { RoomSettingsExportRoomViewImpl() }
    single<RoomSettingsMemberListElementView> { RoomSettingsMemberListElementViewImpl() }
    single<SearchUsersSettingsView> { SearchUsersSettingsViewImpl() }
    single<AddMembersToRoomView> { AddMembersToRoomViewImpl() }
    single<ExportRoomView> { ExportRoomViewImpl() }
    single<UserProfileView> { UserProfileViewImpl() }
    single<TimelineElementMetadataView> { TimelineElementMetadataViewImpl() }
    // File picker and attachment sending contracts. The attachment view, its title and its send
    // button are bound separately, so each part can be replaced alone.
    single<FilePickerTypeSelectionView> { FilePickerTypeSelectionViewImpl() }
    single<SendAttachmentView> { SendAttachmentViewImpl() }
    single<SendAttachmentTitleView> { SendAttachmentTitleViewImpl() }
    single<SendAttachmentSendButtonView> { SendAttachmentSendButtonViewImpl() }
    // This is its own singleton. The image, video, audio and file element views in the selector
    // list are built directly above, and this module does not hand them this instance.
    single<FileBasedRoomMessageTimelineElementView> { FileBasedRoomMessageTimelineElementViewImpl() }
    // The details selector is built the same way as the timeline selector: with element views made
    // in place.
    single<ElementDetailsViewSelector> {
        // Only image and PDF details views are listed. Supporting another kind means rebinding
        // `ElementDetailsViewSelector` with a longer list.
        ElementDetailsViewSelectorImpl(listOf(ImageTimelineElementDetailsView(), PdfTimelineElementDetailsView()))
    }
    // Sharing contract, bound like the others: no arguments and one instance per Koin instance.
    single<ShareDataView> { ShareDataViewImpl() }
}
