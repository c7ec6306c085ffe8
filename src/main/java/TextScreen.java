/**
 * A text label whose text is the string given to its constructor.
 */
public final class TextScreen extends TextLabel {

	public TextScreen(String str) {
		this.setText(str);
	}
}
