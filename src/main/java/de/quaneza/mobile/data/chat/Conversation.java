/*
 * Models one chat conversation that is filled from JSON and updated in place as socket events
 * arrive. It keeps a message list plus a separate lastMessage field, which matters when the list
 * is null. addOrUpdate and updateMessage merge new or acknowledged messages, markRead passes a
 * read status from the newest message back, and the copy constructor builds a deep copy. Read
 * state comes from lastMessage and the client partner.
 */
package de.quaneza.mobile.data.chat;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import de.quaneza.mobile.data.util.DateProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Keep
public class Conversation implements DateProvider  {

  private boolean isArchived;

  private String conversationId;
  private Partner client;
  private Partner partner;
  private MessageStatus status;
  /**
   * Tracked apart from messages because the list may be null; getLastMessage prefers the list's
   * tail when the list has entries.
   */
  private Message lastMessage;
  private int messageCount;

  private List<Message> messages;
  private boolean partnerTyping;
  @Nullable
  private RatingStatus ratingStatus;

  public Conversation() {
  }

  public Conversation(String conversationId) {
    this.conversationId = conversationId;
  }

  /**
   * Deep copy: new Partner objects and a new list of cloned messages; a null list stays null.
   */
  public Conversation(Conversation conversation) {
    this.conversationId = conversation.conversationId;
    if(conversation.client != null) {
      this.client = new Partner(conversation.client);
    }
    if(conversation.partner != null) {
      this.partner = new Partner(conversation.partner);
    }
    this.status = conversation.status;
    this.ratingStatus = conversation.ratingStatus;
    this.isArchived = conversation.isArchived;
    if(conversation.messages != null) {
      this.messages = new ArrayList<>();
      for (Message message : conversation.messages) {
        this.messages.add(message.clone());
      }
    }
    this.lastMessage = conversation.lastMessage == null ? null : conversation.lastMessage.clone();
    this.messageCount = conversation.messageCount;
    this.partnerTyping = conversation.partnerTyping;
  }

  /**
   * Any new or updated message clears the typing flag. A match found by Message equality is
   * replaced in place and becomes lastMessage only if it was the final entry; otherwise the
   * message is appended and becomes lastMessage. With no list, only lastMessage changes.
   */
  void addOrUpdate(Message message) {
    this.partnerTyping = false;
    if(messages != null) {
      int index = messages.indexOf(message);
      if(index != -1) {
        messages.set(index, message);
        if(index == messages.size() -1) {
          lastMessage = message;
        }
      } else {
        lastMessage = message;
        messages.add(message);
      }
    } else {
      lastMessage = message;
    }
  }

  /**
   * Replaces the partner with the one who joined.
   */
  void append(PartnerJoined partnerJoined) {
    this.partner = partnerJoined.getPartner();
  }

  void close() {
    this.status = MessageStatus.CLOSE;
  }

  @Override
  public Date getDate() {
    Message lastMessage = getLastMessage();
    // With no last message the current time is returned, so an empty conversation dates as now.
    return lastMessage == null ? new Date() : lastMessage.getDate();
  }

  public String getId() {
    return conversationId;
  }

  public Message getLastMessage() {
    if (messages != null && !messages.isEmpty()) {
      return messages.get(messages.size() - 1);
    }
    return lastMessage;
  }

  public int getMessageCount() {
    return messageCount;
  }

  /**
   * Creates the list on the first call, so later addOrUpdate calls append instead of only setting
   * lastMessage.
   */
  public List<Message> getMessages() {
    if(messages == null) {
      messages = new ArrayList<>();
    }
    return messages;
  }

  @Nullable
  public String getPartnerName() {
    return partner == null ? null : partner.getName();
  }

  /**
   * Status may be null.
   * @return conversation RatingStatus
   */
  @Nullable
  public RatingStatus getRatingStatus() {
    return ratingStatus;
  }

  public boolean isClosed() {
    return MessageStatus.CLOSE == status;
  }

  public boolean isPartnerTyping() {
    return partnerTyping;
  }

  public boolean isRatingPending() {
    return ratingStatus == RatingStatus.PENDING;
  }

  /**
   * Reads the lastMessage field, not getLastMessage. A last message written by the client counts
   * as read. Needs client non-null whenever lastMessage is set.
   */
  public boolean isRead() {
    if(lastMessage == null) {
      return false;
    }
    return lastMessage.getAuthor().getId().equals(client.getId()) || lastMessage.getStatus() == MessageStatus.READ;
  }

  /**
   * Walks from the newest message back and stops at the first one already READ; e.g. statuses
   * READ, SENT, SENT update only the last two. The separate lastMessage is updated too, since it
   * may not be in the list.
   */
  public void markRead(MessageStatus status) {
    if(messages != null) {
      for (int i = messages.size() - 1; i >= 0; i--) {
        Message message = messages.get(i);
        if(message.getStatus() == MessageStatus.READ) {
          break;
        }

        message.setStatusWithCheck(status);
      }
    }
    if(lastMessage != null) {
      lastMessage.setStatusWithCheck(status);
    }
  }

  /**
   * Takes status, rating, message list and lastMessage from the other conversation, sharing its
   * list object rather than copying it; id, partners, count and typing flag stay. Returns this for
   * chaining.
   */
  Conversation setConversation(Conversation conversation) {
    status = conversation.status;
    ratingStatus = conversation.ratingStatus;
    messages = conversation.messages;
    lastMessage = conversation.lastMessage;
    return this;
  }

  void setMessages(List<Message> messages) {
    this.messages = messages;
  }

  public void setPartnerTyping(boolean partnerTyping) {
    this.partnerTyping = partnerTyping;
  }

  /**
   * Swaps a placeholder, e.g. id "tmp_1", for the acknowledged message. The list is searched
   * newest first by id; if no entry has that id and the message is not already present by
   * equality, it goes through addOrUpdate.
   */
  public void updateMessage(String id, Message message) {
    if(lastMessage != null && lastMessage.getMessageId().equals(id)) {
      lastMessage = message;
    }
    if(messages == null) {
      return;
    }
    int index = -1;
    for (int i = messages.size() - 1; i >= 0; i--) {
      Message msg = messages.get(i);
      if(msg.getMessageId().equals(id)) {
        index = i;
        break;
      }
    }
    if(index != -1) {
      messages.set(index, message);
    } else {
      if(messages.indexOf(message) == -1) {
        addOrUpdate(message);
      }
    }
  }
}
