/** Werewolf: bites a villager each night from the second on. */
class Werewolf {
	int order = 1
	String side = "werewolf"
	static int cast = 1
	static boolean excluded = true

	String getRoleName() { "Werewolf" }
	static Integer getJustnumber(number) { number >= 9 ? 2 : 1 }
	static void setNumber(n) { cast = n }
	static Boolean isInvisible() { false }
	Boolean getBite() { excluded }
	static void setBite(b) { excluded = b }
	Integer getPriority() { 2 }
	String getCommand(boolean daytime, int day) { daytime ? "vote" : (day > 1 ? "bite" : null) }
}
