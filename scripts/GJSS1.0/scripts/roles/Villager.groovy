/** Villager: the players no other role takes. */
class Villager {
	int order = 0
	String side = "village"

	String getRoleName() { "Villager" }
	static Integer getJustnumber(number) { number }
	static void setNumber(n) {}
	static Boolean isInvisible() { true }
	Boolean getBite() { false }
	static void setBite(b) {}
	Integer getPriority() { 0 }
	String getCommand(boolean daytime, int day) { daytime ? "vote" : null }
}
