import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Menu canvas. A worker thread started in the constructor runs the splashes, the sound prompt and
 * the menu loop. Key callbacks only set pendingKey, pendingAction and action for that thread to
 * consume.
 */
public final class MenuCanvas extends Canvas {

    public MenuCanvas(final midlet midletApp) {
        screenState = 0;

        currentIndex = 0;
        currentState = 0;
        pendingAction = false;
        pendingKey = -1;
        exitRequested = false;
        soundPromptOpen = true;
        selectedOption = 0;

        this.midletApp = midletApp;
        delaycount = 0;
        splashDarkImg = null;
        menuShowing = false;

        setFullScreenMode(true);

        // фиксируем ширину и высоту экрана
        canvasWidth = getWidth();
        canvasHeight = getHeight();

        // загрузка строк и доп-ных данных
        try {
            // Must run before the thread starts and before rowWeights is edited, since both use
            // the tables it loads.
            loadStrings();
        }
        catch (Exception e) {
        }
        // скрываем пункт 1 в состоянии меню 2
        rowWeights[2][1] = 0;

        // Инициализация и последующий старт потока с обработкой основной логики меню
        menuThread = new Thread(
            new Runnable() {
                private final MenuCanvas canvas;
                private final midlet app;

                {
                    canvas = MenuCanvas.this;
                    app = midletApp;
                }

                public final void run() {
                    // показываем экран загрузки
                    canvas.repaint();
                    canvas.serviceRepaints();

                    // загружаем шрифт
                    try {
                        if (fontImage == null) {
                            fontImage = Image.createImage("/font.png");
                        }

                    }
                    catch (Exception ignored) {
                    }

                    // phase is static, so it carries over to later canvas instances. 0 runs the
                    // normal menu, 1 builds the help text and leaves, 2 returns to the main screen
                    // after help.
                    if (phase == 0) {
                        // если вернулись из формы ввода имени для рекорда
                        if (GameScreen.lastScore >= 0 && SlotEditForm.savePending)
                        {
                            // вписываем в таблицу и сохраняем
                            midlet.scores[SlotEditForm.slotIndex] = GameScreen.lastScore;
                            // This runs on the pass after the name form. The typed name is in
                            // midlet.playerName and goes into the chosen slot. Clearing lastScore
                            // and savePending afterwards lets the menu below show.
                            midlet.names[SlotEditForm.slotIndex].setLength(0);
                            midlet.names[SlotEditForm.slotIndex].append(midlet.playerName.toString());
                            midlet.saveData();
                            GameScreen.lastScore = -1;
                            SlotEditForm.savePending = false;
                        }

                        // первый запуск - показываем сплеши
                        if (!app.started) {
                            // Shows up to three optional images, splash0 to splash2, and skips any
                            // that are missing. Each stays up to 100 × 20 ms = 2 s, and a key or
                            // exit skips all the rest.
                            for (int i = 0; i < 3; i++) {
                                boolean stop = false;
                                canvas.splashImg = null;
                                try {
                                    canvas.splashImg = Image.createImage("/splash" + Integer.toString(i) + ".png");
                                }
                                catch (Exception ignored) {
                                }
                                if (canvas.splashImg != null) {
                                    canvas.screenState = 2;
                                    canvas.repaint();
                                    canvas.serviceRepaints();

                                    // показываем с паузой
                                    for (int j = 0; j < 100; j++) {
                                        if (canvas.pendingAction || canvas.exitRequested) {
                                            // Consume the key so it does not also act on the next
                                            // screen.
                                            canvas.pendingAction = false;
                                            canvas.pendingKey = -1;
                                            stop = true;
                                            break;
                                        }

                                        try {
                                            Thread.sleep(20);

                                        }
                                        catch (Exception ignored) {
                                        }
                                    }
                                }

                                if (stop) {
                                    break;
                                }
                            }
                        }

                        // если нет нового рекорда - показываем меню
                        if (GameScreen.lastScore < 0) {
                            // The menu part runs only when no record is waiting for a name.
                            // Otherwise the menu loop is skipped and the name form opens after
                            // cleanup.
                            canvas.screenState = 0;
                            canvas.splashImg = null;
                            canvas.splashDarkImg = null;

                            // если не звавершаем работу
                            if (!canvas.exitRequested) {
                                // загружаем сплеш и затемнение, отрисовываем их
                                try {
                                    canvas.splashImg = Image.createImage("/splash.png");
                                    canvas.splashDarkImg = Image.createImage("/splash_dark.png");
                                }
                                catch (Exception ignored) {
                                }
                                canvas.repaint();
                                canvas.serviceRepaints();
                            }

                            // загружаем настройки
                            midlet.loadSettings();
                            // With slot 0, visible item 1 of state 0 is hidden and raw item 0 of
                            // state 0 leads to state 7. With slot 1, the cursor starts on item 1.
                            if (midlet.slot == 0) {
                                canvas.rowWeights[0][1] = 0;
                                canvas.nextNode[0][0] = 7;
                            }
                            if (midlet.slot == 1) {
                                canvas.currentIndex = 1;
                            }

                            // если не завершаем работу - готовим музыку
                            if (!canvas.exitRequested) {
                                // загружаем аудио
                                canvas.createPlayer();

                                // первый запуск - спрашиваем звук или нет
                                if (!app.started) {
                                    // First launch only: screenState 10 draws the sound prompt.
                                    // The loop polls every 100 ms until OK clears
                                    // soundPromptOpen or an exit is requested.
                                    canvas.screenState = 10;

                                    // в зависимости от текущего состояния звука - выбор по умолчанию
                                    if (midlet.soundLevel == 0) {
                                        // When sound is off, the default is row 1, the row that
                                        // keeps sound off.
                                        canvas.selectedOption = 1;
                                    }

                                    // обработка выбора
                                    while (canvas.soundPromptOpen && !canvas.exitRequested) {
                                        if (canvas.pendingKey >= 0) {
                                            canvas.processSoftKey();
                                        }
                                        // если есть команда - обрабатываем
                                        if (canvas.pendingAction) {
                                            switch (canvas.action) {
                                                case 8:
                                                    // Action 8 moves down and 2 moves up; both are
                                                    // clamped to rows 0 and 1.
                                                    canvas.selectedOption++;
                                                    if (canvas.selectedOption > 1) { canvas.selectedOption = 1; }
                                                    break;
                                                case 2:
                                                    canvas.selectedOption--;
                                                    if (canvas.selectedOption < 0) { canvas.selectedOption = 0; }
                                                    break;
                                                case 5:
                                                    canvas.soundPromptOpen = false;
                                                    // Row 1 turns sound off. Row 0 sets level 1 only if
                                                    // sound was off, so an existing level 1 to 3 is
                                                    // kept.
                                                    if (canvas.selectedOption == 1) {
                                                        midlet.soundLevel = 0;
                                                    }
                                                    else if (midlet.soundLevel == 0) {
                                                        midlet.soundLevel = 1;
                                                    }
                                                    midlet.saveSettings();
                                                    break;
                                                default:
                                                    break;
                                            }

                                            // обработано действие
                                            canvas.pendingAction = false;
                                        }

                                        // показываем
                                        canvas.repaint();
                                        canvas.serviceRepaints();

                                        try {
                                            Thread.sleep(100);
                                        }
                                        catch (Exception ignored) {
                                        }
                                    }
                                }

                                // перерисовываем сплеш
                                canvas.screenState = 1;
                                // Only the splash is drawn here, since menuShowing is still false.
                                canvas.repaint();
                                canvas.serviceRepaints();

                                // запуск аудио, если звук не выключен
                                try {
                                    // A soundLevel of 0 means off.
                                    if (midlet.soundLevel != 0) {
                                        canvas.startPlayer();
                                    }

                                }
                                catch (Exception ignored) {
                                }
                            }

                            // проверяем состояние старта приложения и при необходимости его меняем
                            if (!app.started && !canvas.exitRequested) {
                                // Set before the wait, so later canvases do not repeat the
                                // splashes or the sound prompt.
                                app.started = true;

                                // Waits up to 50 × 100 ms = 5 s on the bare splash. A key ends the
                                // wait early and is consumed, so it does not also act in the menu.
                                for (int i = 0; i < 50; i++) {
                                    // ждем 5 сек при первом запуске (если на это время не будет действий пользователя)
                                    try {
                                        Thread.sleep(100);

                                    }
                                    catch (Exception ignored) {
                                    }

                                    // если есть действия - заканчиваем ожидание
                                    if (canvas.pendingAction || canvas.exitRequested) {
                                        canvas.pendingAction = false;
                                        canvas.pendingKey = -1;
                                        break;
                                    }
                                }
                            }

                            // переходим в режим интерактивного меню, если не указан выход из приложения
                            if (!canvas.exitRequested) {
                                canvas.menuShowing = true;
                            }
                        }

                        // цикл интерактивного меню
                        while (canvas.menuShowing) {
                            // обработка мягких кнопок
                            if (canvas.pendingKey >= 0) {
                                // Soft keys are handled first, so an OK they raise is processed in
                                // the same pass.
                                canvas.processSoftKey();
                            }

                            // если есть команда - обрабатываем
                            if (canvas.pendingAction) {
                                // Cleared before handling, so a key pressed while handleAction
                                // runs stays pending.
                                canvas.pendingAction = false;
                                canvas.handleAction();
                            }
                            else {
                                // если ее нет - то спим
                                try {
                                    // Sleeps only when idle, so queued actions are handled without
                                    // delay.
                                    Thread.sleep(50);

                                }
                                catch (Exception ignored) {
                                }
                            }

                            // показываем
                            canvas.repaint();
                            canvas.serviceRepaints();

                            // уменьшаем счётчик задержки
                            if (canvas.delaycount <= 0) { canvas.delaycount += 0; } else { canvas.delaycount--; }
                        }

                        // освобождаем плеер
                        canvas.releasePlayer();

                        // освобождаем доп-ные ресурсы
                        canvas.releaseData();

                        // обработка перехода в экран игры и его загрузка
                        if (GameScreen.lastScore >= 0 && !SlotEditForm.savePending) {
                            // First pass with a new record: mark the name entry pending and open
                            // the form. The next canvas stores the record in the phase 0 block
                            // that checks savePending.
                            SlotEditForm.savePending = true;
                            app.showScreen(2);
                            return;
                        }

                        // завершение работы
                        if (canvas.exitRequested) {
                            try {
                                app.destroyApp (true);
							}
							catch (Exception e) {}

							return;
                        }

                        // обработка возврата в main или в игру
                        switch (canvas.screenState) {
                            case 2:
                            case 3:
                                // States 2 and 3 mean handleAction has put text for a form into
                                // the SlotEditForm buffers.
                                app.showScreen(2);
                                break;
                            default:
                                // сброс и возврат в main
                                canvas.screenState = 0;
                                SlotEditForm.itemText.setLength(0);
	                            SlotEditForm.titleText.setLength(0);

                                // освобождаем строки
                                canvas.screenState = -1;
                                // Strings are dropped here; every new MenuCanvas reloads them in
                                // its constructor.
                                MenuCanvas.stringTable = null;
                                app.showScreen(0);
                                break;
                        }
                    }
                    // фаза 2: после формы помощи возвращаемся в main
                    else if (phase == 2) {
                        // Reset so the next canvas runs the normal menu.
                        phase = 0;
                        SlotEditForm.itemText.setLength(0);
                        SlotEditForm.titleText.setLength(0);
                        canvas.screenState = -1;
                        MenuCanvas.stringTable = null;
                        app.showScreen(0);
                    }
                    // фаза 1: показываем помощь в форме
                    else if (phase == 1) {
                        // Setting phase 2 makes the next canvas thread return to main once the
                        // help form closes.
                        canvas.showHelpText();
                        phase = 2;
                        app.showScreen(2);
                    }
                }
            }
        );
        menuThread.start();
    }

