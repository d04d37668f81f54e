class Rules { static int limit = 2 }
