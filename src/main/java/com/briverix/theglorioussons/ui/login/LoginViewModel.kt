/*
 * Drives the login and sign-up screen by validating a new profile field by field, saving accounts
 * through ProfileRepository, creating the default chat channel and calling the "tikiLogin" cloud
 * function. Results reach the UI only through LiveData: saveUserAccountLiveData for saves,
 * validProfileLiveData for validation outcomes and chatCreatedLiveData when the chat client
 * reports creation finished. createDefaultChannel stores the profile's beta flag before the chat
 * client is asked to create the channel, and the finish callback posts that flag. The inherited
 * realm is shared by both save calls and closed in onCleared.
 */
package com.briverix.theglorioussons.ui.login

import android.util.Patterns

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.briverix.theglorioussons.chat.BlackBoxChatClient
import com.briverix.theglorioussons.data.ProfileRepository
import com.briverix.theglorioussons.data.local.pref.ChatUnconsumedMessagesPref
import com.briverix.theglorioussons.data.model.ProfileInvalidDataField
import com.briverix.theglorioussons.data.model.ProfileModel
import com.briverix.theglorioussons.data.remote.response.CreateAccountResponse
import com.briverix.theglorioussons.data.remote.response.TikiUserResponse
import com.briverix.theglorioussons.ui.base.BaseViewModel
import com.briverix.theglorioussons.util.isNotNullNorEmpty
import com.briverix.theglorioussons.util.livedata.Outcome
import com.briverix.theglorioussons.util.livedata.SingleEvent
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase

import org.koin.core.inject

