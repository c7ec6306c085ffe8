/**
 * A text label whose text is set to four dots when constructed.
 */
public final class DotsText extends TextLabel {
	public DotsText() {
		this.setText("....");
	}
}
