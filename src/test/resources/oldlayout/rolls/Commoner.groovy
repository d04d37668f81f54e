class Commoner {
	String getRollName() { "Commoner" }
	Integer getPriority() { 0 }
}