    // поиск индекса пункта в строке состояния по номеру видимого пункта
    private int findRawIndex(int visibleIndex, int state) {
        // rowWeights[state] holds 1 for a shown item and 0 for a hidden one. Returns the raw index
        // of visible item visibleIndex; for example, weights {1,0,1,1} and 1 give 2. Returns -1
        // when fewer items are visible.
        int visibleCount = 0;
        for (int i = 0; i < rowWeights[state].length; i++) {
            visibleCount += rowWeights[state][i];
            if (visibleCount == visibleIndex + 1)
                return i;
        }

        return -1;
    }

    private int calculateOffset(int rawIndex, int state) {
        // Counts the visible items before rawIndex, turning a raw index into a
        // cursor position. For example, weights {1,0,1,1} and 3 give 2. rawIndex must not
        // exceed the row length.
        int result = 0;
        for (int i = 0; i < rawIndex; i++) {
            result += rowWeights[state][i];
        }
        return result;
    }

    private int sumRow(int state) {
        // Number of visible items in the given menu state.
        int total = 0;
        for (int i = 0; i < rowWeights[state].length; i++) {
            total += rowWeights[state][i];
        }
        return total;
    }

    // освобождаем ненужные ресурсы
    public final void releaseData() {
        // The menu tables are gone after this, so this canvas must not show the menu again; a new
        // MenuCanvas reloads them.
        textIds = null;
        rowWeights = null;
        rowOffsets = null;
        nextNode = null;
        actionCodes = null;
        splashImg = null;
        splashDarkImg = null;
    }

