package scripts

/** A player's state; a priority below 51 is drawn as dead. */
class State {
	String name
	int priority
}
