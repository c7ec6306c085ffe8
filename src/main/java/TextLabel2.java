public final class TextLabel2 extends TextLabel {
    public int action;
    public boolean popsMenu;

    /**
     * MenuScreen.handleAction runs the action; popsMenu closes the menu after an action that
     * leaves it open.
     */
    public TextLabel2(String text, boolean popsMenu, int action) {
        setText(text);
        this.action = action;
        this.popsMenu = popsMenu;
    }

    public final void draw(int offset, int clipH) {
        super.draw(offset, clipH);
    }
}
