/*
 * Text pane that appends styled text at the document end and moves the caret there so the view
 * follows new text.
 */
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

class ColorPane extends JTextPane  {
	protected void append(String str, AttributeSet attr) {
		Document doc = this.getDocument();
		try {
			doc.insertString(doc.getLength(), str, attr);
			setCaretPosition(doc.getLength());
		} catch (BadLocationException e) {}
    }

	void scrollDown() {
		setCaretPosition(this.getDocument().getLength());
	}
}
