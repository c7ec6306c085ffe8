/**
 * A menu whose navigate returns 4 while GameScreen.infoReady() holds, else the base result.
 */
public final class RestrictedMenu extends MenuScreen {

	public RestrictedMenu(int w, int h, GameScreen cv) {
		super(w, h, cv);
	}

	public final int navigate(int keyCode) {
		int state = super.navigate(keyCode);

		if (GameScreen.infoReady())
			return 4;

		return state;
	}
}
