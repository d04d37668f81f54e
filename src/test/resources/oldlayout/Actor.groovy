class Actor {
	String name
	def roll = new Commoner()
	State state
	String getRollName() { roll.getRollName() }
}
