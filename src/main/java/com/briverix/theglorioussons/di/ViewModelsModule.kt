/*
 * Tells Koin how to build each screen's view model and fills every constructor argument from
 * definitions declared in other modules. The class holds one Koin module in which each viewModel
 * block pairs a view model type with a lambda. Each get() inside a lambda resolves a dependency by
 * the parameter's expected type, and it does so only when that view model is first requested.
 * Building the module constructs nothing, so a missing dependency shows up only when its screen
 * asks for its view model.
 */
package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.ui.chat.ChatViewModel
import com.briverix.theglorioussons.ui.chat.channel.ChannelsListViewModel
import com.briverix.theglorioussons.ui.chat.conversation.ConversationViewModel
import com.briverix.theglorioussons.ui.chat.groupchat.CreateGroupChatViewModel
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatViewModel
import com.briverix.theglorioussons.ui.chat.newchat.NewChatViewModel
import com.briverix.theglorioussons.ui.login.LoginViewModel
import com.briverix.theglorioussons.ui.main.MainViewModel
import com.briverix.theglorioussons.ui.main.collection.album.AlbumsViewModel
import com.briverix.theglorioussons.ui.main.collection.badge.BadgesViewModel
import com.briverix.theglorioussons.ui.main.collection.concert.ConcertsViewModel
import com.briverix.theglorioussons.ui.main.collection.merch.MerchViewModel
import com.briverix.theglorioussons.ui.main.collection.reward.RewardsViewModel
import com.briverix.theglorioussons.ui.main.collection.selection.AlbumSelectionViewModel
import com.briverix.theglorioussons.ui.main.collection.selection.ConcertSelectionViewModel
import com.briverix.theglorioussons.ui.main.header.HeaderViewModel
import com.briverix.theglorioussons.ui.main.live.LiveEventChatViewModel
import com.briverix.theglorioussons.ui.main.media.MediaViewModel
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.briverix.theglorioussons.ui.main.scanner.QRScannerViewModel
import com.briverix.theglorioussons.ui.premium.PremiumViewModel
import com.briverix.theglorioussons.ui.profile.edit.ProfileViewModel
import com.briverix.theglorioussons.ui.profile.passbook.PassbookViewModel
import com.briverix.theglorioussons.ui.publicprofile.PublicUserViewModel
import javax.inject.Singleton
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

@Singleton
class ViewModelsModule : AppModule() {

    /**
     * The definitions exist only after an instance of this class is created and this module is
     * loaded into Koin. Until then, any request for these view models fails.
     */
    val viewModelModule = module {
        // A viewModel definition stores the created instance in the requesting owner's ViewModel
        // store. A screen therefore gets the same instance back after a configuration change, and
        // this lambda does not run again.
        viewModel {
            // This view model takes nine repositories, more than any other here. If any one of
            // them has no definition, creating the view model fails at request time.
            MainViewModel(
                badgesRepository = get(),
                rewardsRepository = get(),
                concertsRepository = get(),
                albumsRepository = get(),
                merchandiseRepository = get(),
                mediaRepository = get(),
                profileRepository = get(),
                liveEventRepository = get(),
                videoStreamingRepository = get()
            )
        }

        viewModel {
            // It takes the same repositories as MainViewModel minus the live event and video
            // streaming ones, plus the chat client.
            PublicUserViewModel(
                badgesRepository = get(),
                rewardsRepository = get(),
                concertsRepository = get(),
                albumsRepository = get(),
                merchandiseRepository = get(),
                mediaRepository = get(),
                profileRepository = get(),
                blackBoxChatClient = get()
            )
        }

        viewModel {
            PassbookViewModel(
                profileRepository = get()
            )
        }

        viewModel {
            MediaViewModel(
                mediaRepository = get()
            )
        }
        // Each collection screen from here on pairs its own repository with profileRepository.
        viewModel {
            BadgesViewModel(
                badgesRepository = get(),
                profileRepository = get()
            )
        }
        viewModel {
            RewardsViewModel(
                rewardsRepository = get(),
                profileRepository = get()
            )
        }
        viewModel {
            ConcertsViewModel(
                concertsRepository = get(),
                profileRepository = get()
            )
        }
        // The selection view models have the same dependencies as ConcertsViewModel and
        // AlbumsViewModel. They are still separate definitions, so each type gets its own
        // instance.
        viewModel {
            ConcertSelectionViewModel(
                concertsRepository = get(),
                profileRepository = get()
            )
        }
        viewModel {
            AlbumsViewModel(
                albumsRepository = get(),
                profileRepository = get()
            )
        }
        viewModel {
            AlbumSelectionViewModel(
                albumsRepository = get(),
                profileRepository = get()
            )
        }
        viewModel {
            MerchViewModel(
                merchandiseRepository = get(),
                profileRepository = get()
            )
        }
        viewModel {
            // Parameter names play no part in resolution because get() picks by type. If this
            // preference and the one ChatViewModel takes share a type, both receive the same
            // definition.
            LoginViewModel(
                blackBoxChatClient = get(),
                unconsumedMessagesPref = get()
            )
        }
        viewModel {
            ProfileViewModel(
                profileRepository = get(),
                imageLoaderUtil = get(),
                blackBoxChatClient = get(),
                gsonUtils = get(),
                logoutUtils = get()
            )
        }
        viewModel {
            ChatViewModel(
                blackBoxChatClient = get(),
                chatUnconsumedMessagesPref = get()
            )
        }
        viewModel {
            ChannelsListViewModel(
                blackBoxChatClient = get(),
                profileRepository = get()
            )
        }
        // This view model and LiveEventChatViewModel both take profileRepository and
        // messagesReportsRepository.
        viewModel {
            ConversationViewModel(
                profileRepository = get(),
                messagesReportsRepository = get(),
                gsonUtils = get()
            )
        }
        viewModel {
            HeaderViewModel(
                profileRepository = get(),
                imageLoaderUtil = get()
            )
        }

        viewModel {
            // This view model receives whatever the controller's definition yields. If that
            // definition is a single, every player view model shares one controller.
            MediaPlayerViewModel(
                mediaPlayerController = get()
            )
        }

        viewModel {
            QRScannerViewModel(
                merchandiseRepository = get(),
                profileRepository = get()
            )
        }

        // The new chat, create group and edit group view models take the same three dependencies
        // in different orders. Named arguments make the order irrelevant.
        viewModel {
            NewChatViewModel(
                blackBoxChatClient = get(),
                chatSearchUtils = get(),
                profileRepository = get()
            )
        }

        viewModel {
            CreateGroupChatViewModel(
                chatSearchUtils = get(),
                profileRepository = get(),
                blackBoxChatClient = get()
            )
        }

        viewModel {
            EditGroupChatViewModel(
                blackBoxChatClient = get(),
                profileRepository = get(),
                chatSearchUtils = get()
            )
        }

        // This view model and ProfileViewModel both receive logoutUtils. They share one logout
        // object if its definition is a single.
        viewModel {
            PremiumViewModel(
                premiumRepository = get(),
                logoutUtils = get()
            )
        }

        viewModel {
            // Only this view model takes analytics and liveChatMessagesRepository. Removing their
            // definitions breaks this screen alone.
            LiveEventChatViewModel(
                profileRepository = get(),
                messagesReportsRepository = get(),
                liveChatMessagesRepository = get(),
                analytics = get()
            )
        }
    }
}