    // контрлируем жизненный цикл плеера
    private void releasePlayer() {
        if (player != null) {
            try {
                // освобождаем плеер
                player.stop();
                player.close();
                // player is cleared only when both stop and close succeed.
                player = null;
            }
            catch (Exception ignored) {
            }
        }
    }

    // обрабатываем команды, имитируемые мягкими кнопками
    public final void processSoftKey() {
        switch (pendingKey) {
	        // OK
	        case 1:
	            // The left soft key acts as OK (action 5).
	            action = 5;
	            pendingAction = true;
		        break;

	        // назад
	        case 2:
		        // если это не корневое меню - выбираем последний пункт
	            if (currentState != 0) {
		            // Back selects the last visible item and confirms it, so every non-root menu
		            // must end with the item that leads back.
		            currentIndex = sumRow(currentState) - 1;
		            action = 5;
		            pendingAction = true;
	            }
	            break;
        }
        // Cleared for every code, so each key is processed once.
        pendingKey = -1;
    }

    // корректно вычитываем двухмерный массив из файла
    private static byte[][] loadTwoDimensionalByteData(DataInputStream dis) throws Exception {
        byte[][] tmp;
        int iIdx, jIdx;

        // Array sizes are evaluated left to right, so the first int is the row count and the
        // second the column count. Bytes follow row by row, and all rows have the same length.
        tmp = new byte[dis.readInt()][dis.readInt()];

        for (iIdx = 0; iIdx < tmp.length; iIdx++) {
            for (jIdx = 0; jIdx < tmp[0].length; jIdx++) {
                tmp[iIdx][jIdx] = dis.readByte();
            }
        }
        return tmp;
    }

