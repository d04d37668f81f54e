/** Seer: learns each night whether a player is a werewolf. */
class Seer {
	int order = 2
	String side = "village"
	static int cast = 1
	static boolean excluded = false

	String getRoleName() { "Seer" }
	static Integer getJustnumber(number) { 1 }
	static void setNumber(n) { cast = n }
	static Boolean isInvisible() { false }
	Boolean getBite() { excluded }
	static void setBite(b) { excluded = b }
	Integer getPriority() { 1 }
	String getCommand(boolean daytime, int day) { daytime ? "vote" : "divine" }
}
