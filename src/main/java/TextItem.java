/**
 * Menu entry that keeps a title and flag bits and draws its text as a screen-sized panel through
 * MenuManager.game.drawPanel, using the latest menu keys; MenuScreen.dispatch returns 2 for it.
 */
public final class TextItem extends TextLabel {
  public String title;
  public int flags;
  public TextItem(String label, String title, int flags) {
    super();
    this.setText(label);
    this.title = title;
    this.flags = flags;
  }

  public final void draw(int x, int y) {
    MenuManager.game.drawPanel(
      MenuManager.game.getGraphics(),
      this.text,
      0,
      10,
      MenuManager.game.getWidth() - 10,
      40,
      MenuManager.game.getHeight() - 50,
      MenuManager.keys,
      this.flags,
      this.title
    );
  }
}
