/*
 * Stand-in for the Skype desktop client (stubs/): no Skype client runs on these machines.
 * It is built into the program ahead of the Skype API library's class of this name, so the
 * library's own code runs unchanged against it. It answers the commands the library sends for
 * the calls Sydebex makes and keeps chats and chat messages in memory. Each sent message is
 * written to standard output as "[chat] text"; each line "handle: text" on standard input is a
 * message from that player in one group chat (unless -Dstubs.skype.input=false).
 */
package com.skype.connector.linux;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.skype.connector.Connector;

public final class LinuxConnector extends Connector {
	/** the handle the game master's messages come from */
	static final String OWN_HANDLE = "gamemaster";
	/** the group chat the players' lines are said in */
	static final String PLAYERS_CHAT = "#players";

	private static LinuxConnector instance;

	/** chat name → member handles */
	private final HashMap<String, List<String>> chats = new HashMap<String, List<String>>();
	/** message id → { BODY, FROM_HANDLE, CHATNAME } */
	private final HashMap<String, String[]> messages = new HashMap<String, String[]>();

	public static synchronized Connector getInstance() {
		if (instance == null) {
			instance = new LinuxConnector();
			if (!"false".equals(System.getProperty("stubs.skype.input"))) {
				Thread input = new Thread("Skype stand-in input") {
					public void run() {
						try {
							BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
							for (String line; (line = in.readLine()) != null;) {
								receive(line);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				input.setDaemon(true);
				input.start();
			}
		}
		return instance;
	}

	private LinuxConnector() {
	}

	/**
	 * A player's line "handle: text", said in the players' group chat. Like a Skype client, it
	 * tells the program only once the program has attached to it (Game → Entry).
	 */
	public static void receive(String line) {
		int colon = line.indexOf(':');
		LinuxConnector connector = (LinuxConnector) getInstance();
		if (colon > 0 && connector.getStatus() == Status.ATTACHED) {
			String handle = line.substring(0, colon).trim();
			synchronized (connector) {
				List<String> members = connector.chats.get(PLAYERS_CHAT);
				if (members == null) {
					connector.chats.put(PLAYERS_CHAT, members = new ArrayList<String>());
				}
				if (!members.contains(handle)) {
					members.add(handle);
				}
			}
			String id = connector.store(line.substring(colon + 1).trim(), handle, PLAYERS_CHAT);
			connector.fireMessageReceived("CHATMESSAGE " + id + " STATUS RECEIVED");
		}
	}

	private synchronized String store(String body, String from, String chat) {
		String id = String.valueOf(messages.size() + 1);
		messages.put(id, new String[] {body, from, chat});
		return id;
	}

	protected void initializeImpl() {
	}

	protected Status connect(int timeout) {
		setStatus(Status.ATTACHED);
		return getStatus();
	}

	protected void disposeImpl() {
	}

	/** Answers a command; one that waits for a reply starts with "#id ", which the reply repeats. */
	protected void sendCommand(String command) {
		String header = "";
		if (command.startsWith("#")) {
			header = command.substring(0, command.indexOf(' ') + 1);
			command = command.substring(header.length());
		}
		String[] words = command.split(" ", 3);
		if (command.startsWith("CHAT CREATE ")) {
			ArrayList<String> members = new ArrayList<String>();
			for (String handle : command.substring("CHAT CREATE ".length()).split(",")) {
				members.add(handle.trim().replace("\"", ""));
			}
			String chat = "#" + String.join(",", members);
			synchronized (this) {
				chats.put(chat, members);
			}
			fireMessageReceived(header + "CHAT " + chat + " STATUS " + (members.size() > 1 ? "MULTI_SUBSCRIBED" : "DIALOG"));
		} else if (words[0].equals("CHATMESSAGE") && words.length == 3) {
			String id = store(words[2], OWN_HANDLE, words[1]);
			System.out.println("[" + words[1] + "] " + words[2]);
			fireMessageReceived(header + "CHATMESSAGE " + id + " STATUS SENDING");
			fireMessageReceived("CHATMESSAGE " + id + " STATUS SENT");
		} else if (command.startsWith("GET CHATMESSAGE ")) {
			String[] get = command.split(" ");
			String[] message;
			synchronized (this) {
				message = messages.get(get[2]);
			}
			int field = Arrays.asList("BODY", "FROM_HANDLE", "CHATNAME").indexOf(get[3]);
			String value = (message != null && field >= 0) ? message[field] : "";
			fireMessageReceived(header + "CHATMESSAGE " + get[2] + " " + get[3] + " " + value);
		} else if (command.startsWith("GET ")) {
			fireMessageReceived(header + command.substring("GET ".length()) + " ");
		} else {
			fireMessageReceived(header + command);
		}
	}
}
