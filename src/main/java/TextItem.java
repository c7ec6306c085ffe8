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
    mybombman.game.drawPanel(
      mybombman.game.getGraphics(),
      this.text,
      0,
      10,
      mybombman.game.getWidth() - 10,
      40,
      mybombman.game.getHeight() - 50,
      mybombman.frameCount,
      this.baseCost,
      this.unit
    );
  }
}
