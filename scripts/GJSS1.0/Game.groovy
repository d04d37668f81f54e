import scripts.Actor
import scripts.State
import sydebex.SydebexGame
import sydebex.SydebexInterface
import sydebex.SydebexSkype

/** The standard Werewolf game: villagers, werewolves and a seer. */
class Game {
	ArrayList actors = []
	ArrayList timename = ["Night", "Day"]
	ArrayList states = [new State(name: "Alive", priority: 100), new State(name: "Dead", priority: 0)]
	Actor firstvictim
	boolean over = false
	/** options */
	Integer discussion = 3
	Boolean openRole = true

	ArrayList getOptionList() {
		[["Discussion (minutes)", "discussion", "Integer"], ["Tell a dead player's role", "openRole", "Boolean"]]
	}

	String getNamebySkypeid(id) {
		synchronized (actors) {
			actors.find { it.skypeid != null && it.skypeid == id }?.name
		}
	}

	Boolean addActor(name, skypeid) {
		synchronized (actors) {
			if (getActor(name) != null || (skypeid != null && getNamebySkypeid(skypeid) != null)) return false
			def actor = new Actor(name: name, skypeid: skypeid, state: getState("Alive"))
			actor.setRole(SydebexGame.getRoles()[0])
			actors << actor
		}
		SydebexGame.addLog("${name} joined.".toString())
		true
	}

	void removeActor(name) {
		synchronized (actors) {
			actors.remove(getActor(name))
		}
	}

	Actor getActor(name) {
		actors.find { it.name == name }
	}

	/** true when a player already has this name */
	Boolean checkNameDuplication(name) {
		getActor(name) != null
	}

	void addHistory(actor) {
		actor.history << "Day ${SydebexGame.day} ${timename[SydebexGame.time]}: ${actor.state.name}".toString()
	}

	ArrayList getStateNames() {
		states*.name
	}

	State getState(name) {
		states.find { it.name == name }
	}

	/** Deals the cast; the first victim never gets a role excluded in the start dialog. */
	void dealRoles() {
		def roles = SydebexGame.getRoles()
		def pool = []
		roles.eachWithIndex { role, i -> if (i > 0) role.getCast().times { pool << role } }
		(actors.size() - pool.size()).times { pool << roles[0] }
		Collections.shuffle(pool)
		def first = pool.find { !it.newInstance().getBite() } ?: pool[0]
		pool.remove(first)
		firstvictim.setRole(first)
		actors.findAll { it != firstvictim }.eachWithIndex { actor, i -> actor.setRole(pool[i]) }
		actors.each {
			it.state = getState("Alive")
			it.notices = []
			it.history = []
			it.target = null
		}
		over = false
		SydebexGame.day = 1
		SydebexGame.time = 0
		SydebexGame.addLog("The roles were dealt.")
	}

	void noticeRoles() {
		actors.each { notice(it, "You are a ${SydebexGame.getAlias(it.getRoleName())}.") }
		def wolves = actors.findAll { it.role.side == "werewolf" }
		def text = "The werewolves are: ${wolves*.name.join(', ')}".toString()
		wolves.each { it.notices << text }
		def ids = wolves*.skypeid.findAll { it != null }
		if (ids) SydebexSkype.notice(ids as String[], text)
	}

	void notice(actor, text) {
		actor.notices << text.toString()
		if (actor.skypeid != null) SydebexSkype.notice(actor.skypeid, text.toString())
	}

	void announce(text) {
		SydebexSkype.noticeAll(text.toString())
		SydebexGame.addLog(text.toString())
	}

	void sendMessage(name, type, target) {
		def actor = getActor(name)
		if (actor != null && "${type}@${target}".toString() in actor.getCommands(actors)) {
			actor.target = getActor(target)
			SydebexGame.addLog("${name}: ${type}@${target}".toString())
		}
	}

	Boolean checkStep() {
		actors.every { it.getCommand() == null || it.target != null }
	}

	void startPhase() {
		if (over) return
		actors.each { it.target = null }
		if (SydebexGame.time == 1) {
			SydebexInterface.setTimer(discussion, 0)
			announce("Day ${SydebexGame.day} begins. Discuss, then vote with vote@name.")
		} else {
			announce("Night ${SydebexGame.day} falls. Werewolves bite with bite@name, the seer divines with divine@name.")
		}
	}

	Boolean endPhase() {
		if (over) return true
		if (SydebexGame.time == 1) {
			def voted = most(actors.findAll { it.alive }*.target, false)
			if (voted == null) {
				actors.each { it.target = null }
				announce("The vote is tied. Vote again.")
				return false
			}
			kill(voted, "was executed")
			SydebexGame.day++
			SydebexGame.time = 0
		} else {
			actors.findAll { it.getCommand() == "divine" && it.target != null }.each {
				notice(it, "${it.target.name} is ${it.target.role.side == 'werewolf' ? '' : 'not '}a werewolf.")
			}
			def bitten = (SydebexGame.day == 1) ? firstvictim : most(actors.findAll { it.getCommand() == "bite" }*.target, true)
			if (bitten != null) kill(bitten, "was found dead")
			SydebexGame.time = 1
		}
		checkEnd()
		true
	}

	/** The most named player; on a tie one of them if anyOnTie, else null. */
	Actor most(targets, boolean anyOnTie) {
		def counts = targets.findAll { it != null }.countBy { it }
		if (counts.isEmpty()) return null
		def top = counts.findAll { it.value == counts.values().max() }.keySet().toList()
		(top.size() == 1 || anyOnTie) ? top[new Random().nextInt(top.size())] : null
	}

	void kill(actor, how) {
		actor.state = getState("Dead")
		SydebexGame.addHistory(actor)
		announce("${actor.name} ${how}." + (openRole ? " ${actor.name} was a ${SydebexGame.getAlias(actor.getRoleName())}." : ""))
	}

	void checkEnd() {
		def living = actors.findAll { it.alive }
		def wolves = living.count { it.role.side == "werewolf" }
		if (wolves == 0 || wolves >= living.size() - wolves) {
			over = true
			announce((wolves == 0 ? "The village wins. " : "The werewolves win. ") + actors.collect { "${it.name}: ${SydebexGame.getAlias(it.getRoleName())}" }.join(", "))
		}
	}
}
