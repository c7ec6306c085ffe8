import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas
  implements Runnable
{
  /** The thread that updates the game loop. */
  public Thread      thread                = null;

  /** The camera's x position, in 16.16 fixed point. */
  public int         cameraX               = 0;

  /** The camera's y position, in 16.16 fixed point. */
  public int         cameraY               = 0;

  /** Frames during which gameplay is paused. */
  public static int  pauseTimer            = 0;

  /** Time remaining on the current level, in milliseconds. */
  public static int  timeRemaining         = 0;

  /** Time spent on the current level, in milliseconds. */
  public static int  timeElapsed           = 0;

  /** Frame counter, used to animate the icons in text panels. */
  public static int  frameCount            = 0;

  /** Intro panel state. */
  public static int  panelState            = 0;
                                              
  /** Ticks spent showing the intro panel. */
  public static int  panelTicks            = 0;
                                              
  /** Frames for which the camera jumps straight to its target. */
  public static int  refreshDelay          = 0;

  /** The main loading thread. */
  public static LoaderThread       loader;
  
  /** Flag whether the game is running in full screen or not. */
  public static boolean      fullScreen   = true;
  
  /** Flag whether the handset vibrates when a bomb explodes. */
  public static boolean        vibration    = false;
  
  /** Flag whether we are using sound effects or not. */
  public static boolean      sounds       = false;
  
  /** Flag whether the current level is timed or not. */
  public static  boolean   timed        = true;

  /** The array holding the 4 player sprites/actors. */
  public static PlayerActor[]      actors=new PlayerActor[4];
                                            
  /** The current level index. */
  public static int          level         =0;
                                            
  /** The bomb blast manager. */
  public static BlastManager              bombs          ;
                                            
  /** The screen width. */
  public static int                 screenWidth    = 0;

  /** The screen height. */
  public static int                 screenHeight;
                                                                                           
  /** While positive, only the first actor is updated. */
  public static int                 skipUpdates    = 0;

  /** The team of the stopwatch holder, whose bombs go on ticking during the freeze. */
  public static int                 stopwatchTeam;
                                            
  /** Countdown for the current text panel, negative when none is shown. */
  public static int                 panelTimer    = 10;
                                                                               
  /** The main game state. */
  public static int gameState = 0; // 0 title 2menu 1 play
  
  /** Flag to say that a level is pending. */
  public static boolean     levelPending = false;
  
  /** The last level requested. */
  public static int     requestedLevel = 0;
  
  /** The last set of keys pressed. */
  public static int               lastKeys    = 0;
                                            
  /** The level select scroll offset. */
  public int     scrollx    = 0;

  /** The level select cursor: 0 select, 1 back. */
  public int selectCursor;

  /** The level selected on the menu. */
  public static int selectedLevel;

  /** Frames with unchanged keys on the title menu. */
  public static int idleFrames = 0;
  
  /** The sound player. */
  public static Audio              audio             ;

  /** The level actor spawning mechanism. */
  public static EntityManager      spawner       ;

  /** The overall levels bitmap background object. */
  public static TileMap              level_map       ;

  /** The explosions layer. */
  public static TiledLayer          blastLayer        ;

  /** The game layer manager object. */
  public static LayerManager        mainLayer         ;
                                            
  /** The radar layer object. */
  public static Radar           radar             ;  

  /** The bomb image object. */
  public static Image       bombPics          ;

  /** The explosion image object. */
  public static Image       explosionPic      ;

  /** The second explosion image object. */
  public static Image       explosionPicB     ;

  /** The spaceman image object. */
  public static Image       p1Pic             ;

  /** The red spaceman image object. */
  public static Image       p2Pic             ;
                                            
  /** The green spaceman image object. */
  public static Image       p3Pic             ;
                                            
  /** The blue spaceman image object. */
  public static Image       p4Pic             ;

  /** The game title image object. */
  public static Image       title             ;

  /** The traps image object. */
  public static Image       pics              ;
                                            
  /** The second enemies image object. */
  public static Image       pics2             ;
                                            
  /** The third enemies image object. */
  public static Image       pics3             ;
                                            
  /** The fourth enemies image object. */
  public static Image       pics4             ;
                                            
  /** The object picture image object. */
  public static Image       objects           ;
                                            
  /** The arrows image object. */
  public static Image       arrowsPic         ;

  /** Flag whether the help panel is open. */
  public static boolean helpOpen = false;

  /** Flag whether the info panel is open. */
  public static boolean infoOpen = false;

  /** The help panel. */
  public static IdleTask helpPanel;

  /** The info panel. */
  public static NoopTask infoPanel;

  /** The current text panel: 0 objectives, 1 game over, 2 won, 3 level complete, 4 intro, 5 out of time. */
  public static int panel = 0;

  /** The first visible line of the text panel. */
  public static int firstLine = 0;

  /** The text panel scrolling y offset. */
  public static int scrollY = 0;
  
  /** Wrapped lines of the current text panel. */
  public static  String lines[] = new String[200];

  /** The number of wrapped lines. */
  public static int lineCount = 0;

  /** The level names for each stage. */
  public static final String         NAMES[]         = new String[5];
  
  /** The area names shown on the level select screen. */
  public static String         SHIPS[]         = {"Colony", "Ice Region",
                                            "Alien Ship", "Volcanic",
                                            "Spaceship" };

  /** The alive actor count. */
  public static int aliveCount = 0;
  
  /** The level to go to when a level complete display proceeds. */
  public int       levelAfter;
  
  /** The particles positions/ages. */
  public static int starX[] = new int[100];
  
  /** The particles positions/ages. */
  public static int starY[] = new int[100];
  
  /** The particles positions/ages. */
  public static int starAge[] = new int[100];

  /** The particles positions/ages. */
  public static int starPrevX[] = new int[100];
  
  /** The particles positions/ages. */
  public static int starPrevY[] = new int[100];
  
  /** Gets a pseudo random number. */
  public static Random random = new Random();
  
  /** Shows the main menu when no text panel and no menu is showing. */
  public static void resetMessage()
  {
    // The main menu opens only when no panel is counting down and no menu is stacked.
    if(panelTimer < 0 && MenuManager.menuStack.size() <= 0)
      MenuManager.showScreen(1, false);
  }

  /** Sets the number of paused frames. */
  public static void setPauseTimer( int frames )
  {
    pauseTimer = frames;
  }
  
  /** Returns a random number within 0 to highlimit-1. */
  public static int randomBelow( int highlimit )
  {
    // highlimit must be positive. Zero throws ArithmeticException.
    int r = random.nextInt();
    if(r < 0) r = -r;
    return r%highlimit;
  }

  /** Returns the actor with the given index, or null. */
  public static PlayerActor getActor( int id )
  {
    // Indexes outside 0 to 3 give null, not an exception.
    switch(id)
    {
      case 0: return actors[0];
      case 1: return actors[1];
      case 2: return actors[2];
      case 3: return actors[3];
      default: return null;
    }
  }

  public final Graphics getGraphics()
  {
    return super.getGraphics();
  }

  /** Sets the state of the full screen toggle. */
  public final void applyFullScreen( boolean flag )
  {
    this.setFullScreenMode(flag);
    fullScreen = flag;
    // The screen size changes, so the camera snaps on the next frame.
    refreshDelay = 1;
  }
  
  /** 
   *  Creates the game canvas and loads the title image.
   *  @throws IOException 
   *          On load error.
   */
  public GameScreen( MIDlet m ) 
    throws IOException
  {
    // false keeps key events delivered alongside getKeyStates.
    super(false);
    
    thread = null;
      
    Graphics g = getGraphics();
      
    g.setGrayScale(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    flushGraphics(); 
    
    // Read the game preferences stored on the device.
    PersistentStore.openStore("BlastaMate");
    
    // Preference bytes 1 to 3 hold 1 for off and 2 for on. Any other value keeps the field's
    // initial value, and stores it, so the next start reads the same setting.
    int setting = PersistentStore.readByte(1);
    if(setting == 1)
      fullScreen = false;
    else 
    if(setting == 2)
      fullScreen = true;
    else
      /* Default. */
      PersistentStore.writeByte(1, 2);
    
    setting = PersistentStore.readByte(2);
    if(setting == 1)
      vibration = false;
    else 
    if(setting == 2)
      vibration = true;
    else
      /* Default. */
      PersistentStore.writeByte(2, 1);
    
    setting = PersistentStore.readByte(3);
    
    if(setting == 1)
      sounds = false;
    else 
    if(setting == 2)
      sounds = true;
    else
      /* Default. */
      PersistentStore.writeByte(3, 1);
    
    // Only sound effects set Audio.enabled here, and it is never cleared here.
    if(sounds)
      Audio.enabled = true;
    
    setTicker(null);
    setTitle(null);
      
    this.applyFullScreen(fullScreen);
      
    g.setGrayScale(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    flushGraphics();
        
    try 
    {         
      // If the title image fails to load, start-up goes on without the title.
      title = Image.createImage("/TitlePage.png");
      drawTitle(0);
    } catch (IOException e) 
    {
      e.printStackTrace();
    }

    gameState    = 0;
    idleFrames        = 0;
    levelPending = false;
    skipUpdates  = 0;
  } 
  
  /** When the game canvas is ready to make updates, start. */
  public final void showNotify() 
  {
    // A new thread starts each time the canvas is shown, and run exits as soon as thread no longer
    // refers to it.
    thread = new Thread(this);
    thread.start();
  }

  /** When the game canvas is about to lose focus, stop. */
  public final void hideNotify() 
  {
    thread = null;
  }
  
  /** Stops and resets the loader thread. */
  public static void stopLoader() 
  { 
    if (loader != null)
    {
      if (loader.thread != null)
      {
        try 
        {
          loader.stop();
          // This waits for the loader thread to end. An interruption is ignored, and the loader is
          // dropped either way.
          loader.thread.join();
        } 
        catch (InterruptedException ignore)
        {
        }
      }
    }
    loader = null;
  }
  
  /** Called when the size if the canvas changes. */
  public final void sizeChanged(int w, int h)
  {    
    // The size is read from the canvas, not from the arguments.
    screenWidth  = getWidth();
    screenHeight = getHeight();
    refreshDelay = 1;
                          
    if (radar != null)
      radar.layout(screenWidth, screenHeight);
  }

  /** Initialises an actor.
   *  @param  id 
   *          The index of the actor to initialise.
   *  @throws IOException
   *          On load failure.
   */
  private int loadActor(int id, int owner, int type, Image image) throws IOException 
  {
    // A slot x of −1 means the level has no place for this actor, and any existing actor is
    // dropped.
    int x = EntityManager.getSlotX(id);
    if (x != -1) 
    {
      int y = EntityManager.getSlotY(id);
      // Actor objects are reused across levels and keep the owner given when they were first
      // created.
      if (actors[id] == null) 
      {
        if (type == 0)
          actors[id] = new PlayerActor(image, 32, 32, this);
        else
          actors[id] = new Enemy(image, 32, 32, this);
        actors[id].owner = owner;
      }
      actors[id].start(x, y, bombs, actors[id].owner);
      if (radar != null)
        radar.bindSlot(actors[id], id);
      
      // An actor stays hidden after start until other code shows it.
      actors[id].hide();
    } 
    else if (actors[id] != null) 
    {
      actors[id] = null;
      return 1;
    }
    // The result is always 1.
    return 1;
  }

  /** Loads the specified level.
   *  @param  l 
   *          The level to load.
   *  @return 0 
   *          If level load failed.
   */
  private int startLevel(int l) 
  {
    int realLevel = l;

    timed = true;
    
    // Level 18 is the title level, and it uses its internal index when one is found. Levels 25 to
    // 31 must have an index, otherwise loading is abandoned. Other numbers are used as given.
    if (l == 18) 
    {
      int internalIndex = TileMap.findLevelIndex(l);
      if (internalIndex>=0)
        l = internalIndex;
    } 
    else if(l >= 25 && l < 32)
    {
      int internalIndex = TileMap.findLevelIndex(l);
      if(internalIndex<0)
      {
        levelPending=false;
        return 0;
      }

      // Levels 25 to 29 are not timed.
      if(l >= 25 && l < 30)
        timed = false;
      
      l=internalIndex;
    } 
      
    radar.clearSprites(3);
    SceneLayers.init(32);
    
    try 
    {     
      // 120900 ms is two minutes plus 0.9 s.
      timeRemaining = 120900;
      
      // The old layers are detached before the map is cleared, and the new ones are attached only
      // after the actors are loaded.
      SceneLayers.removeLayer(TileMap.getLayer(), 4);
      if (blastLayer != null) 
        SceneLayers.removeLayer(blastLayer, 3);
      
      BlastManager.clearAll();
      level_map.clearLevel();
      level_map.loadLevel(l);
      TileMap.releaseTiles();
      
      // The blast layer is rebuilt to match the size of the new map.
      blastLayer = new TiledLayer(TileMap.mapColumns, TileMap.mapRows, explosionPic, TileMap.tileWidth, TileMap.tileHeight);
      level_map.spawnObjects(l);
      
      loadActor(0, 0, 0, p1Pic);
      loadActor(1, 1, 1, p2Pic);
      loadActor(2, 2, 1, p3Pic);
      loadActor(3, 3, 1, p4Pic);
      
      SceneLayers.addLayer(TileMap.getLayer(), 4, 256);
      SceneLayers.addLayer(blastLayer, 3, 256);
      
      level        = l;
      lastKeys    = getKeyStates();
      panelTimer  = 10;
      panel          = 0;
      
      // Level 0 opens with the intro panel until panelState moves on.
      if(l == 0 && panelState==0)
        panel = 4;

      refreshDelay = 5;
      cleanlines();
      // This runs after cleanlines, which resets scrollY.
      if(l == 0 && panelState==0)
        scrollY=getHeight()-1;
      
      EntityManager.removeFinished(skipUpdates);
      
      if(!timed)
        timeRemaining = Integer.MAX_VALUE;
        
      // This runs after the untimed setting, so a failed check also limits untimed levels to 45900
      // ms.
      if (!checkLevelFile())
        timeRemaining = 45900;
        
      if (realLevel == 30)
      {
        gameState=2;
        selectCursor=0;
        // A fire key still held from the previous screen matches lastKeys, so it does not select
        // an area at once.
        lastKeys=FIRE_PRESSED;
      }
    } 
    catch(IOException e)
    {
      // Load errors are swallowed. The camera and timers below are still reset and the pending
      // flag is cleared.
      getGraphics();
    }
    catch(IndexOutOfBoundsException e2)
    {
      getGraphics();
    }
    catch(NullPointerException e3)
    {
      getGraphics();
    }

    scrollx     = 0;
    cameraX     = 0;
    cameraY     = 0;
    timeElapsed = 0;
    levelPending = false;
    
    return 1;
  }
  
  /** Restarts from the title level. */
  public final void restartLevel()
  {
    MenuManager.clearMenus();
    radar.clearSprites(3);
    gameState = 0;
    idleFrames = 0;
    
    // The pending flag is set before startLevel, and startLevel clears it when done.
    levelPending = true;
    if(actors[0]!=null)
      actors[0].resetState();

    startLevel(18);
  }
  
  /** Requests a level to be loaded on the next update. */
  public static void requestLevel( int l )
  {
    levelPending  = true;
    requestedLevel = l;
  }
  
  /** Loads the requested level if one is pending outside the title screen.
   */
  private boolean checkPendingLevel()
  {
    // Requests made on the title screen wait until gameState changes.
    if(gameState != 0 && (levelPending))
    {
      startLevel(requestedLevel);
      return true;
    }
    
    return false;
  }

  /** Draws the title screen.
     * 
     */
  public final void drawTitle( int gap )
  {
    Graphics g = this.getGraphics(); 
    
    // The title image is 176×190 and is centred on the screen.
    int offsetX=(this.getWidth()/2)-88;
    int offsetY=((this.getHeight()/2)-95);
    
    // gap 0 draws over the current frame, 10 clears to black first, and any other value draws only
    // the 100×82 region below the title at (10, 10).
    if(gap==0)
    {
      g.drawRegion(title, 0, 0, 176, 190, Sprite.TRANS_NONE,offsetX,offsetY, 0);
    }
    else if(gap==10)
    {
      g.setGrayScale(0);
      g.fillRect(0,0,getWidth(),getHeight());
      g.drawRegion(title, 0, 0, 176, 190, Sprite.TRANS_NONE,offsetX,offsetY, 0);
    }
    else
    {
      g.drawRegion(title, 0, 190, 100, 82, Sprite.TRANS_NONE, 10, 10, 0);
    }
  }
  
  /** Loads the game graphics and sounds. */
  public final int loadAssets()
  {  
    Graphics g = getGraphics();
    
    try 
    { 
      g.setGrayScale(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      drawTitle(0);
      
      SceneLayers.init(32);
      MenuManager.init(this);
      
      timeRemaining = 120900;
      screenWidth  = getWidth();
      screenHeight = getHeight();
      mainLayer   = new LayerManager();    
  
      bombPics    = Image.createImage("/bomb.png");
      arrowsPic   = Image.createImage("/arrows.png");
      
      // Each loader step is reported as loading goes on.
      if (loader != null) 
        loader.finishLoading();
      
      int loadLevel = 0;
        
      explosionPic   = Image.createImage("/explosion.png");
      explosionPicB  = Image.createImage("/explosionB.png");
      
      if (loader != null) 
        loader.finishLoading();
      
      p1Pic = Image.createImage("/Spaceman.png");
      p2Pic = Image.createImage("/Spacemanred.png");
      p3Pic = Image.createImage("/Spacemangrn.png");
      p4Pic = Image.createImage("/Spacemanblu.png");
      
      if (loader != null) 
        loader.finishLoading();

      pics     = Image.createImage("/traps.png");
      pics2    = Image.createImage("/enemy2.png");
      pics3    = Image.createImage("/enemy3.png");
      pics4    = Image.createImage("/enemy4.png");
      objects  = Image.createImage("/objectstall.png");

      if (loader != null) 
        loader.finishLoading();
      
      audio         = new Audio();
      spawner   = new EntityManager(this, audio);
      
      level_map       = new TileMap(this, spawner);
      level_map.clearLevel();
      
      // The title level uses index 18 when found, otherwise index 0.
      loadLevel = TileMap.findLevelIndex(18);
      if(loadLevel<0) loadLevel = 0;
      
      level_map.loadLevel(loadLevel);
      TileMap.releaseTiles();
      if (loader != null) 
        loader.finishLoading();

      blastLayer        = new TiledLayer(TileMap.mapColumns, TileMap.mapRows, explosionPic, TileMap.tileWidth, TileMap.tileHeight);
      bombs             = new BlastManager(bombPics, this);
      radar             = new Radar(mainLayer, screenWidth, screenHeight, bombPics, this); 
      
      level_map.spawnObjects(loadLevel);
      
      loadActor(0, 0, 0, p1Pic);
      loadActor(1, 1, 1, p2Pic);
      loadActor(2, 2, 1, p3Pic);
      loadActor(3, 3, 1, p4Pic);

      if (loader != null) 
        loader.finishLoading();
    
      audio.startAudio();
      SceneLayers.addLayer(TileMap.getLayer(), 4, 256);
      SceneLayers.addLayer(blastLayer, 3, 256);
      
      this.hasPointerEvents();
      
      if (loader != null) 
        loader.finishLoading();
    
      // Apply the stored full screen setting.
      this.applyFullScreen(fullScreen);

      NAMES[0]="Colony  ";
      NAMES[1]="Ice Stage ";
      NAMES[2]="Alien Relic  ";
      NAMES[3]="Volcanic  ";
      NAMES[4]="Space Ship ";
      
      // This waits for the loader to finish, returning early if its inner loader is gone or the
      // bar is stopped. The result is always 0.
      while (loader != null) 
      {
        if (loader.loader == null)
          return 0;
        
        if (LoadingBar.stopped)
          return 0;
        
        Thread.yield();
      }
    }
    catch(IOException e)
    {
    }
    catch(IndexOutOfBoundsException e2)
    {
    }
    catch(NullPointerException e3)
    {
    }
    return 0;
  }
  
  /** Runs the title screen menu. */
  private void updateTitle( int inp )
  {
    getGraphics();
    
    if (MenuManager.menuCount() == 0) 
    {
      // With no menu showing, screen 5 opens, the player's hp returns to 3, and the title map is
      // reloaded if another level is loaded.
      MenuManager.showScreen(5, false);
      MenuManager.lastKeys = inp;
      
      if(actors[0]!=null)
        actors[0].health=3;
      
      if(TileMap.currentLevel!=18)
      {
        startLevel(18);
        return;
      }
    }
    
    if(sounds)
    {
      if (Audio.lastPlayed == 0)
        Audio.play(6);
    }
  
    drawTitle(1);
    
    MenuManager.handleKey(inp);
  
    // Closing the last menu starts gameplay.
    if (MenuManager.menuCount() == 0) 
    {
      gameState = 1;
      MenuManager.clearMenus();
      radar.active = true;
    }
    
    // idleFrames counts frames with unchanged keys while screen 5 is showing.
    if (inp != lastKeys)
      idleFrames = 0;
      
    if (!MenuManager.isShowing(5))
      idleFrames = 0;
      
    idleFrames++;
  }
    
  /** Shows the intro text over the starfield. */
  private boolean runIntro( int inp )
  {
    Graphics g = getGraphics();

    g.setGrayScale(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    drawStars(50);

    switch(panelState)
    {
      case 0:
        // Plain text lines scroll up one pixel per frame. startLevel sets scrollY to the screen
        // height so the text starts from the bottom.
        scrollY--;
        
        if(!drawPanel(getGraphics(),"When something went wrong you were part of a rescue mission to a small remote colonised planet and thought you only needed to rescue stranded colonists and leave.\n \n \nBut, the base was infested with aliens and danger increased by natural and environmental hazards.\n \n \nYour mission is to explore the various areas in search of survivors, complete your objectives and get to the rescue dropship to escape the planet.\n \n \n Good Luck! \n \n",0,10,getWidth() - 20, 20, (getHeight() - 30), inp, 69," "))
        {    
          // Only allow exit through zero messageTimer.
          if(panelTimer==0)
          {
            // The intro exits only when the text panel closes while panelTimer is 0.
            panelState = 4;
          }
        }
        
      break;
      // False is returned only on a call after the intro has ended.
      case 4:
        return false;
      default: break;
    }
      
    // Give up on the intro after 500 frames.
    panelTicks++;
    
    // After 500 frames, at least 15 s at 30 ms per frame, the intro ends anyway.
    if(panelTicks > 500)
    {
      panelState=4;
    }

    return true;
  }
  
  /** Opens or closes the help panel.
   *  @param s 
   *          The desired state.
   */
  public final boolean setHelpOpen(boolean s)
  {
    if(s)
    {
      // A panel opens only when neither panel is open. Closing one keeps its object, and the
      // result is always true.
      if(!infoOpen && !helpOpen)
      {
        helpPanel = new IdleTask();
        infoPanel = null;
        helpOpen  = true;
        infoOpen  = false;
      }
    }
    else
    {
      if(helpOpen)
        helpOpen = false;
    }
        
    return true;
  }
  
  /** Opens or closes the info panel.
   *  @param s 
   *          The desired state.
   */
  public final boolean     
  setInfoOpen(boolean s)
  {
    if(s)
    {
      if(!infoOpen && !helpOpen)
      {
        helpPanel = null;
        infoPanel = new NoopTask();
        infoOpen  = true;
        helpOpen  = false;
      }
    
      if(infoOpen && infoPanel != null)
      {
      }
    }
    else
    {
      if(infoOpen)
        infoOpen = false;
    }
    return true;
  }
  
  /** Returns true if the info panel has been escaped, false otherwise. */
  public static boolean infoReady()
  {
    if(infoOpen && infoPanel != null)
    {
      return NoopTask.isDisabled();
    }

    return false;
  }
  
  /** Get the alive count. */
  public static int getAliveCount()
  {
    return aliveCount;
  }
  
  /** Counts the existing actors. */
  private static void countInhabitants()
  {
    int count = 0;
    
    for(int i = 0; i < 4; i++)
    {
      if(actors[i]!=null)
        count++;
    }
    
    aliveCount = count;
  }
  
  /** Helper routine to handle icons within a text string. */
  private static void drawIcon
  (
    String s, Graphics g, 
    int x, int y, int flags, 
    Font2 f, int img_offset
  )
  {
    // A malformed icon line throws inside here and is simply not drawn.
    try
    {
      y+=5;
      Image pic   = GameScreen.pics;
      int speed = 20;
      
      int ix = 0;
      int iy = 0;
    
      ix = 0;
      
      char l = s.charAt(2);
      char h = s.charAt(3);
      
      char e = s.charAt(4);
      char r = s.charAt(5);
    
      // Character 1 picks the image. For codes above '2' a fixed 16×16 cell is drawn, and the text
      // starts at character 6.
      switch(s.charAt(1))
      {
        case '1': pic = TileMap.getLevelSprite(); break;
        case '2': pic = GameScreen.explosionPic; speed = 9; break;
        case '3': pic = GameScreen.p2Pic; speed = 30; ix = 8*1; iy = 0; break;
        case '4': pic = GameScreen.pics2; speed = 26; ix = 8*1; iy = 0; break;
        case '5': pic = GameScreen.pics3; speed = 26; ix = 8*1; iy = 0; break;
        case '6': pic = GameScreen.pics4; speed = 26; ix = 8*1; iy = 8; break;
        case '7': pic = GameScreen.bombPics; speed = 12; ix = 10*17; iy = 0; break;
      }
      
      if(s.charAt(1) > '2')
      {
        g.drawRegion(pic, ix, iy, 16, 16, Sprite.TRANS_NONE, x+10+img_offset-3,y-3, 0);
        f.drawText(g, s, 6, x+10+img_offset-3+20, y, flags, 0xffff00);
        return;
      }
        
      // Characters 2 to 4 hold a three-digit frame number and character 5 holds a frame count. The
      // frame advances every second game frame and cycles through that many frames.
      int c = 0;
      c*=10;
      c+=(l-'0');
      c*=10;
      c+=(h-'0');
      c*=10;
      c+=(e-'0');
      int e2 = (r-'0');
      
      if(e2 > 0)
        c+=((GameScreen.frameCount>>1)%e2)  ;
      
      // The frame is laid out speed cells per row. With speed 20, frame 45 is drawn from (80, 32).
      g.drawRegion(pic, (c%speed)*16, (c/speed)*16, 16, 16, Sprite.TRANS_NONE, x+10+img_offset-3,y-3, 0);
      f.drawText(g, s, 6, x+10+img_offset-3+20, y, flags, 0xffff00);
    }
    catch(NullPointerException e)
    {
    }
    catch(IndexOutOfBoundsException e2)
    {
    }
    catch(IllegalArgumentException e3)
    {
    }
  }

  /** Cleans the lines of text and resets the lines memory. 
   */
  public static void cleanlines()
  {
    lines[0] = null;
    firstLine = 0;
    lineCount = 0;
    scrollY = 0;
  }
  
  /** Clamps the width to 140.
   *  @param s
   *         The start x offset.
   *  @param e
   *         The end x offset.
   *  @return The clamped (if necessary) width.
   */
  private static int clampWidth(int s, int e)
  {
    // Widths above 140 are capped. A span from 20 to 220 gives 140.
    int t = e-s;
    
    if(t > 140)
      t = 140;
    
    return t;
  }
  
  /** Draws the text panel and handles its keys.
   *  @return False once the panel is closed or has no text.
   */
  public final boolean drawPanel(Graphics g, String s, int skip, int x, int x1, int y, int y1, int inp, int state, String data)
  {
    Font2 f = MenuManager.menuFont;
    
    int w = x1 - x;
    int h = y1 - y;   
    
    // Each panel dimension is capped at 140 px and the box is centred. A height of 200 shrinks to
    // 140 and moves down 30 px.
    if(h>140)
    {
      int gap = (h-140);
      h = 140;
      y += gap/2;
      y1 -= gap/2;
    }
    
    if(w>140)
    {
      int gap = (w-140);
      w = 140;
      x += gap/2;
      x1-=gap/2;
    }
      
    int fh = f.getHeight();
    int ph = h/fh;
    
    int upArrow   = 0;
    int downArrow = 0;
    int aja       = 0; 
    int extrap    = 0;
    
    // Text is wrapped only when lines[0] is null. Callers must call cleanlines before showing
    // different text, and lines built in advance are shown in place of s.
    if(lines[0] == null)
      lineCount = MenuManager.menuFont.wrapText(s.getBytes(),skip, w-10, lines, 0);

    if(lineCount > 0)
    {     
      // State bits: 0x10 draws a frame with the title and OK, 0x01 shifts the text to centre, 0x40
      // shows every line, 0x20 recounts the lines that fit, allowing 6 extra px for each icon
      // line.
      if((state & 0x10) != 0)
      {
        g.setColor(0xffffff);
        g.drawRect(x-3, y-3-fh, w + 5, h + 5+2*fh);
        g.setColor(0x00000000);
        g.fillRect(x-2 , y-2 -fh, w + 4, h + 4 + 2*fh);
      
        f.drawText(g, data,  0, x + w / 2, y -fh,  3, 0xff00);
        f.drawText(g, "OK",  0, x + w / 2, y1 ,1, 0xff00);
      }
    
      if((state & 0x01) != 0)
          aja = (w / 2) - 10;
    
      int tx = x;
      int ty = y + 4;
    
      if((state & 0x40) != 0)
        ph = lineCount + 2;
    
      // Text shorter than the box is centred vertically.
      if(lineCount < ph)
        ty += (h - lineCount * fh) / 2;
    
      // The last page is kept full. With 12 lines and 5 per page, firstLine 10 becomes 7.
      if(firstLine + ph > lineCount)
        firstLine  = lineCount - ph;
    
      if(firstLine < 0)
        firstLine  = 0;
    
      if((state & 0x20) != 0 )
      {  
        extrap   = 1;
        int k = 0;
        
        for(int ii=firstLine; ii < firstLine+ph && lines[ii]!=null; ii++)
        {  
          if(lines[ii].charAt(0)=='~')
            k += 6;
          
          k += fh;
          
          if(k > h)
          {
            ph    = ii - firstLine;
            break;
          }
        }
      }
    
      for(int ii=firstLine; ii < firstLine+ph && lines[ii]!=null; ii++)
      {
        char c = lines[ii].charAt(0);
          
        // Line prefixes: '¬' draws an arrow then the text, '|' only an arrow, '~' an icon line,
        // '>' a label with its value lineCount lines later. Anything else is plain text.
        if(c == '\u00ac')
        {
          g.drawRegion(GameScreen.arrowsPic, 32,0,16,16, Sprite.TRANS_NONE,tx+10-12,ty-3,0);
          f.drawText(g, lines[ii], 1, tx + 10 + aja, ty, state , 0xffffff);
        } 
        else if(c == '|')
        {
          g.drawRegion(GameScreen.arrowsPic, 32,0,16,16, Sprite.TRANS_NONE,tx+10+aja-5,ty-3,0);
        }
        else if(c == '~')
        {
          drawIcon(lines[ii], g, tx, ty, state , f, aja);
          ty += 6;
        }
        else if(c == '>')
        {
          // The value for this line is stored lineCount lines further on.
          char c2 = lines[ii+lineCount].charAt(0);
          int  clr = 0xffffff;
        
          // The "--:--" placeholder for an unreached level is drawn grey.
          if(c2 == '-')
            clr = 0x808080;
        
          f.drawText(g, lines[ii]    , 1, tx + 10 + aja , ty, state , clr);
          f.drawText(g, lines[ii+lineCount] , 0, tx + w - 10, ty, 12  , clr);
        }
        else
        {
          // Only plain lines use the scrollY offset, and lines outside the screen are skipped.
          int sy = ty + scrollY;
          if(sy < getHeight() && sy + fh > 0)
            f.drawText(g, lines[ii]      , 0, tx + 10 + aja    , sy , state , 0xffffff);
        }
        ty += fh;
      }
      
      if(firstLine + ph < lineCount - extrap)
      {
        downArrow=1;
        g.drawRegion(GameScreen.arrowsPic, 16, 0, 16, 16, Sprite.TRANS_NONE,x1-16,y1+2,0);
      }
        
      if(firstLine>0)
      {
        upArrow=1;
        g.drawRegion(GameScreen.arrowsPic, 0, 0, 16, 16, Sprite.TRANS_NONE,x1-16,y-18,0);
      }
    
      // Up and down move one page per key change. Fire closes the panel.
      if(inp!=lastKeys)
      {
        if(upArrow!=0 && ((inp & UP_PRESSED) != 0))
        {
          audio.setPendingIndex(4);
          firstLine -= ph;
        }
        
        if(downArrow!=0 && ((inp & DOWN_PRESSED) != 0))
        {
          audio.setPendingIndex(4);
          firstLine += ph;
        }
      
        if((inp & FIRE_PRESSED) != 0)
        {
          audio.setPendingIndex(5);
          return false;
        }
      }
      
      return true;
    } 
    
    // A panel with no lines ends the message countdown at once.
    panelTimer = -1;
    if(actors[0]!=null)
    {
      actors[0].lastInput=inp;
    }
    return false;
  }
  
  /** Writes the level time if it is lower than the current best time.
   *  @param id
   *         The level to check for.
   *  @return The success of the operation.
   */
  private static boolean saveScores(int id, int score)
  {
    int thiscore=0;
   
    // Level-select levels 25 and above keep no best time.
    if(id >= 25)
      return false;
    
    thiscore=bestScore(id);
    
    // A time is stored only if no best exists or the new time in ms is below best × 1000. With a
    // best of 75 s, 74 500 ms stores 74 and 75 400 ms does not.
    if(thiscore > 0 && score >= thiscore*1000)
      return false;
    
    /* Store the secs on the device. */
    PersistentStore.writeInt(1+id+4, score/1000,0);
    
    return true;
  }
    
  /** Writes the level time if it is lower than the current best time.
   *  @return The success of the operation.
   */
  public static boolean savescore()
  {
    return saveScores(level,timeElapsed);
  }
  
  /** Gets the minumum time for the given level.
   *  @param id
   *         The level to check for.
   *         
   *  @return The minimum time in seconds.
   */
  private static  int bestScore(int id)
  {
    int score=0;
    
    // Best times sit in store records starting at 5 for level 0, in whole seconds. 0 means no time
    // recorded.
    score=PersistentStore.readInt(1+id+4,0);
    return score;
  }
  
  /** Build the menu for Enterlevel. */
  public static void buildEnterLevels()
  {
    cleanlines();
    
    // Format: level name and number, best time (or --:-- if not reached yet).
    for(int ii=0; ii < 25; ii++)
    {
      int score = bestScore(ii);
      int lev   = ii/5;
      int sub   = 1+ii%5;
      
      // Level ii belongs to area ii / 5 and has number 1 + ii % 5. ii = 7 gives ">Ice Stage 3".
      // NAMES must already be filled by loadAssets.
      lines[ii] = ">"+NAMES[lev]+sub;
      
      // Best times show as m:ss, so 125 s shows as "2:05". Their values sit 25 lines after the
      // labels, to match lineCount = 25.
      if(score>0)
        lines[ii+25] = " "+score/60+":"+((score%60)/10)+""+((score%60)%10);
      else
        lines[ii+25] = "--:--";
      
      lineCount++;
    }
    
    // The list ends after the labels and their values.
    lines[lineCount*2] = null;
  }
  
  /** Build the panel for the level complete text. */
  private void buildWinText()
  {
    cleanlines();
    
    int width = clampWidth(20, getWidth() - 20);
    
    int score = GameScreen.timeElapsed/1000;
    int score2 = GameScreen.bestScore(level);
    
    if(score2<=0)
      score2 = score;
    
    lineCount = MenuManager.menuFont.wrapText("Congratulations! \nYou Managed to escape with your life. \n \n ".getBytes(), 0, width, lines, 0);  
    
    /* Build the display text. */
    if(timed)
    {
      // Each value is stored lineCount lines after its label, counting the final lineCount. With
      // 4 wrapped lines the labels sit at 4 and 5 and the values at 10 and 11, and after
      // lineCount += 2, 4 + 6 = 10.
      int offset = lineCount+2;
    
      lines[lineCount ]       = ">Time Taken";
      lines[lineCount+offset]   = " "+score/60+":"+((score%60)/10)+""+((score%60)%10);
      lines[lineCount+1]        = ">Best Time";
      lines[lineCount+1+offset] = " "+score2/60+":"+((score2%60)/10)+""+((score2%60)%10);
      
      lineCount+=2;
    }
    
    lines[lineCount] = null;
  }
  
  /** Shows the panel for the start of the game and game state changes. */
  private void showPanel(int inp)
  {
    String s=null;
    switch(panel)
    {  
      case 4:
      
        // The intro closes only once panelTimer reaches 0. It then falls back to the objectives
        // panel with a fresh countdown.
        if(!runIntro(inp))
        {
          if(panelTimer == 0)
          {
            panelTimer = 10;
            panel = 0;
            cleanlines();
          }
        }
        
      return;
      case 3:
        s = "Congratulations! \nYou Managed to escape with your life. \n \n ";
        
        if(!drawPanel(getGraphics(), s,0, 20,getWidth() - 20, 40, (getHeight() - 50), inp, 16, "Level Complete"))
        {
          panelTimer  = -1;
          
          // A levelAfter of −1 breaks out of the switch, which restarts from the title level.
          if(levelAfter == -1)
            break;
          
          requestLevel(levelAfter);
          
          // Progress is saved on reaching the first level of each area below 25.
          if(levelAfter < 25 && levelAfter % 5 == 0)
          { 
            if(PersistentStore.saveState(levelAfter))
            {
              MenuManager.message = "Game Saved OK";
              MenuManager.messageTimer = 50;
            }
          }
        }
        
        // A level load was just requested. The frame is flushed here because run skips the flush
        // while a level is pending.
        if(levelPending)
        {
          flushGraphics();
        }
      return;
      case 1:
        s = "Unfortunately, not only did you fail your mission leaving behind innocent victims and paving the way for the aliens to threaten the galaxy, but you are also dead!\nStart again and see if you can do better this time round. \n";

        if(!drawPanel(getGraphics(), s,0, 20,getWidth() - 20, 40, (getHeight() - 50), inp, 16, "Game Over"))
        {
          panelTimer  = -1;
        }
        else return;
      break;
      case 2:
        s = "Congratulations! \nYou managed to defeat the aliens and escape with your life. \nNow play again to see if you can beat your best level times. \n";
        
        if(!drawPanel(getGraphics(), s,0, 20,getWidth() - 20, 40, (getHeight() - 50), inp, 16, "Game Over"))
        {
          panelTimer  = -1;
        }
        else return;
      break;
      case 5:
        s  = "You let them outwit you. \n Get in there and try again!  \n";
        
        if(!drawPanel(getGraphics(), s,0, 20,getWidth() - 20, 40, (getHeight() - 50), inp, 16, "Game Over"))
        {
          panelTimer  = -1;
        }
        else return;
      break;
      default:
        {
          /* Start the objectives text at the o1 marker. */
          byte hintarray[] = new byte[2];
          
          hintarray[0] = (byte)'o';
          hintarray[1] = (byte)'1';
          
          // The objectives text starts at the "o1" marker in the level text.
          int lines_offset = Font2.findMarker(TileMap.obj, hintarray);
          
          // The objectives close only after the panelTimer countdown reaches 0, so a fire still
          // held from earlier cannot close them at once.
          if(!drawPanel(getGraphics(), TileMap.obj,lines_offset, 20,getWidth() - 20, 40, (getHeight() - 50), inp, 17, "Objectives") && panelTimer == 0)
          {
            panelTimer  = -1;
        
            if(actors[0]!=null)
              actors[0].lastInput=inp;
          }
        }
      return;
    }
    
    // Closing any of the game over panels restarts from the title level.
    restartLevel();
  }
  
  /** Shows the game over text. */
  public final void showGameOver()
  {
    // Untimed levels show the out-of-time text instead of game over.
    if(!timed)
    {
      showOutOfTime();
      return;
    }
    
    panelTimer  = 5;
    panel = 1;
    cleanlines();
  }
  
  /** Shows the out of time condition. */
  private static void showOutOfTime()
  {
    panelTimer  = 5;
    panel = 5;
    cleanlines();
  }
  
  /** Shows the you won condition. */
  public static void showWin()
  {
    panelTimer  = 5;
    panel = 2;
    cleanlines();
  }  
  
  /** Show the level complete panel. */
  public final void showWon(int lev)
  {
    panelTimer  = 5;
    panel = 3;
    // Lines are built here, so drawPanel shows these lines and does not wrap the case 3 text.
    buildWinText();
    levelAfter   = lev;
  }
  
  /** Draws the starfield of particles. 
   *  @param max
   *         Total this many particles.
   */
  private void drawStars(int max)
  {
    Graphics g = getGraphics();
    
    int offx = (getWidth()) / 2;
    int offy = getHeight() / 2;
    
    // The level select cursor comes from the camera position, not from scrollx, so it changes as
    // the camera eases past each 96 px area. With scrollx 192 and half width 88, the camera
    // settles at x 144, and (144 + 88) / 96 = 2.
    selectedLevel = (((cameraX>>16)+offx)/96)%5;
    
    int k;
    
    // max must not exceed 100, the size of the particle arrays.
    for(k=0; k < max; k++)
    {
      if(starX[k]==0)
      {
        // A star starts at a random position within ±10000 and with an age from 100 to 149. A
        // starX of 0 marks the slot as free.
        int tx   = 10000 - randomBelow(20000);
        int ty   = 10000 - randomBelow(20000);
        
        starX[k]    = tx;
        starY[k]    = ty;
        starAge[k]  = 100 + randomBelow(50);
        
        // The screen position is starX / starAge relative to the centre. For starX 10000 and
        // starAge 100 this gives 100 px from the centre. As starAge counts down, stars move
        // outwards.
        starPrevX[k] = ((starX[k]<<8)/starAge[k])/256 + offx;
        starPrevY[k] = ((starY[k]<<8)/starAge[k])/256 + offy;
      }
      
      starAge[k]--;
      
      if(starAge[k] <= 1)
      {
        starX[k] = 0;
        continue;
      }
      
      int x = starX[k]<<8;
      int y = starY[k]<<8;      
      
      int ax = x/starAge[k];
      int ay = y/starAge[k];
      
      ax/=256;
      ay/=256;
      
      // A star that leaves the screen is freed and respawns next frame.
      if(ax > offx) starX[k] = 0;
      if(ax < -offx) starX[k] = 0;
      if(ay > offy) starX[k] = 0;
      if(ay < -offy) starX[k] = 0;
      
      ax+=offx;
      ay+=offy;
      
      // Brightness grows as age falls. Age 100 gives (6000 − 5000) / 10 = 100, and age 50 gives
      // 475, which is clamped to 255.
      int z = (6000-((starAge[k]*starAge[k])>>1));
      
      z/=10;
      if(z<0) z=0;
      if(z>255) z=255;
  
      g.setGrayScale(z);
      g.drawLine(ax, ay, starPrevX[k], starPrevY[k]);
      starPrevX[k] = ax;
      starPrevY[k] = ay;
    }
  }
  
  /** Draws the starfield behind the level select screen (gameState 2).
   *  @return True when the level select screen is showing.
   */
  private boolean drawMenuEffect()
  {
    if(gameState == 2)
    {
      drawStars(100);
      return true;
    }
    
    return false;
  }
  
  /** Checks the header of the level map resource; on mismatch levels get a shorter time limit. */
  private boolean checkLevelFile()
  {
    byte inbuff[] = new byte[6];
    String keyText = "abcd  ";
    
    byte key[] = keyText.getBytes();    
    
    try
    {
      // On a missing resource, a header mismatch or a read error the result is false, and
      // startLevel then sets 45900 ms.
      InputStream is = this.getClass().getResourceAsStream("/level.map");
    
      if(is==null)
        return false;
      
      is.read(inbuff,0,6);
      
      if(
        (inbuff[0]!=(byte)((key[0] ^ 118)*66))
                ||
        (inbuff[1]!=(byte)((key[1] ^ 118)*66)) 
                ||
        (inbuff[2]!=(byte)((key[2] ^ 118)*66))
                ||
        (inbuff[3]!=(byte)((key[3] ^ 118)*66))
      )
      return false;
    }
    catch(IOException o)
    {
      return false;
    }
    
    return true;
  }
  
  /** This is the main game stepper/timer.  It updates the game
   *  every frame, that is at most once every 30 ms.
   */
  public final void run()
  {
    Thread t = Thread.currentThread();
    
    if(loader == null)
    {
      loader = new LoaderThread(this); 
      loader.start();
    }
    
    // Gameplay does not start until the loader thread has ended. If the canvas is hidden first, a
    // new thread has replaced this one and this one returns.
    if (loader != null && loader.thread != null) 
    {  
      while (loader.thread.isAlive()) 
      {
        Thread.yield();
        
        if (t != thread) 
          return;
      }
    }
    
    try 
    {   
      lastKeys = getKeyStates();
      // Both clocks start 40 ms in the past, so the first frame does not wait and its first
      // elapsed step counts at least 40 ms.
      long starttime = System.currentTimeMillis() - 40;
      long tt = System.currentTimeMillis() - 40;
      
      // The loop runs only while this thread is still the current one. hideNotify and showNotify
      // replace the field to stop it.
      while (t == thread) 
      {
        Graphics g   = getGraphics();       
        screenWidth  = getWidth();
        screenHeight = getHeight();
        
        GameScreen.frameCount++;
        int k;
        
        countInhabitants();
        int inp = getKeyStates();
          
        // The intro panel (panel 4) skips level loading, actor updates and the camera. It only
        // draws the panel and keeps frame timing.
        if(panelTimer >= 0 && panel == 4)
        {
          showPanel(inp);
          
          if(panelTimer > 0) panelTimer--;
          
          // This busy-waits until 30 ms have passed since the last frame, so the intro panel runs
          // at most about 33 frames per second.
          while(System.currentTimeMillis() - starttime < 30)
          {
          }
          starttime = System.currentTimeMillis();
          flushGraphics();
          lastKeys = inp;
          continue;
        } 
        
        // A pending level is loaded before any actor moves, so the updates below run on the new
        // map. Its clock starts at the load, so time spent on the title or the level select
        // does not count against it.
        if(checkPendingLevel()) tt = System.currentTimeMillis();
              
        if (skipUpdates > 0)
        {
          skipUpdates--;
        }
    
        // Handle the player movement first.
        
        if(pauseTimer > 0)
        {
          if(actors[0]!=null) actors[0].setSpriteImage(actors[0].owner);
        }
        else
        {
          if(actors[0]!=null) actors[0].update(inp);
          
          // While skipUpdates is positive only the player is updated, and the blast manager
          // receives the count.
          if(skipUpdates <= 0)
          {
            if(actors[1]!=null) actors[1].update(inp);
            if(actors[2]!=null) actors[2].update(inp);
            if(actors[3]!=null) actors[3].update(inp);
          }
                    
          bombs.onTick(skipUpdates, stopwatchTeam);
        }
  
        // Finished actors are also removed during a pause whenever menu screen 5 is showing.
        if(pauseTimer <= 0 || MenuManager.isShowing(5))
        {
          // Remove finished actors.
          EntityManager.removeFinished(skipUpdates);
        }
        
        if(actors[0]!=null) SceneLayers.addSprite(actors[0].sprite);
        if(actors[1]!=null) SceneLayers.addSprite(actors[1].sprite);
        if(actors[2]!=null) SceneLayers.addSprite(actors[2].sprite);
        if(actors[3]!=null) SceneLayers.addSprite(actors[3].sprite);
        
        // Map tiles are 16 px, so a 20-column map is 320 px wide.
        int w = TileMap.mapColumns * 16;
        int h = TileMap.mapRows * 16;
        
        // The screen is cleared when the map is smaller than the screen, because the map does not
        // cover every pixel.
        if (w < screenWidth || h < screenHeight) 
        {
          g.setGrayScale(0);
          g.fillRect(0, 0, screenWidth, screenHeight);
        }
        
        int trgx = 0;
        int trgy = 0;
        
        if(actors[0]!=null)
        {
          trgx = actors[0].sprite.getRefPixelX() - screenWidth/2;
          trgy = actors[0].sprite.getRefPixelY() - screenHeight/2;
        }
    
        if(drawMenuEffect())
        {
          int half_w = getWidth()/2;
          int half_h = getHeight()/2;  
          
          int color = 0xffffff;
          
          if(selectedLevel > 0)
            g.drawRegion(GameScreen.arrowsPic,64,0,16,16,Sprite.TRANS_NONE,10,half_h-54-10,0);
          
          if(selectedLevel < 4)
            g.drawRegion(GameScreen.arrowsPic,48,0,16,16,Sprite.TRANS_NONE,half_w*2-26,half_h-54-10,0);
          
          // A locked area is drawn grey, and fire on Select does nothing for it.
          boolean unlocked = TileMap.isLevelUnlocked(25+selectedLevel);
          if(!unlocked)
            color = 0x7f7f7f;
          
          if(selectedLevel < 0) selectedLevel = 0;
          if(selectedLevel > 4) selectedLevel = 4;
          
          // Keys act only when the key state changes, so holding a key does not repeat the action.
          if(lastKeys != inp)
          {
            if((inp & FIRE_PRESSED) != 0)
            {
              if(selectCursor == 0)
              {
                if(unlocked)
                {
                  requestLevel(25+selectedLevel);
                  gameState = 1;
                }
                // The continue skips the frame wait and the flush. The requested level loads at
                // the top of the next frame; on a locked area the held key is not taken again.
                lastKeys = inp;
                continue;
              }
              
              restartLevel();
              continue;
            }
            
            if((inp & LEFT_PRESSED) != 0)
            {
              audio.setPendingIndex(4);
              scrollx-=96;
              selectCursor=0;
            }
            
            if((inp & RIGHT_PRESSED) != 0)
            {
              audio.setPendingIndex(4);
              scrollx+=96;
              selectCursor=0;
            }
            
            if((inp & DOWN_PRESSED) != 0)
            {
              audio.setPendingIndex(4);
              selectCursor^=0x01;
            }
            
            if((inp & UP_PRESSED) != 0)
            {
              audio.setPendingIndex(4);
              selectCursor^=0x01;
            }
          }
          
          // scrollx is limited to the five areas, 0 to 4 × 96 px.
          if(scrollx<0) scrollx=0;
          if(scrollx > 4*96) scrollx = 4*96;
          
          // In level select the target comes from scrollx instead of the player. An 80 px wide
          // area is centred horizontally and vertically.
          trgx = (scrollx-(half_w - 80/2));
          trgy = -((screenHeight-80)/2);
          
          String s = SHIPS[selectedLevel];
          MenuManager.menuFont.drawText(g, s, 0, half_w, half_h-54-10, 5, color);
        }
        else 
        {
          if (trgx < 0) trgx = 0;
          if (trgy < 0) trgy = 0;
    
          if (trgx > w-screenWidth) 
            trgx = w - screenWidth;
            
          if (trgy > h - screenHeight) 
            trgy = h - screenHeight;
          
          // A map narrower or shorter than the screen gets a negative camera offset, which centres
          // it. This overrides the clamping above.
          if (w < screenWidth) 
            trgx = -(screenWidth-w)/2;
      
          if (h < screenHeight) 
          {
            trgy = -(screenHeight-h)/2;
          }
        }
        
        // These values are shifted into 16.16, so target positions must stay within ±32767 px.
        int targetX = trgx<<16;
        int targetY = trgy<<16;
        
        if(radar != null)
          radar.update();
        
        // The camera moves one eighth of the remaining distance each frame, in 16.16 fixed point.
        // A target 80 px away moves 10 px on the first frame and 8.75 px on the next.
        int distx = (targetX - this.cameraX);
        int disty = (targetY - this.cameraY);
        
        // While refreshDelay is positive the camera jumps straight to its target. This keeps a new
        // level or a resized screen from showing a slow pan.
        if(refreshDelay > 0)
        {
          this.cameraX = targetX;
          this.cameraY = targetY;
          
          refreshDelay--;
        }
        else
        {
          this.cameraX += ((distx >> 3));
          this.cameraY += ((disty >> 3));
        }
        
        SceneLayers.paintAll(g, this.cameraX>>16, this.cameraY >> 16, screenWidth, screenHeight);
        
        if(gameState == 2)
        {
          pauseTimer = 0;
          MenuManager.handleKey(inp);
        }
        else
        if(gameState == 0)
        {
          updateTitle(inp);
          bombs.onTick(0, 0);
          
          if(!sounds && Audio.lastPlayed == 7)
            Audio.adjustVolume(6, -10);
        }
        else
        {      
          if(Audio.lastPlayed == 7)
            Audio.adjustVolume(6, -5);
          
          mainLayer.paint(g, 0, 0);
          
          long now = System.currentTimeMillis();
          
          // Neither timeElapsed nor timeRemaining advances while paused.
          if(pauseTimer <= 0)
          {
            timeElapsed   += (now - tt);
          
            // The countdown runs only while time is left, so the zero branch below fires once when
            // time reaches zero, not on every frame.
            if(timeRemaining > 0)
            {
              timeRemaining -= (now - tt);
              
              if(timeRemaining < 0)
                timeRemaining = 0;
              
              if(timeRemaining == 0 )
              {
                // An untimed level restarts at zero. A timed level plays effect 7 and kills the
                // player.
                if(!timed)
                {
                  restartLevel();
                }
                else 
                {
                  audio.setPendingIndex(7);
                  
                  if(actors[0]!=null)
                    actors[0].die(1);
                }
              }
            }
            
            if(timeRemaining == 0)
            {
              MenuManager.menuFont.drawText(getGraphics(), "MissionFailed", 0, getWidth()/2, (getHeight()/2)-20, 3, 0x00ffffff);
              MenuManager.menuFont.drawText(getGraphics(), "Out of Time!", 0, getWidth()/2, (getHeight()/2), 3, 0x00ffffff);
            }
          }
          else
          {
            pauseTimer--;
          }  
          
          // tt advances only in the play state.
          tt = System.currentTimeMillis();
          
          MenuManager.handleKey(inp);
          
          // MenuManager.handleKey can return the game to the title state. The continue then skips
          // the panel, the frame wait and the flush for this frame.
          if(gameState == 0)
          {
            continue;
          }
          
          // Each frame that a text panel shows sets the pause to 5 frames, so gameplay stays
          // paused until 5 frames after the panel closes.
          if(panelTimer >= 0)
          {
            setPauseTimer(5);
            showPanel(inp);
            if(panelTimer > 0) panelTimer--;
          }
        }
        
        if(gameState == 2)
        {
          int half_w = getWidth()/2;
          int half_h = getHeight()/2;
        
          int cancelColor = 0xff00;
          int selectColor = 0xffffff;
          
          if(selectCursor != 0)
          {
            selectColor = 0xff00;
            cancelColor = 0xffffff;
          }
          
          MenuManager.menuFont.drawText(g, "Select", 0, half_w, half_h+60-MenuManager.menuFont.getHeight(), 1, selectColor);
          MenuManager.menuFont.drawText(g, "Back", 0, half_w, half_h+60, 1, cancelColor);
        }
    
        long ct = System.currentTimeMillis();
        GameTiming.setTiming(ct-starttime,ct);
        GameTiming.drawDebug(g, this, cameraX, cameraY);      
        
        // This busy-waits so that each frame lasts at least 30 ms.
        while((ct - starttime) < 30)
        {
          ct = System.currentTimeMillis();
        }
        
        starttime = System.currentTimeMillis();
        
        // Nothing is flushed while a level is pending, so a half-loaded frame is never shown.
        if(!levelPending)
        {
          flushGraphics();
          
          // On an untimed level, when fewer than two actors are alive: if the player is alive a
          // coin is taken each frame, otherwise the out-of-time panel is shown.
          if(!timed)
          {
            int dude=0;
          
            for(k=0; k < 4; k++)
            {
             if(actors[k] != null && actors[k].actorState!=PlayerActor.DEAD)
                dude++;
            }
           
            if(dude <2)     
            {   
              if(actors[0].actorState!=PlayerActor.DEAD)
              {
                actors[0].addCoins(-1);
              }
              else
              {
                showOutOfTime();
              }
            }
          }
        }
        
        lastKeys = inp;
      }
      
      return;
    } 
    catch(ArrayIndexOutOfBoundsException e)
    {
      // Any of these exceptions ends the loop, and no new frames run until showNotify starts
      // another thread.
      getGraphics();
    }
    catch(NullPointerException e3)
    {
      getGraphics();
    }
    catch(IndexOutOfBoundsException e2)
    {
      getGraphics();
    }
    catch(IllegalArgumentException e4)
    {
      getGraphics();
    }
  }
}
