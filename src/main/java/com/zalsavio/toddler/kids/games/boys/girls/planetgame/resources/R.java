package com.zalsavio.toddler.kids.games.boys.girls.planetgame.resources;

public final class R {
	private R(){}

	public static final class drawable {
		private drawable(){}
		
		public static final int app_icon = 2130968576;
		public static final int app_not = 2130968577;
	}

}
