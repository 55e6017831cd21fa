/*
 * Builds chat use cases from the locator's chat and auth interactors. Most methods return a new
 * object on each call and read the user id at that moment. Only the unread count watcher is
 * cached. After clearCache drops it, the next get rebuilds it with whatever user id the locator
 * then reports.
 */
package de.quaneza.mobile.di

import de.quaneza.mobile.conversation.ChatConversationListSource as ConversationListSourceImpl
import de.quaneza.mobile.data.chat.FirstUnreadFinder
import de.quaneza.mobile.data.chat.MarkMessageReadUseCase
import de.quaneza.mobile.data.chat.UnreadCountWatcher
import de.quaneza.mobile.data.chat.conversation.ArchivedConversationsUseCase
import de.quaneza.mobile.data.chat.conversation.ConversationFinder
import de.quaneza.mobile.data.documents.ConversationListSource
import de.quaneza.mobile.pin2.ServiceLocator as InteractorLocator

class ChatInteractorFactory(private val locator: InteractorLocator) {
  private var unreadCountWatcher: UnreadCountWatcher? = null

  fun clearCache() {
    unreadCountWatcher = null
  }

  /**
   * The archived flag picks the source: true gives ArchivedConversationsUseCase and false gives
   * ChatConversationListSource, and both wrap the same chat interactor.
   */
  fun createDocumentInteractor(archived: Boolean): ConversationListSource {
    return if (archived) {
      ArchivedConversationsUseCase(locator.getChatInteractor())
    } else {
      ConversationListSourceImpl(locator.getChatInteractor())
    }
  }

  /**
   * Wraps a fresh list source built by createDocumentInteractor with the same archived flag.
   */
  fun createPaymentDocumentInteractor(archived: Boolean): ConversationFinder {
    return ConversationFinder(createDocumentInteractor(archived))
  }

  fun createChatInteractor(): MarkMessageReadUseCase {
    return MarkMessageReadUseCase(
          locator.getAuthInteractor().userId,
          locator.getChatInteractor())
  }

  /**
   * Besides the locator, this reads its push source straight from ServiceLocator2. The first
   * watcher built is kept until clearCache.
   */
  fun getOrCreateChatSessionInteractor(): UnreadCountWatcher {
    if (unreadCountWatcher == null) {
      unreadCountWatcher =
          UnreadCountWatcher(
              userId = locator.getAuthInteractor().userId,
              chat = locator.getChatInteractor(),
              pushSource = ServiceLocator2.getNotificationScheduler())
    }
    return unreadCountWatcher!!
  }

  fun createChatHistoryInteractor(): FirstUnreadFinder {
    return FirstUnreadFinder(
          userId = locator.getAuthInteractor().userId,
          chat = locator.getChatInteractor())
  }
}
