/*
 * Turns raw connector messages about chat-message status into listener callbacks. Each monitor
 * registers itself with the shared Connector when built. Lines with the "CHATMESSAGE " or "MESSAGE
 * " prefix are split into id, property and value, and a SENT or RECEIVED status is passed to every
 * listener.
 */
package com.skype;

import com.skype.connector.AbstractConnectorListener;
import com.skype.connector.Connector;
import com.skype.connector.ConnectorException;
import com.skype.connector.ConnectorMessageEvent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Deprecated
public class ChatMessageMonitor extends AbstractConnectorListener {
	// A listener may be added or removed while an event is handed out, even from its own callback.
	private Set<ChatMessageMonitor.Listener> listeners = new CopyOnWriteArraySet<ChatMessageMonitor.Listener>();
	/**
	 * Shared by all monitors and overwritten by each message with a recognised prefix: true after
	 * "MESSAGE ", false after "CHATMESSAGE ".
	 */
	private static boolean protocolUnder3 = false;

	/**
	 * If registration fails, the error is only printed, and this monitor then gets no events.
	 */
	public ChatMessageMonitor() {
		try {
			Connector.getInstance().addConnectorListener(this);
		} catch (ConnectorException e) {
			e.printStackTrace();
		}
	}

	public synchronized void addListener(ChatMessageMonitor.Listener listener) {
		this.listeners.add(listener);
	}

	public synchronized boolean removeListener(ChatMessageMonitor.Listener listener) {
		return this.listeners.remove(listener);
	}

	public void messageReceived(ConnectorMessageEvent event) {
		String message = event.getMessage();
		System.out.println(message);
		String data;
		if (message.startsWith("CHATMESSAGE ")) {
			data = message.substring("CHATMESSAGE ".length());
			protocolUnder3 = false;
		} else if (message.startsWith("MESSAGE ")) {
			data = message.substring("MESSAGE ".length());
			protocolUnder3 = true;
		} else {
			return;
		}
		// For example, "CHATMESSAGE 123 STATUS SENT" gives data "123 STATUS SENT" and parameters
		// ["123", "STATUS", "SENT"], which are the message id, the property and its value.
		String[] parameters = data.split(" ");
		if ("STATUS".equals(parameters[1])) {
			// This lookup is done once, so every listener is given the same instance.
			ChatMessageFixed chatMessageFixed = ChatMessageFixed.getInstance(parameters[0]);
			// A listener that fails is reported, and the others are still told.
			if ("SENT".equals(parameters[2])) {
				for (ChatMessageMonitor.Listener listener : this.listeners) {
					try {
						listener.chatMessageSent(chatMessageFixed);
					} catch (SkypeException e) {
						e.printStackTrace();
					}
				}
			} else if ("RECEIVED".equals(parameters[2])) {
				for (ChatMessageMonitor.Listener listener : this.listeners) {
					try {
						listener.chatMessageReceived(chatMessageFixed);
					} catch (SkypeException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static boolean isProtocolUnder3() {
		return protocolUnder3;
	}

	public interface Listener {
		void chatMessageSent(ChatMessageFixed message) throws SkypeException;
		void chatMessageReceived(ChatMessageFixed message) throws SkypeException;
	}
}
