/*
 * A game application built on GameMidlet: a single state machine, held in the static gameState,
 * decides what draw renders, how isKeyDown routes each key and what onTick advances. Every change
 * of screen goes through setState. setState builds or resets the objects that screen needs and
 * records previousState, which back navigation returns to. Assets load in a chain through
 * super.config.start. setScreen reacts to each finished loader: resourceLoader first, then
 * menuScreen, then assets.pool. Only after the last one are the menus built. Scores, the sound
 * setting, the furthest stage and unlock flags live in SaveData and are written to the "prefs"
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The three parallel Menu-style screens (main, in-game, settings) all map keys 17 and 18 onto 15
 * and 16 before asking the menu which item id was chosen. The returned id is the same number that
 * was passed to addItem in setScreen.
 */
public class PunApp
    extends GameMidlet
{
    //Begin splash code

    public Image splash = null;
    public static boolean keyLocked = false;
    public static int frameCount = 0;
    /**
     * splash is drawn for the first five frames, and splashFrames counts those frames.
     * loadingFrames counts frames drawn in STATE_LOADING_MENU; on the second such frame draw
     * sleeps for one second. Once splashActive turns false, nothing in this class sets it back.
     */
    public int splashFrames = 0, loadingFrames = 0;
    public static boolean splashActive = true;

    //End splash code

    static protected final int STATE_SPLASH = 0;
    /**
     * These values are compared in setState, isKeyDown, onTick and draw. A _GREY state is the
     * variant used when the finished game was not playerControlled: STATE_SCORE_GREY lists scores,
     * while STATE_SCORE lists altScores.
     */
    static protected final int STATE_WARNING = 1;
    static protected final int STATE_LOADING_MENU = 2;

    /**
     * Each loading state lasts 2000 ms, the timer being set in setState, or ends early on any key.
     * Walking through all three takes about six seconds before the main menu appears.
     */
    static protected final int STATE_LOADING_1 = 3;
    static protected final int STATE_LOADING_2 = 4;

    static protected final int STATE_MAIN_MENU = 5;
    static protected final int STATE_ABOUT = 6;
    static protected final int STATE_HELP = 7;
    static protected final int STATE_GAME = 8;
    static protected final int STATE_LEVEL_MENU = 9;
    static protected final int STATE_GAMEOVER_GREY = 10;
    static protected final int STATE_GAMEOVER = 11;
    static protected final int STATE_SCORE_GREY = 12;
    static protected final int STATE_SCORE = 13;
    /**
     * Shown after the save data is reset. It has no key case of its own, so a key 14 reaches the
     * back-key default branch and returns to previousState.
     */
    static protected final int STATE_RESTART = 14;
    static protected final int STATE_GAME_MENU = 15;
    static protected final int STATE_SETTINGS_MENU = 16;
    static protected final int STATE_UNLOCK_MENU = 17;
    static protected final int STATE_PAUSE_SCREEN = 18;
    static protected final int STATE_PAUSE_SCREEN_GREY = 19;
    /**
     * Confirmation screens entered after the sound toggle. The back-key default branch returns to
     * whichever menu opened them, because setState stored that menu in previousState.
     */
    static protected final int STATE_OPTION_ON = 20;
    static protected final int STATE_OPTION_OFF = 21;

    /**
     * The first loader. Its strings 0 and 1 and entry 1 build the digit font, string 2 is the
     * loading caption, string 3 is the warning title, string 4 is the intro text, and entry 0 is
     * the logo drawn by drawLogo.
     */
    private ResourceLoader resourceLoader;
    /**
     * Second loader; entries 0 to 2 are the images drawn in the three loading states.
     */
    private MenuScreen menuScreen;
    private Assets assets;
    private Menu mainMenu;
    private Menu gameMenu;
    private Menu settingsMenu;
    private Menu levelMenu;
    private Menu bonusMenu;
    /**
     * Set to null on entering any loading state, so it is only valid while in STATE_WARNING.
     */
    private TextPager introPanel;
    /**
     * Null except while the about screen is showing; see setState.
     */
    private TextPager aboutPanel;
    private TextPager helpPanel;
    private TextPager pauseLayer;

    /**
     * Static, so the current state is shared across every instance.
     */
    static public int gameState = STATE_SPLASH;
    /**
     * Written by setState on every transition except into the two score screens, and also written
     * directly by the game-over and settings branches of isKeyDown.
     */
    private int previousState;
    /**
     * Seeded from the clock in startup and shared with the Stage constructed in the constructor.
     */
    private MersenneRandom random;
    /**
     * Millisecond countdown for the timed states, decremented by elapsedTimeMsec in onTick.
     */
    private int stateTimer;
    private SaveData saveData;
    private Stage game;
    /**
     * Becomes true when a game end sets an unlock bit in saveData.flags for the first time. It is
     * cleared when a game starts from the main menu.
     */
    private boolean newRecord;


    /**
     * In-memory copy of the persisted record. loadPrefs and savePrefs both walk the fields in this
     * exact order: soundOn, five scores, five altScores, maxStage, flags. With DataOutputStream
     * that is 1 + 20 + 20 + 4 + 4 = 49 bytes.
     */
    private class SaveData
    {
        public boolean soundOn;
        public int[] scores;
        public int[] altScores;
        /**
         * Furthest stage reached in a playerControlled game. It decides how many entries the level
         * menu offers.
         */
        public int maxStage;
        /**
         * Bit 1 is set when a non-playerControlled game scores over 20000. Bit 2 is set when a
         * playerControlled game passes stage 7. Each set bit adds an item to the unlock menu.
         */
        public int flags;
        public SaveData()
        {
            // Each table keeps five entries in descending order. The insertion in onTick preserves
            // that order, dropping the lowest score when a new one enters.
            scores = new int[5];
            altScores = new int[5];
        }
    }

    public PunApp()
    {
        // If the image cannot be loaded the exception is swallowed and splash stays null.
        try
        {
            splash = Image.createImage("/res/cmcc.png");
        }
        catch (IOException e)
        {
        }

        gameState = STATE_SPLASH;
        stateTimer = 0;
        newRecord = false;

        // assets and random must exist before the Stage is constructed, because Stage receives
        // both of them.
        resourceLoader = new ResourceLoader();
        menuScreen = new MenuScreen();
        assets = new Assets();
        mainMenu = new Menu();
        gameMenu = new Menu();
        settingsMenu = new Menu();
        levelMenu = new Menu();
        bonusMenu = new Menu();
        introPanel = new TextPager();
        aboutPanel = null;
        helpPanel = new TextPager();
        pauseLayer = new TextPager();
        random = new MersenneRandom();
        saveData = new SaveData();
        game = new Stage(assets, random);

        // Runs at the end of construction, after every field above is set, since startup uses
        // runner, random and resourceLoader.
        startup();
    }

    /**
     * Shows the runner first. A non-zero result is passed straight back, skipping the clear color,
     * the seeding and the asset load. Otherwise it starts resourceLoader, the first link of the
     * loading chain that setScreen continues.
     */
    public int startup()
    {
        int result;
        result = super.runner.show();
        if (result != 0) return result;
        super.runner.setClearColor(0);
        random.seed(System.currentTimeMillis());

        super.config.start(resourceLoader, 0);

        return 0;
    }

    /**
     * maxStage is reset to 5, not 0. The level menu after a reset therefore offers six entries
     * (ids 31 to 36), matching levelMenu.setup(5 + 1). soundOn is left as it was.
     */
    public void resetSaveData()
    {
        for (int i = 0; i < 5; i++)
        {
            saveData.scores[i] = 0;
            saveData.altScores[i] = 0;
        }
        saveData.maxStage = 5;
        saveData.flags = 0;
    }

    public void init()
    {
        // Sound is on when no record exists.
        saveData.soundOn = true;

        // Defaults are written first so that whatever loadPrefs fails to read keeps a defined
        // value. loadPrefs stops at its first exception, so a short record leaves the fields after
        // the failure point at these defaults.
        resetSaveData();

        super.runner.reset();

        loadPrefs(saveData);
        // The stored setting is copied into the base class field that the sound toggles read and
        // flip.
        super.soundOn = saveData.soundOn;
    }

    /**
     * Runs in this order: the game is disposed, progress is folded into maxStage, the loaders are
     * reset, and saveData is written last so it includes the updated maxStage.
     */
    public void shutdown()
    {
        game.dispose();
        if (game.playerControlled && game.stage > saveData.maxStage)
            saveData.maxStage = game.stage;
        assets.pool.reset();
        if (menuScreen != null) menuScreen.reset();
        resourceLoader.reset();
        savePrefs(saveData);
    }

    public void pause()
    {
        // A system pause during an active board opens the in-game menu; in other states nothing
        // happens.
        if (gameState == STATE_GAME && game.board != null && game.stage != 8)
        {
            // Only a board that reports itself active triggers the menu, so a system pause during
            // a board that is not active leaves the game running.
            if (game.board.isActive())
            {
                setState(STATE_GAME_MENU);
            }
        }
    }

    public void resume()
    {
    }

    /**
     * Always returns true. While a loader is running, only key 14 has any effect. Otherwise key 13
     * may open the in-game menu, key 14 is handled as back before the per-state switch, and every
     * other key goes to the switch on gameState.
     */
    public boolean isKeyDown(int key)
    {
        // Cleared on every key so that keyLocked is true only while the key just handled went to
        // the level menu.
        keyLocked = false;

        if (super.config.isRunning())
        {
            if (key == 14)
            {
                // In these early states the main menu has not been built yet, so back exits the
                // application instead of cancelling the load.
                switch (gameState)
                {
                case STATE_WARNING :
                case STATE_LOADING_MENU :
                case STATE_LOADING_1 :
                case STATE_LOADING_2 :
                    // Make a graceful exit:
                    try
                    {
                        destroyApp(true);
                    }
                    catch (MIDletStateChangeException e) {}
                    notifyDestroyed();
                    break;

                default :
                    // Stop loading and return to the main menu:
                    super.config.cancel();
                    // Cancelling leaves the current loader unfinished, so its completion branch in
                    // setScreen does not run for this load.
                    setState(STATE_MAIN_MENU);
                    break;
                }
            }

            return true;
        }

        // We might be supposed to pause:
        if (key == 13)
        {
            // Key 13 opens the in-game menu only during play, outside cutscenes and for stages up
            // to 7. In all other cases it falls through to the later checks.
            if (gameState == STATE_GAME && !Stage.cutscene && game.stage <= 7)
            {
                setState(STATE_GAME_MENU);
                return true;
            }
        }
        // Key 14 always returns from here, so the per-state switch below never receives it.
        if (key == 14)
        {
            switch (gameState)
            {
            case STATE_WARNING:
            case STATE_LOADING_MENU:
            case STATE_LOADING_1:
            case STATE_LOADING_2:
            case STATE_MAIN_MENU:
            case STATE_GAMEOVER_GREY:
            case STATE_GAMEOVER:
            case STATE_PAUSE_SCREEN:
                // Ignored.
                break;

            case STATE_ABOUT:
            case STATE_UNLOCK_MENU:
                setState(STATE_SETTINGS_MENU);
                break;

            // Returns to whichever screen opened it, the main menu or the in-game menu.
            case STATE_HELP:
                setState(previousState);
                break;

            case STATE_GAME:
                setState(STATE_GAME_MENU);
                break;

            case STATE_GAME_MENU:
                setState(STATE_GAME);
                break;

            case STATE_SETTINGS_MENU:
                setState(STATE_MAIN_MENU);
                break;

            case STATE_PAUSE_SCREEN_GREY:
                setState(STATE_UNLOCK_MENU);
                break;

            // Covers the level menu, score screens, restart screen and sound confirmations.
            // Example: after game over, isKeyDown sets previousState to STATE_MAIN_MENU after
            // entering STATE_SCORE. Entering a score screen does not overwrite previousState, so
            // back then lands on the main menu.
            default:
                setState(previousState);
                break;
            }
            return true;
        }

        switch (gameState)
        {
        case STATE_WARNING:
            // Keys the intro panel does not consume restart the menuScreen load. That load is what
            // leads on to the loading screens.
            if (!introPanel.handleKey(key))
            {
                super.config.start(menuScreen, 0);
            }
            break;

        case STATE_LOADING_MENU:
            setState(STATE_LOADING_1);
            break;

        case STATE_LOADING_1:
            setState(STATE_LOADING_2);
            break;

        case STATE_LOADING_2:
            setState(STATE_MAIN_MENU);
            break;

        case STATE_MAIN_MENU:
        {
            // Map the alternate keys onto the menu's navigation keys:
            if (key == 17)
            {
                key = 15;
            }
            else if (key == 18)
            {
                key = 16;
            }
            // The menu returns the id of the chosen item. There is no item with id 2 here, and ids
            // 3 and 10 both open settings.
            switch (mainMenu.handleKey(key))
            {
            // A fresh game is started with a false flag and stage 0. newRecord is cleared so only
            // this game's results can set it again.
            case 0:
                menuScreen.reset();
                game.start(super.config, false, 0);
                newRecord = false;
                setState(STATE_GAME);
                break;

            case 1:
                menuScreen.reset();
                newRecord = false;
                // After a reset maxStage is 5, so this branch is taken. The direct start at stage
                // 5 happens only when the loaded record holds 0 or less.
                if (saveData.maxStage > 0)
                    setState(STATE_LEVEL_MENU);
                else
                {
                    game.start(super.config, true, 5);
                    setState(STATE_GAME);
                }
                break;

            case 3:
            case 10:
                setState(STATE_SETTINGS_MENU);
                break;

            case 4:
                setState(STATE_HELP);
                // The wrapped literal is used only to count lines; helpPanel shows its own text
                // from pool string 28. With 14 wrapped lines, scrollRange becomes 14 - 10 = 4.
                Stage.lineCount = new TextPager().wrapText(
                    "按1, 2, 3, 4, 6, 7, 8, 9键\\或方向键移动准星.\\用5键或中间键开火.\\用*键或#键变换武器.\\左软键暂停游戏.\\中途退出游戏不能\\获得高分.\\客服电话:55501234\\客服邮箱:\\help@service.example\\  \\",
                    Menu.plainFont, 999);
                TextPager.scrollRange = Stage.lineCount - 10;
                break;

            case 5:
                // Make a graceful exit:
                try
                {
                    destroyApp(true);
                }
                catch (MIDletStateChangeException e) {}
                notifyDestroyed();
                break;

            default:
                break;
            }
        }
            break;

        case STATE_ABOUT:
            if (!aboutPanel.handleKey(key))
            {
                if (key == 14)
                {
                    setState(STATE_SETTINGS_MENU);
                }
            }
            break;

        case STATE_HELP:
            if (!helpPanel.handleKey(key))
            {
                if (key == 14)
                {
                    setState(previousState);
                }
            }
            break;

        case STATE_GAME:
            game.handleKey(key, this);
            break;

        case STATE_LEVEL_MENU:
            keyLocked = true;
            if (key == 17)
            {
                key = 15;
            }
            else if (key == 18)
            {
                key = 16;
            }
            switch (levelMenu.handleKey(key))
            {
            // Ids 31 to 38 map to start stages 0 to 7. Items beyond maxStage are never added in
            // setState, so only reached stages can be returned.
            case 31:
                game.start(super.config, true, 0);
                setState(STATE_GAME);
                break;

            case 32:
                game.start(super.config, true, 1);
                setState(STATE_GAME);
                break;

            case 33:
                game.start(super.config, true, 2);
                setState(STATE_GAME);
                break;

            case 34:
                // From id 34 onward the left soft-key flag is cleared before starting. draw
                // recomputes that flag on its next frame anyway.
                GameCanvas.showLeft = false;
                game.start(super.config, true, 3);
                setState(STATE_GAME);
                break;

            case 35:
                GameCanvas.showLeft = false;
                game.start(super.config, true, 4);
                setState(STATE_GAME);
                break;

            case 36:
                GameCanvas.showLeft = false;
                game.start(super.config, true, 5);
                setState(STATE_GAME);
                break;

            case 37:
                GameCanvas.showLeft = false;
                game.start(super.config, true, 6);
                setState(STATE_GAME);
                break;

            case 38:
                GameCanvas.showLeft = false;
                game.start(super.config, true, 7);
                setState(STATE_GAME);
                break;

            default:
                break;
            }
            break;

        case STATE_GAMEOVER_GREY:
        case STATE_GAMEOVER:
        {
            // Any key leaves the game-over screen. The score table shown matches the game's mode.
            if (game.playerControlled)
                setState(STATE_SCORE);
            else
                setState(STATE_SCORE_GREY);
            // Set after setState because entering a score screen leaves previousState untouched.
            // Without this line, back from the score list would return to the game-over screen.
            previousState = STATE_MAIN_MENU;
            break;
        }
        case STATE_SCORE_GREY:

            // Only keys 17 and 18 flip to the other list, and only when the screen was opened from
            // the settings menu.
            if (previousState != STATE_MAIN_MENU)
            {
                if (key != 13 && key != 5 && (key == 17 || key == 18))
                {
                    setState(STATE_SCORE);
                }
            }

            break;

        case STATE_SCORE:

            if (previousState != STATE_MAIN_MENU)
            {
                if (key != 13 && key != 5 && (key == 17 || key == 18))
                {
                    setState(STATE_SCORE_GREY);
                }
            }

            break;

        case STATE_GAME_MENU:
        {
            if (key == 17)
            {
                key = 15;
            }
            else if (key == 18)
            {
                key = 16;
            }
            // Ids here are 6 (resume), 49 (sound toggle), 4 (help) and 7 (quit), the ids given in
            // setScreen.
            switch (gameMenu.handleKey(key))
            {
            case 6:
                setState(STATE_GAME);
                break;

            // Entered from the in-game menu, so previousState becomes STATE_GAME_MENU and back on
            // the help screen returns there.
            case 4:
                setState(STATE_HELP);
                Stage.lineCount = new TextPager().wrapText(
                    "按1, 2, 3, 4, 6, 7, 8, 9键\\或方向键移动准星.\\用5键或中间键开火.\\用*键或#键变换武器.\\左软键暂停游戏.\\中途退出游戏不能\\获得高分.\\客服电话:55501234\\客服邮箱:\\help@service.example\\",
                    Menu.plainFont, 999);
                TextPager.scrollRange = Stage.lineCount - 10;
                break;

            case 7:
                // Quitting keeps the furthest stage for a playerControlled game but records no
                // score. Scores are only inserted when Stage.update reports the game finished.
                if (game.playerControlled)
                {
                    if (game.stage > saveData.maxStage)
                        saveData.maxStage = game.stage;
                    savePrefs(saveData);
                }
                game.dispose();
                setState(STATE_MAIN_MENU);
                break;

            case 49:
                // getSoundPosition runs only on the on-to-off transition, since soundOn is still true
                // here before it is toggled.
                if (super.soundOn)
                {
                    getSoundPosition();
                }
                if (key != 14)
                {
                    super.soundOn = !super.soundOn;
                    saveData.soundOn = super.soundOn;
                    savePrefs(saveData);
                }
                if (super.soundOn)
                {
                    setState(STATE_OPTION_ON);
                }
                else
                {
                    setState(STATE_OPTION_OFF);
                }
                break;

            default:
                break;
            }
        }
            break;

        case STATE_SETTINGS_MENU:
        {
            if (key == 17)
            {
                key = 15;
            }
            else if (key == 18)
            {
                key = 16;
            }
            // Ids: 49 sound, 2 scores, 8 reset, 9 about, 11 back.
            switch (settingsMenu.handleKey(key))
            {
            case 2:
                // Set by hand before entering the score screen, because setState does not record
                // previousState for score screens. The footer lines and the key 17/18 flip both
                // depend on this value.
                previousState = STATE_SETTINGS_MENU;
                setState(STATE_SCORE_GREY);
                break;

            case 8:
                // The reset tables are written at once, so a later failed load still yields the
                // cleared data.
                resetSaveData();
                savePrefs(saveData);
                setState(STATE_RESTART);
                break;

            case 9:
                setState(STATE_ABOUT);
                // As with help, the literal only sets the line count. aboutPanel's text comes from
                // pool string 30 in setState.
                Stage.lineCount = new TextPager().wrapText(
                    "惩罚者\\版本 1.0\\Sample Games工作组\\产品开发主管:\\张甲\\产品经理:\\张乙\\制作人:\\张丙\\助理制作人:\\张丁\\测试经理:\\张戊\\测试人:\\张己\\张庚\\张辛\\张壬\\张癸\\王甲\\Demo 公司\\程序员:\\王乙\\王丙\\美工:\\王丁\\音效:\\王戊\\特别感谢:\\Acme 工作室\\样本娱乐公司\\王己\\王庚\\王辛\\王壬\\王癸\\赵甲\\\\",
                    Menu.plainFont, 999);
                TextPager.scrollRange = Stage.lineCount - 10;
                break;

            case 11:
                setState(STATE_MAIN_MENU);
                break;

            case 49:
                if (super.soundOn)
                {
                    getSoundPosition();
                }
                if (key != 14)
                {
                    // The same toggle as in the in-game menu: the new value is mirrored into
                    // saveData and written immediately.
                    super.soundOn = !super.soundOn;
                    saveData.soundOn = super.soundOn;
                    savePrefs(saveData);
                }
                if (super.soundOn)
                {
                    setState(STATE_OPTION_ON);
                }
                else
                {
                    setState(STATE_OPTION_OFF);
                }
                break;

            default:
                break;
            }
        }
            break;

        default:
            break;
        }

        return true;
    }

    /**
     * Respond to key press events.
     *
     * @param key   The impacted key.
     */
    public void onKeyPress(int key)
    {
        // Presses and releases are forwarded only during play and only when no loader is running;
        // in every other state they are dropped.
        if (super.config.isRunning()) return;

        switch (gameState)
        {
        case STATE_GAME:
            game.onKeyPressed(key);
            break;
        }
    }

    /**
     * Respond to key release events.
     *
     * @param key   The impacted key.
     */
    public void onKeyRelease(int key)
    {
        if (super.config.isRunning()) return;

        switch (gameState)
        {
        case STATE_GAME:
            game.onKeyReleased(key);
            break;
        }
    }

    public void setScreen(AssetLoader loader)
    {
        // Dispatches on which loader finished, by identity. The branches for resourceLoader,
        // menuScreen and assets.pool act only once progress reaches 100.
        if (loader == null) return;
        if (loader == resourceLoader)
        {
            if (loader.getProgress() == 100)
            {
                // The bitmap font comes from resourceLoader's strings 0 and 1 and entry 1. The
                // same object also serves as textRenderer, so both names refer to one font.
                assets.digitFont = new BitmapFont(
                    resourceLoader.getString(0),
                    resourceLoader.getString(1),
                    resourceLoader.getEntry(1)
                    );
                assets.textRenderer = assets.digitFont;
                introPanel.init(resourceLoader.getString(4), assets.textRenderer);
                // A 2-pixel side margin gives width - 4. The top at 20 leaves room for the title
                // and the line drawn at y 16 in STATE_WARNING.
                introPanel.bounds.setBounds(2, 20, super.runner.getWidth() - 4,
                                       super.runner.getHeight() - 15);
                introPanel.alpha = 0;
                introPanel.padding = 0;
            }
        }
        else if (loader == menuScreen)
        {
            if (loader.getProgress() == 100)
            {
                // menuScreen can finish more than once, because keys and the timer in
                // STATE_WARNING restart it. This check ensures the pool is loaded only once,
                // together with the move to the loading screens.
                if (assets.pool.getProgress() != 100)
                {
                    setState(STATE_LOADING_MENU);
                    super.config.start(assets.pool, 0);
                }
            }
        }
        else if (loader == game.overlay)
        {
        }
        else if (loader == assets.pool)
        {
            if (assets.pool.getProgress() == 100)
            {
                // setup receives the item count, which must match the addItem calls. Rows sit 10
                // pixels apart, from height - 45 to height - 5, and each id equals the pool string
                // index.
                mainMenu.setup(5, assets.digitFont);
                mainMenu.addItem(assets.pool.getString(0), new Point(10, super.runner.getHeight() - 45), 0);
                mainMenu.addItem(assets.pool.getString(1), new Point(10, super.runner.getHeight() - 35), 1);
                mainMenu.addItem(assets.pool.getString(3), new Point(10, super.runner.getHeight() - 25), 3);
                mainMenu.addItem(assets.pool.getString(4), new Point(10, super.runner.getHeight() - 15), 4);
                mainMenu.addItem(assets.pool.getString(5), new Point(10, super.runner.getHeight() - 5), 5);
                mainMenu.icon = assets.pool.getEntry(0);
                mainMenu.wrap = true;

                gameMenu.setup(4, assets.digitFont);
                gameMenu.addItem(assets.pool.getString(6), new Point(10, super.runner.getHeight() - 45), 6);
                gameMenu.addItem(assets.pool.getString(49), new Point(10, super.runner.getHeight() - 35), 49);
                gameMenu.addItem(assets.pool.getString(4), new Point(10, super.runner.getHeight() - 25), 4);
                gameMenu.addItem(assets.pool.getString(7), new Point(10, super.runner.getHeight() - 15), 7);
                gameMenu.icon = assets.pool.getEntry(0);
                gameMenu.wrap = true;

                settingsMenu.setup(5, assets.digitFont);
                // Settings rows start at height - 55 and skip the height - 15 slot, so the back
                // item sits apart at the bottom.
                settingsMenu.addItem(assets.pool.getString(49), new Point(10, super.runner.getHeight() - 55), 49);
                settingsMenu.addItem(assets.pool.getString(2), new Point(10, super.runner.getHeight() - 45), 2);
                settingsMenu.addItem(assets.pool.getString(8), new Point(10, super.runner.getHeight() - 35), 8);
                settingsMenu.addItem(assets.pool.getString(9), new Point(10, super.runner.getHeight() - 25), 9);
                settingsMenu.addItem(assets.pool.getString(11), new Point(10, super.runner.getHeight() - 5), 11);
                settingsMenu.icon = assets.pool.getEntry(0);
                settingsMenu.wrap = true;

                helpPanel.init(assets.pool.getString(28), assets.textRenderer);
                helpPanel.bounds.setBounds(2, 14, super.runner.getWidth() - 4,
                                       super.runner.getHeight() - 15);
                helpPanel.alpha = 0;
                helpPanel.width = 0xffffff;

                // Only the geometry is set here; no text is given to pauseLayer in this class.
                pauseLayer.bounds.setBounds(2, 14, super.runner.getWidth() - 4,
                                      super.runner.getHeight() - 15);
                pauseLayer.alpha = 2;
                pauseLayer.width = 0xffffff;
            }
        }
        else if (game.board.isActive())
        {
            // A board is being loaded. Update it.
            game.board.buildLevel(game.playerControlled);
        }
    }

    private void drawLogo()
    {
        // The logo comes from resourceLoader, so drawLogo is only usable once that loader has
        // finished.
        Bitmap bmp = resourceLoader.getEntry(0);

        // x is fixed at 56. The bottom edge sits 10 pixels above the screen bottom, taking
        // getHeight2 as the bitmap's height.
        super.runner.drawSprite(bmp, new Point(56, super.runner.getHeight() - bmp.getHeight2() - 10));
    }

    private void drawLoadingBar(AssetLoader loader)
    {
        // While resourceLoader itself loads, the logo and textRenderer it provides do not exist
        // yet, so nothing is drawn.
        if (loader == resourceLoader) return;

        Rect bounds = new Rect();

        super.runner.clearScreen();
        drawLogo();
        super.runner.setCurrentColor(0xffffff);
        assets.textRenderer.drawText(super.runner, resourceLoader.getString(2), 3, super.runner.getHeight() - 40,
                           Menu.plainFont, 0xffffff, 0);
        bounds.setBounds(10, super.runner.getHeight() - 20, 60, 10);
        super.runner.drawRectBorder(bounds);
        if (loader != null)
        {
            // Filled width scales with progress, multiplying before dividing to keep integer
            // precision: 45 percent gives 60 * 45 / 100 = 27 pixels.
            bounds.setSize(60 * loader.getProgress() / 100, 10);
            super.runner.fillRect(bounds);
        }
    }

    public void onTick(long elapsedTimeMsec)
    {
        // The first tick after construction leaves STATE_SPLASH and starts the menuScreen load,
        // which eventually moves the app into the loading screens.
        if (gameState == STATE_SPLASH)
        {
            setState(STATE_WARNING);
            super.config.start(menuScreen, 0);
        }
        else
            switch (gameState)
            {
            case STATE_WARNING:
                stateTimer -= elapsedTimeMsec;
                if (stateTimer <= 0)
                {
                    // Every 500 ms the intro panel is asked whether it is persistent. If it is,
                    // the menuScreen load restarts; otherwise the timer is rearmed for another 500
                    // ms.
                    if (introPanel.isPersistent())
                    {
                        super.config.start(menuScreen, 0);
                    }
                    else stateTimer = 500;
                }
                break;

            case STATE_LOADING_MENU:
                stateTimer -= elapsedTimeMsec;
                if (stateTimer <= 0)
                {
                    setState(STATE_LOADING_1);
                }
                break;

            case STATE_LOADING_1:
                stateTimer -= elapsedTimeMsec;
                if (stateTimer <= 0)
                {
                    setState(STATE_LOADING_2);
                }
                break;

            case STATE_LOADING_2:
                stateTimer -= elapsedTimeMsec;
                if (stateTimer <= 0)
                {
                    setState(STATE_MAIN_MENU);
                }
                break;

            case STATE_GAME:
                // update returns true once the game has ended. Results are then recorded, saved,
                // and the game-over screen is chosen.
                if (game.update((int)elapsedTimeMsec, this))
                {
                    // playerControlled games rank into altScores and advance maxStage and flag bit
                    // 2. Other games rank into scores and can set flag bit 1.
                    if (game.playerControlled)
                    {
                        for (int i = 0; i < 5; i++)
                            if (game.score > saveData.altScores[i])
                            {
                                // Insertion into the descending table. Example: altScores
                                // {900,700,500,300,100} with score 600 stops at i = 2. Shifting j
                                // = 3 then j = 2 gives {900,700,500,500,300}, and slot 2 becomes
                                // 600. Because the comparison is strict, a tie goes below the
                                // equal score.
                                for (int j = 3; j >= i; j--)
                                {
                                    saveData.altScores[j + 1] = saveData.altScores[j];
                                }
                                saveData.altScores[i] = game.score;
                                break;
                            }
                        if (game.stage > saveData.maxStage)
                        {
                            saveData.maxStage = game.stage;
                        }
                        if (game.stage > 7 && (saveData.flags & 2) == 0)
                        {
                            saveData.flags |= 2;
                            newRecord = true;
                        }
                    }
                    else
                    {
                        for (int i = 0; i < 5; i++)
                            if (game.score > saveData.scores[i])
                            {
                                for (int j = 3; j >= i; j--)
                                {
                                    saveData.scores[j + 1] = saveData.scores[j];
                                }
                                saveData.scores[i] = game.score;
                                break;
                            }
                        if (game.score > 20000 && (saveData.flags & 1) == 0)
                        {
                            saveData.flags |= 1;
                            newRecord = true;
                        }
                    }
                    // Saved before dispose, so the results survive even if the app is closed on
                    // the game-over screen.
                    savePrefs(saveData);
                    game.dispose();
                    if (game.playerControlled)
                    {
                        setState(STATE_GAMEOVER);
                        Stage.endingShown = false;
                    }
                    else
                        setState(STATE_GAMEOVER_GREY);
                }
                break;
            }
    }

    public void setState(int newState)
    {
        // The preparation step runs first, while gameState still holds the old state. It is then
        // recorded as previousState below.
        switch (newState)
        {
        case STATE_WARNING:
            stateTimer = 500;
            break;

        case STATE_LOADING_1:
        case STATE_LOADING_2:
        case STATE_LOADING_MENU:
            // Dropping the intro panel here means STATE_WARNING is not revisited after loading
            // starts.
            introPanel = null;
            stateTimer = 2000;
            break;

        case STATE_MAIN_MENU:
            mainMenu.selected = 0;
            break;

        case STATE_ABOUT:
            // Rebuilt on every entry and dropped again on entering the settings menu.
            aboutPanel = new TextPager();
            aboutPanel.init(assets.pool.getString(30), assets.textRenderer);
            aboutPanel.bounds.setBounds(2, 14, super.runner.getWidth() - 4,
                                   super.runner.getHeight() - 15);
            aboutPanel.alpha = 2;
            aboutPanel.width = 0xffffff;
            break;

        case STATE_HELP:
            helpPanel.reset();
            break;

        case STATE_GAME:
            // Reset on every entry, including resuming from the in-game menu, so keys held before
            // the menu opened are not replayed.
            game.phase = 0;
            game.queuedMask = 0;
            game.pressedMask = 0;
            break;

        case STATE_GAME_MENU:
            game.clearHeld();
            gameMenu.selected = 0;
            break;

        case STATE_SETTINGS_MENU:
            aboutPanel = null;
            settingsMenu.selected = 0;
            break;

        case STATE_LEVEL_MENU:
            // Rebuilt on each entry from maxStage. Item k+1 is added when maxStage exceeds k, with
            // rows from y 25 in 10-pixel steps. Example: maxStage 2 gives setup(3) and ids 31, 32
            // and 33.
            levelMenu.setup(saveData.maxStage + 1, assets.digitFont);
            levelMenu.addItem(assets.pool.getString(31), new Point(10, 25), 31);
            if (saveData.maxStage > 0)
                levelMenu.addItem(assets.pool.getString(32), new Point(10, 35), 32);
            if (saveData.maxStage > 1)
                levelMenu.addItem(assets.pool.getString(33), new Point(10, 45), 33);
            if (saveData.maxStage > 2)
                levelMenu.addItem(assets.pool.getString(34), new Point(10, 55), 34);
            if (saveData.maxStage > 3)
                levelMenu.addItem(assets.pool.getString(35), new Point(10, 65), 35);
            if (saveData.maxStage > 4)
                levelMenu.addItem(assets.pool.getString(36), new Point(10, 75), 36);
            if (saveData.maxStage > 5)
                levelMenu.addItem(assets.pool.getString(37), new Point(10, 85), 37);
            if (saveData.maxStage > 6)
                levelMenu.addItem(assets.pool.getString(38), new Point(10, 95), 38);
            levelMenu.wrap = true;
            levelMenu.icon = assets.pool.getEntry(0);
            break;

        case STATE_UNLOCK_MENU:
        {
            // The unlocked bits are counted first to size the menu, then count is reused as the
            // row index. Example: flags 3 gives setup(3), with ids 14, 15 and 12 at y 25, 35 and
            // 45. Flags 2 gives ids 15 and 12 at y 25 and 35.
            int count = 0;
            if ( (saveData.flags & 1) != 0) count++;
            if ( (saveData.flags & 2) != 0) count++;
            bonusMenu.setup(count + 1, assets.digitFont);
            count = 0;
            if ( (saveData.flags & 1) != 0)
                bonusMenu.addItem(assets.pool.getString(14), new Point(10, 25 + count++ * 10), 14);
            if ( (saveData.flags & 2) != 0)
                bonusMenu.addItem(assets.pool.getString(15), new Point(10, 25 + count++ * 10), 15);
            bonusMenu.addItem(assets.pool.getString(12), new Point(10, 25 + count++ * 10), 12);
            bonusMenu.wrap = true;
        }
            break;

        case STATE_PAUSE_SCREEN:
        case STATE_PAUSE_SCREEN_GREY:
            pauseLayer.reset();
            break;
        }

        // The score screens switch between each other without touching the previous state.
        if (newState != STATE_SCORE &&
            newState != STATE_SCORE_GREY)
        {
            // Every other transition remembers where it came from. The back key's default branch
            // and the help screen return there.
            previousState = gameState;
            gameState = newState;
        }
        else gameState = newState;
    }

    public void draw()
    {
        // Both soft-key flags are cleared every frame and then set again by the cutscene and
        // ending checks or the state cases below. A state that sets neither leaves them as
        // computed here.
        GameCanvas.showLeft = false;
        GameCanvas.showRight = false;
        if (Stage.cutscene)
        {
            GameCanvas.showLeft = true;
        }
        if (Stage.endingShown)
        {
            GameCanvas.showLeft = true;
        }

        // Five splash frames with a 200 ms sleep each hold the splash for about one second. During
        // that time nothing else is drawn.
        if (splashFrames < 5 && splashActive)
        {
            super.runner.drawImageCentered(splash);
            splashFrames++;
            try
            {
                Thread.sleep(200);
            }
            catch (Exception e)
            {}

            return;
        }
        splashActive = false;
        // While any loader runs, the loading bar replaces the state's own drawing and both soft
        // keys are hidden.
        if (super.config.isRunning())
        {
            GameCanvas.showLeft = false;
            GameCanvas.showRight = false;
            drawLoadingBar(super.config.loader);
            return;
        }
        else if (gameState != STATE_GAME)
        {
            // Every screen except the game is drawn over a cleared background; the game draws its
            // whole frame itself.
            super.runner.clearScreen();
        }

        switch (gameState)
        {

        case STATE_WARNING:
            assets.textRenderer.drawTextShadow(super.runner, resourceLoader.getString(3),
                                          super.runner.getWidth() / 2, 3,
                                   Menu.plainFont, 0xffffff, 0);
            super.runner.setCurrentColor(0xffffff);
            super.runner.drawHorizontalLine(16, 0, super.runner.getWidth());
            introPanel.draw(super.runner, Menu.plainFont);
            break;

        case STATE_LOADING_MENU:
            loadingFrames++;

            // Only the second frame in this state sleeps, so the first loading image stays on
            // screen for an extra second.
            if (loadingFrames == 2)
                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception e)
                {}
            drawLogo();
            super.runner.drawSprite(menuScreen.getEntry(0), new Point(0, super.runner.getHeight() - 50));
            break;

        case STATE_LOADING_1:
            drawLogo();
            super.runner.drawSprite(menuScreen.getEntry(1), new Point(0, super.runner.getHeight() - 50));
            break;

        case STATE_LOADING_2:
            drawLogo();
            super.runner.drawSprite(menuScreen.getEntry(2), new Point(0, super.runner.getHeight() - 45));
            break;

        case STATE_MAIN_MENU:
            GameCanvas.showLeft = true;
            GameCanvas.showRight = false;
            drawLogo();
            mainMenu.paint(super.runner);
            break;

        case STATE_LEVEL_MENU:
            GameCanvas.showLeft = true;
            GameCanvas.showRight = true;
            drawLogo();
            assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(1),
                                          super.runner.getWidth() / 2, 1,
                                   Menu.plainFont, 0xffffff, 0);
            super.runner.drawHorizontalLine(18, 0, super.runner.getWidth());
            levelMenu.paint(super.runner);
            break;

        case STATE_GAME:
            GameCanvas.showRight = true;
            game.draw(super.runner);
            break;

        case STATE_GAME_MENU:
            GameCanvas.showLeft = true;
            GameCanvas.showRight = true;
            drawLogo();
            gameMenu.paint(super.runner);
            break;

        case STATE_SETTINGS_MENU:
            GameCanvas.showLeft = true;
            GameCanvas.showRight = true;
            drawLogo();
            settingsMenu.paint(super.runner);
            break;

        case STATE_ABOUT:
            GameCanvas.showLeft = false;
            GameCanvas.showRight = true;
            assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(29),
                                          super.runner.getWidth() / 2, 1,
                                   Menu.plainFont, 0xffffff, 0);
            super.runner.setCurrentColor(0xffffff);
            super.runner.drawHorizontalLine(18, 0, super.runner.getWidth());
            aboutPanel.draw(super.runner, Menu.plainFont);
            break;

        case STATE_UNLOCK_MENU:
            assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(13),
                                          super.runner.getWidth() / 2, 3,
                                   Menu.plainFont, 0xffffff, 0);
            super.runner.drawHorizontalLine(16, 0, super.runner.getWidth());
            bonusMenu.paint(super.runner);
            break;

        case STATE_OPTION_ON:
            GameCanvas.showLeft = false;
            GameCanvas.showRight = true;
            assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(50),
                                          super.runner.getWidth() / 2,
                                          super.runner.getHeight() / 2,
                                          Menu.plainFont, 0xffffff,
                                          0);
            break;

        case STATE_OPTION_OFF:
            GameCanvas.showLeft = false;
            GameCanvas.showRight = true;
            assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(51),
                                          super.runner.getWidth() / 2,
                                          super.runner.getHeight() / 2,
                                          Menu.plainFont, 0xffffff,
                                          0);
            break;

        case STATE_HELP:
            GameCanvas.showLeft = false;
            GameCanvas.showRight = true;
            assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(27),
                                          super.runner.getWidth() / 2, 1,
                                   Menu.plainFont, 0xffffff, 0);
            super.runner.setCurrentColor(0xffffff);
            super.runner.drawHorizontalLine(18, 0, super.runner.getWidth());
            helpPanel.draw(super.runner, Menu.plainFont);
            break;

        case STATE_GAMEOVER_GREY:
        case STATE_GAMEOVER:
            GameCanvas.showLeft = true;

            assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(20),
                                          super.runner.getWidth() / 2, 10,
                                   Menu.plainFont, 0xffffff, 0);
            assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(21),
                                          super.runner.getWidth() / 2, 30,
                                   Menu.plainFont, 0xffffff, 0);
            // The game's final score, shown centred below the two title strings.
            String score = "" + game.score;
            assets.textRenderer.drawTextShadow(super.runner, score, super.runner.getWidth() / 2, 50,
                                   Menu.plainFont, 0xffffff, 0);

            break;

        case STATE_SCORE_GREY:

            GameCanvas.showLeft = false;
            GameCanvas.showRight = true;
            assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(23),
                                          super.runner.getWidth() / 2, 10,
                                   Menu.plainFont, 0xffffff, 0);
            score = "";

            // Five rows 18 pixels apart, at y 30, 48, 66, 84 and 102.
            for (int i = 0; i < 5; i++)
            {
                score = "" + saveData.scores[i];
                assets.textRenderer.drawTextShadow(super.runner, score, super.runner.getWidth() / 2, 30 + i * 18,
                                       Menu.plainFont, 0xffffff,
                                       0);
                score = "";
            }

            // The footer appears only when the list was opened from settings, which is also the
            // only case where keys 17 and 18 switch to the other list.
            if (previousState == STATE_SETTINGS_MENU)
            {
                assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(22),
                                              super.runner.getWidth() / 2,
                                              super.runner.getHeight() - 40,
                                              Menu.plainFont, 0xffffff,
                                              0);
                assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(26),
                                              super.runner.getWidth() / 2,
                                              super.runner.getHeight() - 20,
                                              Menu.plainFont, 0xffffff,
                                              0);
            }

            break;

        case STATE_SCORE:

            GameCanvas.showLeft = false;
            GameCanvas.showRight = true;
            assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(24),
                                          super.runner.getWidth() / 2, 10,
                                   Menu.plainFont, 0xffffff, 0);
            score = "";

            for (int i = 0; i < 5; i++)
            {
                score = "" + saveData.altScores[i];
                assets.textRenderer.drawTextShadow(super.runner, score, super.runner.getWidth() / 2,
                                       30 + i * 18,
                                       Menu.plainFont, 0xffffff,
                                       0);
                score = "";
            }

            if (previousState == STATE_SETTINGS_MENU)
            {
                assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(22),
                                              super.runner.getWidth() / 2,
                                              super.runner.getHeight() - 40,
                                              Menu.plainFont, 0xffffff,
                                              0);
                assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(25),
                                              super.runner.getWidth() / 2,
                                              super.runner.getHeight() - 20,
                                              Menu.plainFont, 0xffffff,
                                              0);
            }

            break;

        case STATE_RESTART:
            GameCanvas.showLeft = false;
            GameCanvas.showRight = true;
            assets.textRenderer.drawTextShadow(super.runner, assets.pool.getString(19),
                                          super.runner.getWidth() / 2,
                                          super.runner.getHeight() / 2,
                                          Menu.plainFont, 0xffffff,
                                          0);
            break;
        }

    }

    /**
     * Load user preferences from the persistent store:
     *
     * @param pData The data structure to load values into.
     */

    private void loadPrefs( SaveData pData )
    {
        RecordStore save;
        DataInputStream stream;

        try
        {
            // Opening without create fails when no store exists yet. The exception then skips
            // every read and leaves the defaults set in init.
            save = RecordStore.openRecordStore( "prefs", false );
            stream = new DataInputStream(new
                ByteArrayInputStream(save.getRecord(1)));
            // The fields are read in the order savePrefs writes them. Any change to one method
            // must be mirrored in the other, or later fields will be misread.
            pData.soundOn = stream.readBoolean();
            for (int i = 0; i < 5; i++)
                pData.scores[i] = stream.readInt();
            for (int i = 0; i < 5; i++)
                pData.altScores[i] = stream.readInt();
            pData.maxStage = stream.readInt();
            pData.flags = stream.readInt();
            // Reached only when every read succeeded.
            save.closeRecordStore();
        } catch( Exception e )
        {
                // There was a problem; probably this is our first time through.
        }
    }

    /**
     * Save user preferences to the persistent store.
     *
     * @param pData The data structure to save.
     */

    private void savePrefs( SaveData pData )
    {
        ByteArrayOutputStream storage;
        DataOutputStream stream;
        RecordStore save;

        try
        {
            // The whole record is serialized into memory before the store is opened.
            storage = new ByteArrayOutputStream();
            stream = new DataOutputStream( storage );
            stream.writeBoolean(pData.soundOn);
            for (int i = 0; i < 5; i++)
                stream.writeInt(pData.scores[i]);
            for (int i = 0; i < 5; i++)
                stream.writeInt(pData.altScores[i]);
            stream.writeInt(pData.maxStage);
            stream.writeInt(pData.flags);

            // The store is created if missing. In a newly created store the first added record
            // gets id 1, which is the id setRecord and loadPrefs use afterwards.
            save = RecordStore.openRecordStore("prefs", true);
            // With a record already present, record 1 is overwritten in place rather than a second
            // record being appended.
            if (save.getNumRecords() > 0)
                save.setRecord(1, storage.toByteArray(), 0, storage.size());
            else
                save.addRecord(storage.toByteArray(), 0, storage.size());
            save.closeRecordStore();
        } catch( Exception e ) {}
    }
}
