/*
 * Builds the screens for starting a conversation: a direct chat, and a new group with its options
 * and members. Each screen is an interface whose bound implementation is looked up through get.
 * Both implementations go through the private CreateRoomScreen, which supplies the header, error,
 * spinner and user search. The two screens differ in their own content and in what a click on a
 * found user does. The group screen nests its options and member list, which read the same
 * CreateNewGroupViewModel, so toggles and added users show as its flows change.
 */
package de.taldevel.messenger.compose.view.roomlist.create

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.taldevel.messenger.compose.view.collectAsTextFieldValueState
import de.taldevel.messenger.compose.view.common.Avatar
import de.taldevel.messenger.compose.view.common.ErrorView
import de.taldevel.messenger.compose.view.common.Header
import de.taldevel.messenger.compose.view.common.LoadingSpinner
import de.taldevel.messenger.compose.view.get
import de.taldevel.messenger.compose.view.i18n.I18nView
import de.taldevel.messenger.compose.view.roomlist.search.SearchUsers
import de.taldevel.messenger.compose.view.theme.components
import de.taldevel.messenger.compose.view.theme.components.ThemedButton
import de.taldevel.messenger.compose.view.theme.components.ThemedIconButton
import de.taldevel.trixnity.messenger.util.Search
import de.taldevel.trixnity.messenger.viewmodel.roomlist.CreateNewChatViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.CreateNewGroupViewModel
import de.taldevel.trixnity.messenger.viewmodel.roomlist.CreateNewRoomViewModel

/**
 * The direct-chat screen, resolved and drawn by CreateNewChat.
 */
interface CreateNewChatView {
    @Composable
    fun create(viewModel: CreateNewChatViewModel)
}

/**
 * The new-group screen, resolved and drawn by CreateNewGroup.
 */
interface CreateNewGroupView {
    @Composable
    fun create(viewModel: CreateNewGroupViewModel)
}

/**
 * The group options block nested in the new-group screen.
 */
interface CreateGroupOptionsView {
    @Composable
    fun create(createNewGroupViewModel: CreateNewGroupViewModel)
}

/**
 * Looks up the bound implementation through get on each composition and draws it.
 */
@Composable
fun CreateNewChat(viewModel: CreateNewChatViewModel) = get<CreateNewChatView>().create(viewModel)

/**
 * Same lookup as CreateNewChat, for the group screen.
 */
@Composable
fun CreateNewGroup(viewModel: CreateNewGroupViewModel) = get<CreateNewGroupView>().create(viewModel)

/** A screen of [viewModel] under a header titled [title]: its [content], its error and spinner, then the user search. */
@Composable
private fun CreateRoomScreen(
    viewModel: CreateNewRoomViewModel,
    title: String,
    onUserClick: (Search.SearchUserElement) -> Unit,
    content: @Composable () -> Unit,
) {
    // Read once and used twice: it shows the spinner and disables the search.
    val isCreating = viewModel.isCreating.collectAsState().value
    // The whole screen scrolls as one column, content and search together.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The header's back action goes straight to the view model.
        Header(viewModel::back, title)
        Column(Modifier.padding(horizontal = 10.dp)) {
            content()
            // The error view is shown only while the error flow is non-null.
            viewModel.error.collectAsState().value?.let { ErrorView(it) }
            if (isCreating) LoadingSpinner()
            // While a room is being created, the search is disabled, so a click on a user cannot
            // start another action.
            SearchUsers(viewModel, enabled = !isCreating, onUserClick = onUserClick)
        }
    }
}

/** A direct chat with a user found by the search; or on to a new group or to the public groups. */
class CreateNewChatViewImpl : CreateNewChatView {
    @Composable
    override fun create(viewModel: CreateNewChatViewModel) {
        val i18n = get<I18nView>()
        // A click on a found user creates the chat with that user's id at once.
        CreateRoomScreen(viewModel, i18n.accountCreateNewRoom(), { viewModel.createChatWith(it.userId) }) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // These buttons move on to making a group or searching for public groups, instead
                // of starting a direct chat.
                ThemedButton(viewModel::createNewGroup, style = MaterialTheme.components.commonButton) { Text(i18n.createGroupTitle()) }
                ThemedButton(viewModel::searchGroup, style = MaterialTheme.components.commonButton) { Text(i18n.searchGroupTitle()) }
            }
        }
    }
}

/** A new group: its name, the button that creates it, its options and members, then the search for more members. */
class CreateNewGroupViewImpl : CreateNewGroupView {
    @Composable
    override fun create(viewModel: CreateNewGroupViewModel) {
        val i18n = get<I18nView>()
        val groupName = viewModel.groupName.collectAsTextFieldValueState()
        // The button is enabled only when the model allows creation and no creation is running.
        // For example, canCreate true while isCreating is true still gives false.
        val canCreate = viewModel.canCreate.collectAsState().value && !viewModel.isCreating.collectAsState().value
        // Here a click on a found user only adds that user to the member list; the group is made
        // by the button below.
        CreateRoomScreen(viewModel, i18n.createGroupTitle(), viewModel::addUser) {
            OutlinedTextField(
                groupName.value,
                { groupName.value = it },
                Modifier.fillMaxWidth(),
                label = { Text(i18n.createGroupName()) },
                singleLine = true,
            )
            // The vertical padding separates the button from the name field and from the options.
            ThemedButton(viewModel::create, Modifier.padding(vertical = 10.dp), enabled = canCreate) { Text(i18n.createGroupAction()) }
            CreateGroupOptions(viewModel)
            UsersInGroup(viewModel)
        }
    }
}

/** Whether the new group is encrypted, and who may read its history. */
class CreateGroupOptionsViewImpl : CreateGroupOptionsView {
    @Composable
    override fun create(createNewGroupViewModel: CreateNewGroupViewModel) {
        val i18n = get<I18nView>()
        val isEncrypted = createNewGroupViewModel.isEncrypted.collectAsState().value
        Column {
            // Both the row click and the Switch call toggleEncryption. The Switch ignores the new
            // value it is given, and the shown state always comes from isEncrypted, so the two
            // controls cannot disagree.
            Row(
                Modifier.fillMaxWidth().clickable { createNewGroupViewModel.toggleEncryption() }.padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(i18n.createGroupEncrypted(), Modifier.weight(1f))
                Switch(isEncrypted, { createNewGroupViewModel.toggleEncryption() })
            }
            Text(i18n.createGroupHistoryVisibility(), Modifier.padding(10.dp), style = MaterialTheme.typography.titleSmall)
            CreateGroupVisibilityOptions(createNewGroupViewModel)
        }
    }
}

/** The users the new group invites, each with a button that takes them off again. */
class UsersInGroupViewImpl : UsersInGroupView {
    @Composable
    override fun create(model: CreateNewGroupViewModel) {
        val i18n = get<I18nView>()
        val users = model.groupUsers.collectAsState().value
        // With no users, nothing is drawn, not even the heading.
        if (users.isEmpty()) return
        Text(i18n.createGroupMembers(), Modifier.padding(10.dp), style = MaterialTheme.typography.titleSmall)
        // The rows are emitted straight into the caller's layout, since this view adds no
        // container of its own.
        users.forEach { user ->
            Row(Modifier.padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(user.image, user.initials, size = 32.dp)
                Text(user.displayName, Modifier.weight(1f).padding(horizontal = 10.dp))
                // Removal goes by userId, so the row disappears once groupUsers emits the shorter
                // list.
                ThemedIconButton({ model.removeUser(user.userId) }) { Icon(Icons.Default.Close, i18n.commonRemove()) }
            }
        }
    }
}
