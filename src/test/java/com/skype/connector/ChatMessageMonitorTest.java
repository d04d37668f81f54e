/*
 * Checks that ChatMessageMonitor tells its listeners about sent and received chat messages, that
 * an old-style MESSAGE event flips isProtocolUnder3 without telling anyone, and that listeners may
 * remove themselves while being told.
 */
package com.skype.connector;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.skype.ChatMessageFixed;
import com.skype.ChatMessageMonitor;
import com.skype.Skype;
import com.skype.SkypeException;
import com.skype.connector.linux.LinuxConnector;

@SuppressWarnings("deprecation")
public class ChatMessageMonitorTest {
	@Test
	public void tellsListenersOfSentAndReceivedMessages() throws Exception {
		// A blocking queue, because the callbacks may come from another thread; each poll waits up
		// to 5 s for the next one.
		LinkedBlockingQueue<String> told = new LinkedBlockingQueue<String>();
		ChatMessageMonitor monitor = new ChatMessageMonitor();
		monitor.addListener(new ChatMessageMonitor.Listener() {
			public void chatMessageSent(ChatMessageFixed message) throws SkypeException {
				told.add("sent " + message.getContent());
			}

			public void chatMessageReceived(ChatMessageFixed message) throws SkypeException {
				told.add("received " + message.getSenderId() + " " + message.getContent());
			}
		});
		Skype.chat("\"alice\"").send("hi");
		assertEquals("sent hi", told.poll(5, TimeUnit.SECONDS));
		LinuxConnector.receive("alice: hello");
		assertEquals("received alice hello", told.poll(5, TimeUnit.SECONDS));
		assertFalse(ChatMessageMonitor.isProtocolUnder3());

		// A MESSAGE event, unlike CHATMESSAGE, marks the protocol as under 3 and reaches no
		// listener within 300 ms.
		monitor.messageReceived(new ConnectorMessageEvent(this, "MESSAGE 99 STATUS READ"));
		assertTrue(ChatMessageMonitor.isProtocolUnder3());
		assertNull(told.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void listenersMayRemoveThemselvesWhenTold() {
		ArrayList<String> told = new ArrayList<String>();
		ChatMessageMonitor monitor = new ChatMessageMonitor();
		for (String name : new String[] {"a", "b"}) {
			monitor.addListener(new ChatMessageMonitor.Listener() {
				public void chatMessageSent(ChatMessageFixed message) {
					told.add(name);
					monitor.removeListener(this);
				}

				public void chatMessageReceived(ChatMessageFixed message) {
				}
			});
		}
		// Each listener removes itself on the first event, so the second event tells nobody; "a"
		// and "b" once each proves that removing during notification skips no other listener.
		// Sorting drops the call order.
		monitor.messageReceived(new ConnectorMessageEvent(this, "CHATMESSAGE 7 STATUS SENT"));
		monitor.messageReceived(new ConnectorMessageEvent(this, "CHATMESSAGE 8 STATUS SENT"));
		Collections.sort(told);
		assertEquals(Arrays.asList("a", "b"), told);
	}
}
