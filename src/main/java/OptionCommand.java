/*
 * A menu option label that draws its text through TextLabel, then a 16-pixel icon from arrowsPic
 * to the right of the centred text, taking source column 96 when bold and 80 otherwise.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionCommand extends TextLabel {
	public int itemIndex; public boolean checked;
	public String label;
	public OptionCommand(String text, boolean aligned,
		int itemIndex) {
		label = text; setText(text); bold = aligned;
		checked = aligned; this.itemIndex = itemIndex;
	}
 
	public void draw(int startPixel, int endPixel) {

		int x = 0;

		super.draw(startPixel, endPixel);
		if (text == null) return;
		Graphics context = MenuScreen.host.getGraphics();
		// x is half of the text width plus screen width, plus 5: text 60 wide on a 176 screen
		// gives 123, with 2 more for centred menu text.
		if (centered) {x = 2; x += 5 + ((MenuManager.menuFont.
			textWidth(text) + GameScreen.screenWidth) >> 1);}
		else {x = 5 + ((MenuManager.hudFont.
			textWidth(text) + GameScreen.screenWidth) >> 1);}
		if (!bold) context.drawRegion(GameScreen.arrowsPic, 80, 0, 16, 
			16, 0, x, endPixel, 0);
		else context.drawRegion(GameScreen.arrowsPic, 96, 0, 16, 
			16, 0, x, endPixel, 0);
	}
}
