/*
 * Connects the game to Skype chat. At most one chat listener is kept in chatadapter.
 * waitforEntrant installs one that turns entry messages into game actors and remembers their chat
 * in allchat. waitTarget, only while a listener exists, swaps it for one that relays player
 * messages to SydebexGame. noticeAll posts to the remembered chat and notice opens chats with
 * given users; every Skype call runs on a worker thread through execute, which blocks until that
 * thread ends.
 */
package sydebex;

import com.skype.Chat;
import com.skype.ChatMessage;
import com.skype.ChatMessageAdapter;
import com.skype.Skype;
import com.skype.SkypeException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Display;

public class SydebexSkype {
	/**
	 * Set under the class lock; a worker sets it back to null if registration fails.
	 */
	private static ChatMessageAdapter chatadapter;
	public static Chat allchat;

	private SydebexSkype() {
	}

	/** 入室を待ち受けます。 */
	public static void waitforEntrant() {
		// The localized command text is quoted so its characters match literally, followed by a
		// half- or full-width @; with command text C, the message C@Alice adds the actor Alice.
		waitforEntrant(
				Pattern.quote(SydebexLocalization.getBundle("SydebexSkype.properties").getString("command.entry")) + "[@＠]");
	}

	/** 入室を待ち受けます。 */
	public static void waitforEntrant(String password) {
		// Removing the old listener first keeps only one listener registered.
		synchronized (SydebexSkype.class) {
			removeListener();
			// password is used as a regular expression; anything after it, at least one character,
			// becomes the actor name passed along with the sender's id.
			String text = password + "(.+)";
			final Pattern pattern = Pattern.compile(text);
			chatadapter = new ChatMessageAdapter() {
				@Override
				public void chatMessageReceived(ChatMessage message) throws SkypeException {
					String content = message.getContent();
					Matcher matcher = pattern.matcher(content);
					if (matcher.matches()) {
						// Each accepted entry replaces allchat with its chat, which noticeAll
						// later uses.
						allchat = message.getChat();
						SydebexGame.addActor(matcher.group(1), message.getSenderId());
					}
				}
			};
			execute(new Thread() {
				@Override
				public void run() {
					try {
						Skype.addChatMessageListener(chatadapter);
					} catch (SkypeException e) {
						e.printStackTrace();
						// A failed registration leaves no listener, so a later waitTarget does
						// nothing.
						chatadapter = null;
					}
				}
			});
		}
	}

	/** 情報の受け取りを待ち受けます。 */
	public static void waitTarget() {
		synchronized (SydebexSkype.class) {
			// Without an entry listener in place nothing changes, so the relay listener only
			// replaces a successful waitforEntrant.
			if (chatadapter != null) {
				removeListener();
				// The lazy first group splits at the first @: "bob@hi@you" sends "hi@you" to the
				// target bob.
				String text = "(.+?)[@＠](.*)";
				final Pattern pattern = Pattern.compile(text);
				chatadapter = new ChatMessageAdapter() {
					@Override
					public void chatMessageReceived(ChatMessage message) throws SkypeException {
						String name = SydebexGame.getNamebySkypeid(message.getSenderId());
						// Messages from senders the game has not registered are ignored.
						if (name != null) {
							String content = message.getContent();
							Matcher matcher = pattern.matcher(content);
							if (matcher.matches()) {
								SydebexGame.sendMessage(name, matcher.group(1), matcher.group(2));
							}
						}
					}
				};
				execute(new Thread() {
					@Override
					public void run() {
						try {
							Skype.addChatMessageListener(chatadapter);
						} catch (SkypeException e) {
							e.printStackTrace();
							chatadapter = null;
						}
					}
				});
			}
		}
	}

	/** リスナーを削除します。 */
	public static void removeListener() {
		synchronized (SydebexSkype.class) {
			if (chatadapter != null) {
				execute(new Thread() {
					@Override
					public void run() {
						Skype.removeChatMessageListener(chatadapter);
					}
				});
				// Cleared only after execute returns, because the worker reads the field when it
				// runs.
				chatadapter = null;
			}
		}
	}

	/** 指定した相手に通知を送ります。 */
	public static Chat notice(String target, String message) {
		// The one-element array lets the worker hand back the chat; execute waits, so the chat is
		// set when read, or still null if sending failed.
		Chat[] chat = new Chat[] { null };
		execute(new Thread() {
			@Override
			public void run() {
				try {
					// The target is wrapped in double quotes unless it is already quoted.
					chat[0] = Skype
							.chat((target.startsWith("\"") && target.endsWith("\"")) ? target : ('"' + target + '"'))
							.send(message).getChat();
				} catch (SkypeException e) {
					e.printStackTrace();
				}
			}
		});
		return chat[0];
	}

	/** 指定した相手に通知を送ります。 */
	public static Chat notice(String[] targets, final String message) {
		// Each target is quoted the same way as in the single-target notice.
		final String[] quotedTargets = new String[targets.length];
		final Chat[] chat = new Chat[] { null };
		for (int i = 0; i < targets.length; i++) {
			if (targets[i].startsWith("\"") && targets[i].endsWith("\"")) {
				quotedTargets[i] = targets[i];
			} else {
				quotedTargets[i] = '"' + targets[i] + '"';
			}
		}
		execute(new Thread() {
			@Override
			public void run() {
				try {
					chat[0] = Skype.chat(quotedTargets).send(message).getChat();
				} catch (SkypeException e) {
					e.printStackTrace();
				}
			}
		});
		return chat[0];
	}

	/** ＰＭ機能の有効・無効を設定します。（現在は何もしません。） */
	@Deprecated
	public static void setEnabledIndividual(boolean enabled) {
	}

	/** ＰＭ機能が有効かどうかを返します。（常に false を返します。） */
	@Deprecated
	public static boolean isEnabledIndividual() {
		return false;
	}

	/** 全員に通知を送ります。 */
	public static void noticeAll(final String message) {
		// Does nothing until an entry message has set allchat.
		if (allchat != null) {
			execute(new Thread() {
				@Override
				public void run() {
					try {
						allchat.send(message);
					} catch (SkypeException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/** 渡したスレッドを実行し、完了するまで待ち受けます。 */
	private static void execute(Thread exec) {
		exec.start();
		// On the UI thread, events are pumped while waiting so the window stays responsive, and
		// an empty task queued when the worker ends wakes the display (a bare wake before its
		// sleep would be lost); other threads join. An interrupt ends the wait early.
		if (Display.findDisplay(Thread.currentThread()) == SydebexInterface.getDisplay()) {
			new Thread() {
				@Override
				public void run() {
					try {
						exec.join();
					} catch (InterruptedException e) {
					}
					SydebexInterface.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}.start();
			while (exec.getState() != Thread.State.TERMINATED) {
				if (!SydebexInterface.getDisplay().readAndDispatch()) {
					SydebexInterface.getDisplay().sleep();
				}
			}
		} else {
			try {
				exec.join();
			} catch (InterruptedException e) {
			}
		}
	}
}
