import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Screens hand data to each other through these static fields. A form reads them only in its
 * constructor, so titleText, itemText and savePending must be set before the form is built.
 */
public final class SlotEditForm extends Form implements CommandListener, ItemStateListener {

	// состояние ожидания сохранения имени
    public static boolean savePending= false;
	public static int slotIndex = 0;
    public static StringBuffer itemText = new StringBuffer("");
	public static StringBuffer titleText = new StringBuffer("");

	boolean useItemListener = false;
	private StringItem infoItem = null;
	private TextField inputField = null;

	private final Command backCommand = new Command(MenuCanvas.stringTable[14], Command.BACK, 2);
	private final Command saveCommand = new Command(MenuCanvas.stringTable[16], Command.BACK, 2);

	private midlet owner;

	public SlotEditForm(midlet owner) {
		// The title is copied once here; later changes to titleText do not reach an existing form.
		super(titleText.toString());

		this.owner = owner;

		// если сохранение имени или стандартная форма
		if (savePending) {
			// Starts from midlet.playerName and takes at most 10 characters; a longer
			// midlet.playerName makes the TextField constructor throw.
			inputField = new TextField(MenuCanvas.stringTable[24], midlet.playerName.toString(), 10, TextField.ANY);
			append(inputField);
			if (useItemListener) {
				setItemStateListener(this);
			} else {
				addCommand(saveCommand);
			}
		} else {
			infoItem = new StringItem( "", itemText.toString());
			append(infoItem);
			addCommand(backCommand);
		}

		setCommandListener(this);
	}

	// обработка команд формы; при Сохранить запоминаем введённое имя
	public final void commandAction(Command c, Displayable d) {
		if (c == saveCommand) {
			saveInput();
		}
		// Every command, save or back, returns to screen 1.
		owner.showScreen(1);
	}

	// обработка изменения поля ввода - если поддерживается
	public final void itemStateChanged(Item item) {
		saveInput();
		owner.showScreen(1);
	}

	private void saveInput() {
		 // Replaces the stored name rather than appending to it.
		 midlet.playerName.setLength(0);
		 midlet.playerName.append(inputField.getString());
	}

}
