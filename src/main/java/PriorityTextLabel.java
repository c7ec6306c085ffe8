public final class PriorityTextLabel extends TextLabel {

    public int priority;
    public boolean flashing;

    /**
     * Widths are measured here through setText, so both fonts must already be loaded.
     */
    public PriorityTextLabel(final String s, final int priority, final boolean flashing) {
        super();
        this.setText(s);
        this.priority = priority;
        this.flashing = flashing;
    }
}
