package scripts

import sydebex.SydebexGame
import sydebex.SydebexInterface

/** A player. */
class Actor {
	String name
	String skypeid
	State state
	def role
	/** the player named by this phase's command */
	Actor target
	ArrayList notices = []
	ArrayList history = []

	String getRoleName() {
		role.getRoleName()
	}

	void setRole(Class clz) {
		role = clz.newInstance()
	}

	boolean isAlive() {
		state.priority > 50
	}

	/** The command this player gives in the current phase, or null. */
	String getCommand() {
		(SydebexGame.onPhase && alive && !SydebexGame.getProperty("over")) ? role.getCommand(SydebexGame.time == 1, SydebexGame.day) : null
	}

	ArrayList getCommands(actors) {
		def command = getCommand()
		if (command == null) return []
		actors.findAll { it != this && it.alive && !(command == "bite" && it.role.side == "werewolf") }.collect { "${command}@${it.name}".toString() }
	}

	void copynoticelog() {
		SydebexInterface.copyClipboard(notices.join("\n"))
	}
}
