public final class TextItem extends TextLabel {
  public String unit;
  public int baseCost;
  public TextItem(String label, String unit, int baseCost) {
    super();
    this.setText(label);
    this.unit = unit;
    this.baseCost = baseCost;
  }

  /**
   * Ignores x and y and fills the canvas with a panel, 10-pixel margins.
   */
  public final void draw(int x, int y) {
    MenuManager.game.doText(
      MenuManager.game.getGraphics(),
      this.text,
      0,
      10,
      MenuManager.game.getWidth() - 10,
      40,
      MenuManager.game.getHeight() - 50,
      MenuManager.frameCount,
      this.baseCost,
      this.unit
    );
  }
}
