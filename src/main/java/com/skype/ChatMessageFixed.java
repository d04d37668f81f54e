package com.skype;

import java.util.HashMap;

/**
 * The chat message with a given id, one instance per id, as handed to
 * ChatMessageMonitor's listeners.
 */
public final class ChatMessageFixed {
	private static final HashMap<String, ChatMessageFixed> messages = new HashMap<String, ChatMessageFixed>();
	private final String id;

	private ChatMessageFixed(String id) {
		this.id = id;
	}

	public static ChatMessageFixed getInstance(String id) {
		synchronized (messages) {
			if (!messages.containsKey(id)) {
				messages.put(id, new ChatMessageFixed(id));
			}
			return messages.get(id);
		}
	}

	public String getContent() throws SkypeException {
		return ChatMessage.getInstance(id).getContent();
	}

	public String getSenderId() throws SkypeException {
		return ChatMessage.getInstance(id).getSenderId();
	}
}
