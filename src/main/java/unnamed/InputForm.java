/*
 * Shows a one-field text form and hands the result to a Backgrounds listener: the ok command sends
 * the field's current text to accept, and the optional cancel command calls cancel.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form implements CommandListener {

	private Command okCommand;
	private Command cancelCommand; // null olabilir
	private TextField input;
	private Backgrounds listener;

	public InputForm(Backgrounds _listener, String title, String inputLabel, String previous,
					 int max_len, int input_type, String accept,
					 String cancel, boolean showCancel) {
		super(title);
		listener = _listener;
		input = new TextField(inputLabel, previous, max_len, input_type);
		append(input);
		okCommand = new Command(accept, Command.OK, 0);
		addCommand(okCommand);
		// Without showCancel, cancelCommand stays null and only the ok command reaches the
		// listener.
		if(showCancel) {
			cancelCommand = new Command(cancel, Command.OK, 0);
			addCommand(cancelCommand);
		}
		setCommandListener(this);
	}

	public final String getText() {
		return input.getString();
	}

	public final void commandAction(Command c, Displayable s)
	{
		// Commands are told apart by identity, since both are built with the same type and
		// priority.
		if(c == okCommand) {
			listener.accept(getText());
		} else if(c == cancelCommand) {
			listener.cancel();
		}
	}

}
