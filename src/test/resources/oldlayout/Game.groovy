/** A test script in the other layout, with the old "roll" names. */
class Game {
	ArrayList actors = []
	ArrayList timename = ["Morning"]
	ArrayList history = []
	String mode = "f"
	boolean dealt = false
	def firstvictim

	Boolean addActor(name, id) { actors << new Actor(name: name, state: new State(name: id, priority: id == "Dead" ? 10 : 100)); true }
	Actor getActor(name) { actors.find { it.name == name } }
	ArrayList getActorsData() { actors.collect { [it.state.priority, it.name, it.getRollName(), it.state.name, "x" + Rules.limit] } }
	ArrayList getOptionList() { [["Mode", "mode", "String", ["Fast": "f", "Slow": "s"]]] }
	void addHistory(actor) { history << actor.name }
	void dealRolls() { dealt = true }
	String twice(s) { s + s }
}
