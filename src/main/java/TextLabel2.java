public final class TextLabel2 extends TextLabel {
    public int priority;
    public boolean highlighted;

    /**
     * fontType is stored as priority and the flag as highlighted.
     */
    public TextLabel2(String text, boolean flag, int fontType) {
        setText(text);
        priority = fontType;
        highlighted = flag;
    }

    public final void draw(int offset, int clipH) {
        super.draw(offset, clipH);
    }
}