class LoginViewModel(
    private val blackBoxChatClient: BlackBoxChatClient,
    private val unconsumedMessagesPref: ChatUnconsumedMessagesPref
) : BaseViewModel(), BlackBoxChatClient.CreateClientCallback {
    /**
     * Resolved lazily through Koin, so the lookup happens on first use rather than at
     * construction.
     */
    private val profileRepository: ProfileRepository by inject()
    private val _saveUserAccountLiveData = MutableLiveData<CreateAccountResponse>()
    private val _chatCreatedLiveData = MutableLiveData<Boolean>()
    private val _validProfileLiveData = MutableLiveData<SingleEvent<Outcome<ValidProfileModel>>>()
    val saveUserAccountLiveData: LiveData<CreateAccountResponse> get() = _saveUserAccountLiveData
    val chatCreatedLiveData: LiveData<Boolean> get() = _chatCreatedLiveData
    val validProfileLiveData: LiveData<SingleEvent<Outcome<ValidProfileModel>>> get() = _validProfileLiveData
    /**
     * Written in the profile callback of createDefaultChannel and read in
     * onChatClientCreationFinished; it stays false if creation finishes without that profile
     * fetch.
     */
    private var isBetaUser = false

    override fun onCleared() {
        super.onCleared()
        // Closes the realm both saveNewAccount overloads pass to the repository, so no save should
        // be started after the view model is cleared.
        realm.close()
    }

    fun saveNewAccount(profileModel: ProfileModel, password: String) {
        profileRepository.saveUserAccount(realm, profileModel, password) {
            _saveUserAccountLiveData.value = it
        }
    }

    fun saveNewAccount(user: FirebaseUser) {
        profileRepository.saveUserAccount(realm, user) {
            _saveUserAccountLiveData.value = it
        }
    }

    /**
     * Returns null and does nothing when FirebaseAuth has no signed-in uid; otherwise channel
     * creation starts only after the profile lookup answers.
     */
    fun createDefaultChannel(): Unit? {
        return FirebaseAuth.getInstance().uid?.let { uid ->
            profileRepository.getProfileById(uid) { profileModel ->
                isBetaUser = profileModel.isBetaUser
                // Passing this as listener routes the outcome to the onChatClientCreation
                // callbacks below, and the uid doubles as the chat username.
                blackBoxChatClient.createDefaultChannel(
                    username = uid,
                    friendlyName = profileModel.name,
                    listener = this,
                    join = false
                )
            }
        }
    }

    /**
     * Emits loading, then exactly one failure or success. Checks run in order: name, email,
     * username (asynchronously via the repository), password, and the first failure stops the
     * rest; a blank name with a bad email reports only INVALID_NAME.
     */
    fun onCreateAccountClicked(profileModel: ProfileModel, password: String) {
        _validProfileLiveData.value = SingleEvent(Outcome.loading(true))
        if (!isNameValid(profileModel.name)) {
            _validProfileLiveData.value = SingleEvent(
                Outcome.failure(
                    ProfileInvalidDataField.INVALID_NAME
                )
            )
            return
        }
        if (!isValidEmail(profileModel.email)) {
            _validProfileLiveData.value = SingleEvent(
                Outcome.failure(
                    ProfileInvalidDataField.INVALID_EMAIL
                )
            )
            return
        }
        isUsernameValid(profileModel.username) { field ->
            when (field) {
                ProfileInvalidDataField.INVALID_USERNAME -> {
                    _validProfileLiveData.value = SingleEvent(
                        Outcome.failure(
                            ProfileInvalidDataField.INVALID_USERNAME
                        )
                    )
                    // Leaves only the lambda, so the password check below is skipped.
                    return@isUsernameValid
                }
                ProfileInvalidDataField.INVALID_EMPTY_USERNAME -> {
                    _validProfileLiveData.value = SingleEvent(
                        Outcome.failure(
                            ProfileInvalidDataField.INVALID_EMPTY_USERNAME
                        )
                    )
                    return@isUsernameValid
                }
                else -> {
                }
            }
            // Reached only when the username check returned null, meaning the name is non-empty
            // and not taken.
            if (isPasswordValid(password)) {
                _validProfileLiveData.value = SingleEvent(
                    Outcome.success(
                        ValidProfileModel(
                            profileModel,
                            password
                        )
                    )
                )
            } else {
                _validProfileLiveData.value = SingleEvent(
                    Outcome.failure(
                        ProfileInvalidDataField.INVALID_PASSWORD
                    )
                )
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun loginTikiClient(user: FirebaseUser?): Task<TikiUserResponse> {
        val functions = Firebase.functions

        val data = hashMapOf(
            "id" to user?.uid,
            "email" to user?.email
        )

        // The callable's response is mapped inside continueWith, so callers receive a Task of
        // TikiUserResponse rather than the raw map.
        return functions.getHttpsCallable("tikiLogin").call(data)
            .continueWith {
                val result = it.result?.data as HashMap<String, String>

                // getValue throws if the key is absent, and status and id are cast to Int even
                // though the map is typed as String values.
                val status = result.getValue("status") as Int
                val id = result.getValue("id") as Int
                val apiAuthKey = result.getValue("api_auth_key")

                return@continueWith TikiUserResponse(status, id, apiAuthKey)
            }
    }

    override fun onChatClientCreationStarted() {}

    /**
     * postValue can be called from any thread, so the callback need not arrive on the main thread.
     */
    override fun onChatClientCreationFinished() {
        removeCachedChannelPrefsIfNeeded()
        _chatCreatedLiveData.postValue(isBetaUser)
    }

    override fun onChatClientCreationFailure(errorMessage: String) {
    }

    override fun onShutdown() {
    }

    /**
     * Drops cached unconsumed-channel sids whose channels the client is now subscribed to: cached
     * [a, b] with only a subscribed removes [a]. If getSubscribedChannels returns null, nothing is
     * found and an empty list is removed.
     */
    private fun removeCachedChannelPrefsIfNeeded() {
        val cachedChannelSids = unconsumedMessagesPref.getUnconsumedChannelSids()
        if (cachedChannelSids.isNotEmpty()) {
            val toRemovePrefSids = mutableListOf<String>()
            cachedChannelSids.forEach { sid ->
                val foundChannel = blackBoxChatClient.getSubscribedChannels()?.find { it.sid == sid }
                foundChannel?.let { toRemovePrefSids.add(sid) }
            }
            unconsumedMessagesPref.removeConsumedChannelSids(toRemovePrefSids)
        }
    }

    private fun isValidEmail(email: String?): Boolean {
        return !email.isNullOrBlank() && !email.contains("+") && Patterns.EMAIL_ADDRESS.matcher(
            email
        ).matches()
    }

    private fun isNameValid(name: String?): Boolean {
        return !name.isNullOrBlank()
    }

    /**
     * An empty or null username gives INVALID_EMPTY_USERNAME whatever the list holds; a name
     * already in the fetched list gives INVALID_USERNAME; a null list counts as the name being
     * free.
     */
    private fun isUsernameValid(
        username: String?,
        onResult: (ProfileInvalidDataField?) -> Unit
    ) {
        profileRepository.getUsernames {
            if (username.isNotNullNorEmpty()) {
                when {
                    it?.contains(username) == true -> onResult(ProfileInvalidDataField.INVALID_USERNAME)
                    else -> {
                        onResult(null)
                    }
                }
            } else {
                onResult(ProfileInvalidDataField.INVALID_EMPTY_USERNAME)
            }
        }
    }

    /**
     * The only password rule is that it is not null and not empty.
     */
    private fun isPasswordValid(password: String?): Boolean {
        return password.isNotNullNorEmpty()
    }

    /**
     * Carried in the success outcome so the screen can pass the profile and password on to
     * saveNewAccount.
     */
    data class ValidProfileModel(val profileModel: ProfileModel, val password: String)
}
