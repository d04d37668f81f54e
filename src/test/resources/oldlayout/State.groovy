class State { String name; int priority }