    // массив символов
    private static char[] loadCharArrayData(DataInputStream dis) throws Exception {
        char[] tmp = new char[dis.readInt()];
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = dis.readChar();
        }

        return tmp;
    }

    private static int[] loadIntArrayData(DataInputStream dis) throws Exception {
	    // Reads an int count, then that many ints into a single array.
	    int[] tmp = new int[dis.readInt()];
	    for (int i = 0; i < tmp.length; i++) {
		    tmp[i] = dis.readInt();
	    }
	    return tmp;
    }

	// загрузка данных
    private void loadStrings() throws Exception {
	    InputStream               is = null;
        DataInputStream dis = null;

        is = this.getClass().getResourceAsStream("/txt.bin");
        dis = new DataInputStream(is);

        // текстовые строки из ресурса
        stringTable = null;
        // Layout of txt.bin: an int count and that many UTF strings for the menu, then the same
        // for the game. The reads must keep this order.
        stringTable = new String[dis.readInt()];
        for (int i = 0; i < stringTable.length; i++) {
            stringTable[i] = dis.readUTF();
        }

        // текстовые строки из ресурса для игры
	    GameScreen.strings = new String[dis.readInt()];
	    for (int i = 0; i < GameScreen.strings.length; i++) {
		    GameScreen.strings[i] = dis.readUTF();
	    }

        // Closing the DataInputStream also closes the resource stream beneath it.
        dis.close();

        // массив данных из ресурса
        is = this.getClass().getResourceAsStream("/local.bin");
        dis = new DataInputStream(is);

        // The order in local.bin is fixed: five menu tables, the font characters, the glyph
        // bounds, then the game tables. Any change to the read order misreads everything after it.
        textIds = loadTwoDimensionalByteData(dis);
        rowWeights = loadTwoDimensionalByteData(dis);
        rowOffsets = loadTwoDimensionalByteData(dis);
        nextNode = loadTwoDimensionalByteData(dis);
        actionCodes = loadTwoDimensionalByteData(dis);

        fontChars = null;
        glyphBounds = null;

        // данные шрифта: символы и их расположение
        fontChars = loadCharArrayData(dis);
        glyphBounds = loadTwoDimensionalByteData(dis);

	    // массивы данных для игры
	    if (GameScreen.spriteTable == null) {
		    // The game tables are last in the file, so skipping them on later loads does not shift
		    // earlier reads. Being static, they are loaded only once.
		    GameScreen.spriteTable = loadTwoDimensionalByteData(dis);
		    GameScreen.tileTypes = loadTwoDimensionalByteData(dis);
		    GameScreen.rowPatterns = loadTwoDimensionalByteData(dis);
		    GameScreen.playerFrames = loadTwoDimensionalByteData(dis);
	        GameScreen.seeds = loadIntArrayData(dis);
	    }

        dis.close();
    }

    public final void hideNotify() {
        // ставим музон на паузу
        stopPlayer();
    }

    // обработка нажатий на клавиши
    public final void keyPressed(int keyCode) {
        // -11 ends the menu at once and makes the worker thread exit.
        if (keyCode == -11) {
            exitRequested = true;
            menuShowing = false;
            return;
        }

        // обрабатываем команды, имитирующие мягкие кнопки
        if (keyCode == -6) {
            // -6 and -7 become soft-key requests, and the key still goes through the action
            // mapping below.
            pendingKey = 1;
        }
        if (keyCode == -7) {
            pendingKey = 2;
        }

        // обработка базовых действий с привязкой к клавишам
        int kc = GameScreen.mapKeyToAction(keyCode, this);
        // -99999 means the key maps to no action; an action still pending is dropped as well.
        if (kc == -99999) {
            pendingAction = false;
            return;
        }

        // принимаем указание на действия
        action = kc;
        pendingAction = true;
    }

    // обработка пеереданных в игру управляющих команд
    public final void handleAction() {
	    // обработка команд
	    switch (action) {
		    // вперед
		    case 8:
			    // если это интерактивное меню
			    if (screenState == 1) {
				    // Forward stops at the last visible item.
				    if (currentIndex < sumRow(currentState) - 1) {
					    currentIndex++;
				    }
			    }
			    break;

		    // назад
		    case 2:
			    // если это интерактивное меню
			    if (screenState == 1) {
				    currentIndex--;
				    if (currentIndex < 0) { currentIndex = 0; return; }
			    }
			    break;

		    case 5:
			    // если это форма с текстом
			    if (screenState == 3 || screenState == 2) {
				    // OK on a text or help screen returns to the menu.
				    screenState = 1;
				    return;
				}

			    // если это интерактивное меню
			    if (screenState == 1) {
				    // получаем код действия для выбранного пункта меню
				    int idx = findRawIndex(currentIndex, currentState);
				    // idx is a raw index: the tables use raw positions and the cursor uses visible
				    // ones. currentIndex must be below sumRow(currentState), or idx is -1. The new
				    // cursor comes from rowOffsets, a raw index in the target state converted to a
				    // visible position.
				    byte actionCode = actionCodes[currentState][idx];

				    // запоминаем текущее состояние
				    int previousState = currentState;
				    // переходим в новое состояние меню
				    currentState = nextNode[currentState][idx];
				    // вычисляем позицию курсора в новом состоянии
				    currentIndex = calculateOffset(rowOffsets[previousState][idx], currentState);

				    // выполняем действия, требуемые в конкретном меню
				    switch (actionCode) {
					    // выход
					    case 5:
						    exitRequested = true;
						    menuShowing = false;
						    break;

					    // выбор уровня
					    case 18:
						    midlet.level = 0;
						    break;

					    // выбор уровня
					    case 19:
						    midlet.level = 1;
						    break;

					    // выбор уровня
					    case 20:
						    midlet.level = 2;
						    break;

					    // запуск игры
					    case 1:
					    case 6:
					    case 21:
						    // Codes 1, 6 and 21 start the game in mode 0, 1 and 2. slot is reset
						    // to 0 and saved before the menu closes.
						    if (actionCode == 1) { midlet.mode = 0; }
						    else if (actionCode == 6) { midlet.mode = 1; }
						    else { midlet.mode = 2; }
						    midlet.slot = 0;
						    midlet.saveSettings();
						    menuShowing = false;
						    break;

					    // закрыть меню
					    case 2:
						    menuShowing = false;
						    break;

					    // таблица рекордов
					    case 22:
					    case 23:
					    case 24:
						    // выбираем сложность таблицы
						    midlet.level = 0;
						    // Codes 22 to 24 select the table for level 0 to 2.
						    if (actionCode == 23) { midlet.level = 1; }
						    if (actionCode == 24) { midlet.level = 2; }
						    screenState = 2;

						    SlotEditForm.titleText.setLength(0);
						    SlotEditForm.itemText.setLength(0);
						    SlotEditForm.titleText.append(stringTable[32]);

						    // загружаем рекорды и заполняем текст формы
						    {
							    midlet.loadData();
							    // Scores are stored nine per level, in three groups of three: i =
							    // level*9 + group*3 + rank. For level 1, i runs from 9 to 17; i =
							    // 12 is group 1, rank 1, under heading stringTable[42].
							    for (int i = midlet.level * 3 * 3; i < midlet.level * 3 * 3 + 9; i++) {
								    if (i % 3 == 0) {
									    int mode = (i - midlet.level * 3 * 3) / 3;
									    SlotEditForm.itemText.append(MenuCanvas.stringTable[41 + mode]);
									    SlotEditForm.itemText.append("\n");
								    }
								    SlotEditForm.itemText.append(Integer.toString(i % 3 + 1));
								    SlotEditForm.itemText.append(". ");
								    // A negative score marks an empty entry, so only its rank is
								    // printed.
								    if (midlet.scores[i] >= 0) {
									    SlotEditForm.itemText.append(midlet.names[i]);
									    SlotEditForm.itemText.append(": ");
									    SlotEditForm.itemText.append(Integer.toString(midlet.scores[i]));
								    }
								    SlotEditForm.itemText.append("\n");
							    }
						    }

						    menuShowing = false;
						    break;

					    // информация о версии
					    case 4:
						    SlotEditForm.titleText.setLength(0);
						    SlotEditForm.itemText.setLength(0);
						    SlotEditForm.titleText.append(stringTable[4]);
						    SlotEditForm.itemText.append(stringTable[19]);
						    SlotEditForm.itemText.append(midletApp.getAppProperty("MIDlet-Version"));
						    screenState = 2;
						    menuShowing = false;
						    break;

					    // показ HELP
					    case 3:
						    screenState = 3;
						    // добавляем все что нужно и отображаем форму
						    showHelpText();
						    menuShowing = false;
						    break;

					    // курсор на текущий уровень звука
					    case 7:
						    // Puts the cursor on the row for soundLevel 0 to 3. This overrides the
						    // cursor set above, because this switch runs after the state change.
						    currentIndex = midlet.soundLevel;
						    break;

					    // пропуск пункта в зависимости от настройки
					    case 8:
						    // Codes 8 and 9 move the cursor down one row depending on a setting.
						    if (midlet.volume == 0) { currentIndex++; }
						    break;

					    // пропуск пункта в зависимости от настройки
					    case 9:
						    if (midlet.vibration != 0) { currentIndex++; }
						    break;

					    // музыка: уровень 1
					    case 10:
						    // Codes 10, 16 and 17 set sound level 1, 2 and 3 and start the music;
						    // code 11 turns it off. Each change is saved immediately.
						    midlet.soundLevel = 1;
						    startPlayer();
						    midlet.saveSettings();
						    break;

					    // музыка выключена
					    case 11:
						    midlet.soundLevel = 0;
						    stopPlayer();
						    midlet.saveSettings();
						    break;

					    case 12:
						    midlet.volume = 1;
						    midlet.saveSettings();
						    break;

					    case 13:
						    midlet.volume = 0;
						    midlet.saveSettings();
						    break;

					    case 14:
						    midlet.vibration = 1;
						    midlet.saveSettings();
						    break;

					    case 15:
						    midlet.vibration = 0;
						    midlet.saveSettings();
						    break;

					    // музыка: уровень 2
					    case 16:
						    midlet.soundLevel = 2;
						    startPlayer();
						    midlet.saveSettings();
						    break;

					    // музыка: уровень 3
					    case 17:
						    midlet.soundLevel = 3;
						    startPlayer();
						    midlet.saveSettings();
						    break;

					    default:
						    break;
				    }
			    }
	    }
    }

	// Перерисовка и отображение
    public final void paint(Graphics commands) {
        // устанавливаем обычные параметры графики
        commands.setFont(font);

        switch (screenState) {
            case 1:
                commands.setColor(0, 0, 0);
                commands.fillRect(0, 0, canvasWidth, canvasHeight);

                // рисуем сплэш
                if (splashImg != null) {
                    commands.drawImage(splashImg, 0, 0, Graphics.TOP | Graphics.LEFT);
                }

                // рисуем меню
                if (menuShowing) {
                    // устанавливаем параметры текста
                    commands.setFont(font);

                    // число пунктов меню
                    int menuCount = sumRow(currentState);
                    int drawOffset;
                    if (currentState != 0) { drawOffset = 1; } else { drawOffset = 0; }
                    // Submenus reserve one row for the title, and at most 8 rows fit.
                    int visibleRows = Math.min(drawOffset + menuCount, 8);

                    // рисуем подложку меню
                    if (splashDarkImg != null) {
                        // For example, a root menu with 5 items clips to 4 + 80 + 4 + 4 = 92 px,
                        // and a submenu with 5 items to 4 + 96 + 4 = 104 px.
                        commands.setClip(12, SPLASH_Y, splashDarkImg.getWidth(), 4 + visibleRows * 16 + 4 + (1 - drawOffset) * 16 / 4);
                        commands.drawImage(splashDarkImg, 12, SPLASH_Y, Graphics.TOP | Graphics.LEFT);
                    }
                    // Draws seven items and keeps the cursor third from the top. The window is
                    // clamped to the end, then to 0; for example, 10 items with the cursor on 9
                    // give 7, then 3, showing items 3 to 9.
                    int startIndex = currentIndex - 2;
                    if (startIndex + 7 > menuCount) { startIndex = menuCount - 7; }
                    if (startIndex < 0) { startIndex = 0; }

                    // заголовок
                    drawText(stringTable[titleIds[currentState]], 14, SPLASH_Y + 4, commands, true);

                    // рисуем пункты меню
                    for (int i = 0; i < menuCount; i++) {
                        if (i < startIndex) { continue; }
                        if (i - startIndex >= 7) { break; }

                        // индекс пункта в строке состояния
                        int op = findRawIndex(i, currentState);

                        // прорисовываем текущий пункт
                        if (currentIndex == i) {
                            // Row y = SPLASH_Y + 8 + row*16, where row counts from the window
                            // start plus the title row in submenus.
                            drawText("*", 15, SPLASH_Y + 4 + (i + drawOffset - startIndex) * 16 + 4, commands, true);
                            drawText("*", canvasWidth - 15 - glyphBounds[0][2], SPLASH_Y + 4 + (i + drawOffset - startIndex) * 16 + 4, commands, true);
                        }
                        drawText(stringTable[textIds[currentState][op]], 30, SPLASH_Y + 4 + (i + drawOffset - startIndex) * 16 + 4, commands, true);
                    }
                }
                break;

            // экран загрузки
            case 0:
                commands.setColor(0, 0, 0);
                commands.fillRect(0, 0, canvasWidth, canvasHeight);

                // рисуем текст
                commands.setColor(255, 255, 255);
                commands.setFont(font);
                if (stringTable != null) {
                    // Drawn only once strings are loaded; stringTable is null after teardown.
                    commands.drawString(stringTable[29], canvasWidth / 2, (canvasHeight - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            default:
                // Any other state, including -1 after teardown, is cleared to black.
                commands.setClip(0, 0, getWidth(), getHeight() + 1);
                commands.setColor(0, 0, 0);
                commands.fillRect(0, 0, getWidth(), getHeight() + 1);
                break;

            case 2:
                commands.setColor(0, 0, 0);
                commands.fillRect(0, 0, canvasWidth, canvasHeight);

                // рисуем сплэш
                if (splashImg != null) {
                    commands.drawImage(splashImg, canvasWidth / 2, canvasHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                break;

            case 10:
                commands.setColor(0, 0, 0);
                commands.fillRect(0, 0, canvasWidth, canvasHeight);

                // рисуем заголовок
                commands.setColor(255, 255, 255);
                drawText(stringTable[17], 4, canvasHeight - 48, commands, true);

                // цвет маркеров зависит от выбранного пункта
                if (selectedOption == 0) {
                    // The markers turn yellow when row 0 is selected.
                    commands.setColor(255, 255, 0);
                }
                else {
                    commands.setColor(255, 255, 255);
                }

                // рисуем пункты и маркеры выбора
                drawText("*", 15, canvasHeight - 16 * (2 - selectedOption), commands, true);
                int yesW = drawText(stringTable[25], 30, canvasHeight - 32, commands, true);
                int noW = drawText(stringTable[26], 30, canvasHeight - 16, commands, true);
                // The right marker goes after the wider label, less the width of glyph 0.
                drawText("*", 15 + Math.max(noW, yesW) - glyphBounds[0][2], canvasHeight - 16 * (2 - selectedOption), commands, true);
                break;
        }
    }

    // формируем текст помощи со строками по управлению
    private void showHelpText() {
        SlotEditForm.titleText.setLength(0);
	    SlotEditForm.itemText.setLength(0);
	    SlotEditForm.titleText.append(stringTable[5]);

	    SlotEditForm.itemText.append(stringTable[18]);
        // keyLabels and helpIds are parallel, so helpIds needs at least as many entries.
        for (int i = 0; i < keyLabels.length; i++) {
            SlotEditForm.itemText.append(keyLabels[i]);
            SlotEditForm.itemText.append(": ");
            SlotEditForm.itemText.append(stringTable[helpIds[i]]);
            SlotEditForm.itemText.append("\n");
        }
        SlotEditForm.itemText.append(stringTable[36]);
        SlotEditForm.itemText.append("\n");
        SlotEditForm.itemText.append("\n");
        SlotEditForm.itemText.append(stringTable[15]);
    }

    // вывод строки растровым шрифтом; возвращает x после текста
    public static int drawText(String label, int xPosition, int yPosition, Graphics gr, boolean clearZone) {
        // получаем идентификатор символа для отображения
	    char ch;
	    int i = 0;
	    int idx = 0;
	    int j = 0;
	    // Text is upper-cased before lookup. The search runs from the end, so a duplicate
	    // character resolves to its last entry. A character missing from fontChars falls back to
	    // glyph 0.
	    char[] chars = label.toUpperCase().toCharArray();
	    int length = chars.length;
        for (; i < length; i++) {
            ch = chars[i];
	        for (idx = 0, j = fontChars.length - 1; j >= 0; j--) {
	            if (fontChars[j] == ch) {
	                idx = j;
	                break;
	            }
	        }

	        // отображаем символ тем шрифтом, что предписан
	        if (clearZone) {
		        // A glyphBounds row holds atlas x, atlas y, width, height and extra spacing. The
		        // clip cuts one glyph out of fontImage and is left on the last glyph when the
		        // method returns.
		        gr.setClip(xPosition, yPosition, glyphBounds[idx][2], glyphBounds[idx][3]);
		        gr.drawImage(fontImage, xPosition - glyphBounds[idx][0], yPosition - glyphBounds[idx][1], Graphics.TOP | Graphics.LEFT);
            }

            // смещаем позицию символа на его ширину с учетом заданного ранее дополнительного отступа до следующего символа
	        xPosition += glyphBounds[idx][2] + glyphBounds[idx][4] - 1;
        }

	    return xPosition;
    }

	// обработка возврата в приложение
    public final void showNotify() {
        // если выбрана музон - то запускаем
        if (screenState == 1) {
            // Music resumes only on the menu screen and only when sound is on.
            if (midlet.soundLevel != 0) {
                startPlayer();
            }
        }
    }

    // обработка изменений размеров и ориентации
    public final void sizeChanged(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
    }

    // запуск аудио дорожки в цикле
    private void startPlayer() {
        // если плеера нет - ничего не делаем
        if (player == null) { return; }

        // перед запуском останавливаем
        try {
            // Stop first, because setLoopCount is not allowed on a started player; a count of -1
            // loops forever.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
        }
        catch (Exception ignored) {
        }

        // запускаем
        try {
            if (player.getState() != Player.STARTED) {
                player.setLoopCount(-1);
                player.start();
            }

            // настраиваем громкость
            applyVolume();

        }
        catch (Exception ignored) {
        }
    }

    private void stopPlayer() {
        if (player == null) { return; }

        // пауза аудио дорожки
        try {
            player.stop();
        }
        catch (Exception ignored) {
        }
    }

    // инициализируем плеер
    private void createPlayer() {
        try {
            // Realized and prefetched now so a later start has less to do. If creation throws,
            // player is not set, and startPlayer and stopPlayer then return early.
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/h.mid"), "audio/midi");
            player.realize();
            player.prefetch();
        }
        catch (IOException ioe) {}
        catch (MediaException me) {}
    }

    private void applyVolume() {
        // настраиваем громкость из текущих настроек midlet
        try {
            // soundLevel is clamped to 0 to 3. Levels 1 to 3 pick volumeLevels[0] to [2]; for
            // example, 2 gives 80. Callers start the player only when the level is nonzero.
            if (midlet.soundLevel < 0) { midlet.soundLevel = 0; }
            if (midlet.soundLevel > 3) { midlet.soundLevel = 3; }

            VolumeControl vc;
            vc = (VolumeControl)player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volumeLevels[midlet.soundLevel - 1]);
            }
        }
        catch (Exception ignored) {
        }
    }

	// управляющие параметры состояния экрана
	int screenState;          // 0 - загрузка; 1 - интерактивное меню; 2 - сплеш или текстовая форма; 3 - форма помощи; 10 - выбор звука
	boolean menuShowing;      // меню показывается
    public static int phase = 0;

    // управляющие параметры экрана
    int canvasWidth;
    int canvasHeight;

    int currentState;
    boolean pendingAction;
    int pendingKey;
    int action;
    boolean exitRequested;

    // диалог выбора звука активен
    boolean soundPromptOpen;

	// счётчик задержки
    int delaycount;

    // интерфейсные данные
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
	public static String stringTable[] = null;
    public static Image cache = null;
    public static Image fontImage = null;

    // интерфейсные дополнительные данные
    // строки заголовков по состояниям меню
    private byte[] titleIds = { 13, 1, 12, 2, 11, 3, 2, 44, 45, 32 };
    // подсказка для ключей
    public static final String keyLabels[] = {
        "4", "6", "2", "1"
    };
    /**
     * Entry i is the string index for keyLabels[i].
     */
    private final byte[] helpIds = {21, 22, 20, 23};


    // плеер
    Player player;

    // выбранный пункт в диалоге звука
    int selectedOption;

    // уровни громкости
    public static int[] volumeLevels = new int[]{50, 80, 93};
    public static char fontChars[] = null;
    public static byte[][] glyphBounds = null;
    private byte[][] textIds = null;
    /**
     * Per-state tables indexed [state][raw item]; all are null after releaseData.
     */
    private byte[][] rowWeights = null;
    private byte[][] rowOffsets = null;
    private byte[][] nextNode = null;
    private byte[][] actionCodes = null;

    // позиция в меню
    int currentIndex;              // текущий пункт
	midlet midletApp = null;

    // поток загрузки и расчета
    Thread menuThread;

    // сплэш и его затемнение
    Image splashImg = null;
    Image splashDarkImg = null;

	// верхняя граница подложки меню
    public static final int SPLASH_Y = 48;

}
