/**
 * A TextLabel whose constructor sets and measures the text and records a screen id and keepStack
 * flag.
 */
public final class PriorityTextLabel extends TextLabel {

    public int screenId;
    public boolean keepStack;

    public PriorityTextLabel(final String s, final int screenId, final boolean keepStack) {
        super();
        this.setText(s);
        this.screenId = screenId;
        this.keepStack = keepStack;
    }
}
