/*
 * Keeps a static stack of MenuScreen objects, builds each menu from a numeric screen id, and sends
 * keys to the menu on top. showScreen builds the menu for an id and pushes it either over the
 * current stack or in place of it, while id -1 pops instead. handleKey passes a key to the top
 * menu's navigate and turns the result code into a pop, a jump to pendingScreen, or a clear of the
 * whole stack. Other outcomes go on to draw the timed message and count it down. init must run
 * first, since showScreen returns false until initialized is set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MenuManager
{

    /**
     * Index 0 is the bottom of the stack. The last element is the top, which receives keys and is
     * the one isShowing compares.
     */
    public static Vector menuStack = new Vector();
    /**
     * Screen id and keep-stack flag that handleKey opens when the top menu's navigate returns 3.
     */
    public static int pendingScreen;
    public static boolean pendingKeepStack;
    /**
     * Set to the fire key state when a pop leaves a menu underneath and before handleKey switches
     * screens.
     */
    public static int lastKeys;
    public static int keys;
    public static GameScreen game;
    public static boolean initialized = false;
    public static Font2 hudFont;
    public static Font2 menuFont;
    /**
     * handleKey draws this text while messageTimer is positive and decrements the timer on each
     * pass. The pass that finds the timer at zero sets message to null.
     */
    public static String message;
    public static int messageTimer;

    public static void init(GameScreen screen)
    {
        game = screen;
        // menuFont is a bitmap font read from an image resource and a metrics resource. hudFont is
        // built from face, style and size and is used to draw message.
        menuFont = new Font2("/f.png", "/f.fnt");
        hudFont = new Font2(0, 64, 8);
        initialized = true;
        message = null;
    }

    /**
     * With keepStack false, every existing menu is disposed and removed, so the new menu becomes
     * the only entry. With keepStack true, it goes on top and the menus below it stay. Always
     * returns true.
     */
    private static boolean pushMenu(MenuScreen menu, boolean keepStack)
    {
        if (!keepStack)
        {
            for (int i = 0; i < menuStack.size(); ++i)
            {
			MenuScreen old;
			(old = (MenuScreen)menuStack.elementAt(i)).dispose();
			menuStack.removeElementAt(i--);
            }

            menuStack = new Vector();
        }
        
        menuStack.addElement(menu);
        return true;
    }

    /**
     * Returns false only before init or for id -1, which passes on popMenu's false. Every other id
     * returns true, including ids 3, 6, 8 and 11, which build nothing, and calls whose exceptions
     * were caught.
     */
    public static boolean showScreen(int screenId, boolean keepStack)
    {
        try
        {
            if (!initialized)
            {
                return false;
            }

            if (screenId == -1)
            {
                return popMenu();
            }

            MenuScreen menu = null;
            switch (screenId)
            {
				case 2:
					menu = new MenuScreen(0, 0, game);
					menu.insertItem(new TextScreen("Options"), 99);
					menu.insertItem(new DotsText(), 99);
					TextLabel fullScreenItem = new OptionCommand("FullScreen", GameScreen.fullScreen, 3);
					menu.insertItem(fullScreenItem, 99);
					fullScreenItem.centered = true;
					menu.insertItem(new OptionCommand("Vibration", GameScreen.vibration, 4), 99);
					menu.insertItem(new OptionCommand("Sound", GameScreen.sounds, 5), 99);
					// The numbers given with Credits, Help, Best Times and Options equal the ids
					// of the cases below that build those screens. Back gives -1, the id that
					// pops.
					menu.insertItem(new PriorityTextLabel("Credits", 9, true), 99);
					menu.insertItem(new PriorityTextLabel("Help", 10, true), 99);
					menu.insertItem(new PriorityTextLabel("Best Times", 12, true), 99);
					menu.insertItem(new PriorityTextLabel("Back", -1, false), 99);
					pushMenu(menu, keepStack);
					menu.cursor = 2;
					break;
				case 3:
				case 6:
				case 8:
				case 11:
					// These ids push nothing and leave the stack and its top menu as they were.
					break;
				case 4:
					menu = new RestrictedMenu(0, 0, game);
					menu.insertItem(new TextScreen("Client"), 99);
					menu.insertItem(new DotsText(), 99);
					OptionCommand connectItem;
					(connectItem = new OptionCommand("Connect", false, 2)).centered = true;
					menu.insertItem(connectItem, 99);
					menu.insertItem(new TextLabel2("Cancel", true, 1), 99);
					pushMenu(menu, keepStack);
					menu.cursor = 2;
					break;
				case 5:
					menu = new MenuScreen(0, 0, game);
					menu.insertItem(new TextScreen(""), 99);
					TextLabel2 singlePlayerItem;
					(singlePlayerItem = new TextLabel2("Single Player", true, 3)).centered = true;
					menu.insertItem(singlePlayerItem, 99);
					menu.insertItem(new TextLabel2("Death Match", true, 13), 99);
					menu.insertItem(new TextLabel2("Load Game", true, 12), 99);
					menu.insertItem(new PriorityTextLabel("Options", 2, true), 99);
					pushMenu(menu, keepStack);
					menu.cursor = 1;
					// Runs after every item is inserted, so count includes all of them. It centres
					// the rows vertically and raises them 20 pixels: with screenHeight 320 and
					// five rows of 20, originY is 160 - (20 + 50) = 90.
					menu.originY = (GameScreen.screenHeight >> 1) - (20 + (menu.count * menu.rowHeight >> 1));
					break;
				case 9:
					menu = new MenuScreen(0, 0, game);
					menu.insertItem(new TextScreen(""), 99);
					PriorityTextLabel label = new PriorityTextLabel("", -1, false);
					label.centered = true;
					menu.insertItem(label, 99);
					menu.insertItem(new TextItem("Game Design\nNorthwind Games\n|\nProgramming\nMe\n|\nArt and Map Design\nAlex Morgan\n|\nDeathMatch maps and Testing\nSam Carter\n|\nSound Effects and Music\nSam Carter \n|\nvisit \nwww.studio.example\n for information about other great games ;)\n\n", "Credits", 21), 99);
					pushMenu(menu, keepStack);
					menu.cursor = 1;
					GameScreen.cleanlines();
					break;
				case 10:
					menu = new MenuScreen(0, 0, game);
					menu.insertItem(new TextScreen(""), 99);
					label = new PriorityTextLabel("", -1, false);
					label.centered = true;
					menu.insertItem(label, 99);
					menu.insertItem(new TextItem("\u00acITEMS & CONTAINERS:\n~00691Bombs:\nStart with one bomb and collect these for up to 5 at a time. \n~00601Explosion:\nStarts very small and increases up to 5 times the size. \n~00611Power Suit:\nExtra strength and protection. Allows you to sustain one point of damage without dying. \n~00661Gripper Boots:\nAllows traction on slippery surfaces and to walk normally on force conveyors. \n~00631Stopwatch:\nFreezes enemies in their tracks for 10 seconds. \n~00701Extra Life:\nVery scarce. When you come across one make sure you collect it to increase your chances.\n~00403Gold Nugget:\nCollect as much Gold as possible. 100 pieces awards you with an extra life. \n~70000Victims:\nCoccooned in alien goo, you should rescue as many victims as possible. In some areas you may be required to rescue all of them before you can leave. \n \n\u00acFEATURES & MECHANICS\n~20554Exploding Blocks:\nCan be destroyed with bombs and contain many useful items.\n~00191Chests:\nRequires a Red Key-card to open. They contain various essential items.\n~00507Push Blocks:\nCan be pushed in the directions indicated by the arrows. Useful for activating Gold Switches.\n~12488Force Conveyor:\nCarry you in the direction indicated by the arrows.\n~12426Teleport Pad:\nTransport you from one location to another.\n~00382Floor Switch:\nActivate or turn off various elements. 3 different types, Silver, Blue and Gold work in slightly different ways.\n~00451Doors:\nBlue Doors require a Blue Key-card. Gold Doors can be operated by using floor switches.\n \n\u00acTRAPS & ENEMIES:\n~00004Floor Spikes:\nHarm you if you touch them when they are sticking out of the floor.\n~00043Floating Mine:\nWill detonate if touched. Avoid at all costs.\n~00078Acid Pool:\nSometimes trickier than they seem and deadly to the touch.\n~00288Laser beams:\nBeware, some are permanently on and must be switched. Some go on and off at timed intervals.\n~30000Rogue Bomber:\nOnce a fellow colleague, now gone bomb-happy with space dementia.\n~40000Yeti:\nResides in the ice Region. Fairly slow and stupid and easy to avoid or defeat.\n~50000Alien:\nPopulate the Alien Relic Ship and very fast and smart. They should be avoided whenever possible as they are a formidable opponent.\n~60000Face Sucker:\nNot as intelligent as a fully grown alien, but very fast and sneaky.\n \n ", "Help", 52), 99);
					pushMenu(menu, keepStack);
					menu.cursor = 1;
					GameScreen.cleanlines();
					break;
				case 12:
					menu = new MenuScreen(0, 0, game);
					menu.insertItem(new TextScreen(""), 99);
					label = new PriorityTextLabel("", -1, false);
					label.centered = true;
					menu.insertItem(label, 99);
					menu.insertItem(new TextItem("Game Design\nNorthwind Games\n|\nProgramming\nMe\n|\nArt and Map Design\nAlex Morgan\n|\nDeathMatch maps and Testing\nSam Carter\n|\nSound Effects and Music\nSam Carter \n|\nvisit \nwww.studio.example\n for information about other great games ;)\n\n", "Best Times", 20), 99);
					pushMenu(menu, keepStack);
					menu.cursor = 1;
					GameScreen.buildEnterLevels();
					break;
				// Any id without its own case, such as 0, 1, 7 or 13, builds the main menu.
				default:
					menu = new MenuScreen(0, 0, game);
					menu.insertItem(new TextScreen("Main Menu"), 99);
					menu.insertItem(new DotsText(), 99);
					label = new PriorityTextLabel("Options", 2, true);
					label.centered = true;
					menu.insertItem(label, 99);
					menu.insertItem(new TextLabel2("Quit Game", true, 10), 99);
					menu.insertItem(new PriorityTextLabel("Back", -1, false), 99);
					pushMenu(menu, keepStack);
					menu.cursor = 2;
            }

            // screenId lets isShowing match the top menu to its id. Ids that build no menu set
            // none.
            if (menu != null)
            {
                menu.screenId = screenId;
            }
        }
        catch (IllegalArgumentException e)
        {
            // Failures while building a menu are printed, and showScreen still returns true.
            e.printStackTrace();
        }
        catch (IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Calls notifyItems on the top menu. handleKey runs this before popping, opening a screen or
     * clearing, so the menu that handled the key is notified before it is removed or covered.
     */
    private static void resumeTop()
    {
	MenuScreen menu;
	int size;
	if ((size = menuStack.size()) > 0)
	{
		if ((menu = (MenuScreen)menuStack.elementAt(size - 1)) != null)
		{
			menu.notifyItems();
		}
	}

    }

    /**
     * Disposes and removes the top menu. lastKeys becomes fire only if a menu remains underneath.
     * actors[0].lastInput is reset to fire whenever actors[0] exists, even with an empty stack.
     */
    private static boolean popMenu()
    {
	MenuScreen menu;
	int size;
	if ((size = menuStack.size()) > 0)
	{
		if ((menu = (MenuScreen)menuStack.elementAt(size - 1)) != null)
		{
			menu.dispose();
		}

		menuStack.removeElementAt(size - 1);
	}

	if ((size = menuStack.size()) > 0)
	{
		menu = (MenuScreen)menuStack.elementAt(size - 1);
		lastKeys = GameCanvas.FIRE_PRESSED;
	}

	if (GameScreen.actors[0] != null)
	{
		GameScreen.actors[0].lastInput = GameCanvas.FIRE_PRESSED;
	}
	
	// Always false, which showScreen returns unchanged for id -1.
	return false;
    }

    /**
     * Disposes and removes the element at index 0 as many times as the stack held on entry, which
     * leaves it empty. Returns true whether or not anything was removed.
     */
    public static boolean clearMenus()
    {
	MenuScreen menu;
	int size;
	if ((size = menuStack.size()) <= 0)
	{
		return true;
	}
	else
	{
		for (int i = 0; i < size; ++i)
		{
			if ((menu = (MenuScreen)menuStack.elementAt(0)) != null)
			{
				menu.dispose();
			}
			
			menuStack.removeElementAt(0);
		}

		return true;
	}
    }

    public static int menuCount()
    {
	    return menuStack.size();
    }

    /**
     * False on an empty stack. Otherwise true only when the top menu was built by showScreen with
     * this id.
     */
    public static boolean isShowing(int screenId)
    {
	MenuScreen top;
	int count;
	if ((count = menuCount()) > 0)
	{
		if ((top = (MenuScreen)menuStack.elementAt(count - 1)) != null)
		{
			if (top.screenId == screenId)
			{
				return true;
			}
		}
	}

	return false;
    }

    /**
     * Returns false when the top menu's code is 0, 2 or 4, and returns showScreen's result for
     * code 3. An empty stack, or any other code, goes on to the message step and returns true.
     */
    public static boolean handleKey(int key)
    {
		try
		{
			int size;
			if ((size = menuStack.size()) > 0)
			{
				MenuScreen top;
				if ((top = (MenuScreen)menuStack.elementAt(size - 1)) != null)
				{
					// Runs for every key that reaches a menu, before navigate handles it.
					GameScreen.setPauseTimer(1);
					switch (top.navigate(key))
					{
						case 0:
							return false;
						// Code 2 goes back one level: the top menu is notified, then disposed and
						// popped.
						case 2:
							resumeTop();
							popMenu();
							return false;
						case 3:
							resumeTop();
							lastKeys = GameCanvas.FIRE_PRESSED;
							// pendingKeepStack decides whether the stack is kept beneath pendingScreen. Both
							// are read at this moment, so they must be set before navigate returns
							// 3.
							return showScreen(pendingScreen, pendingKeepStack);
						// Code 4 closes every menu after notifying the top one.
						case 4:
							resumeTop();
							clearMenus();
							return false;
					}
				}
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}

		// Example: a message set with messageTimer 2 is drawn on the next two passes, and the
		// third pass sets message to null.
		if (message != null)
		{
			if (messageTimer > 0)
			{
				--messageTimer;
				// The message is centred horizontally, 30 pixels above the bottom, and drawn into
				// the host canvas's graphics.
				int centerX = GameScreen.screenWidth >> 1;
				int baseY = GameScreen.screenHeight - 30;
				javax.microedition.lcdui.Graphics g = MenuScreen.host.getGraphics();
				hudFont.drawText(g, message, 0, centerX, baseY, 3, 16777215);
			}
			else
			{
				message = null;
			}
		}

		return true;
    }
}
