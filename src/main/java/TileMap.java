import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The level map: its tile layer, the type of each cell and the marks that objects leave on cells.
 * Levels come from the text resource /level.map. It starts with "types N" and the type of each
 * of the N tile numbers (0 floor, 1 wall, 2 slippery, 3 deadly, 4 closed to chasers). Each level
 * record then starts with '@', its number, its width and height in tiles, and its cells as tile
 * numbers. A count of tracks follows, each as a mode (0 loop, 1 back and forth, 2 stop), a pause,
 * a count of points and each point as tile x, tile y and timer bits; then a count of objects,
 * each as type, tile x, tile y, layer, kind, a count of params and the params. The level text
 * comes last in double quotes, with its objectives after "<o1" and closed by '<'. Words between
 * the numbers are only there for the reader, so they must hold no digits.
 */
public final class TileMap
{
  /** The tile width in pixels. */
  public static final int tileWidth  = 16;

  /** The tile height in pixels. */
  public static final int tileHeight = 16;

  /** The map size in tiles. */
  public static int mapColumns = 0, mapRows = 0;

  /** The number of the loaded level. */
  public static int currentLevel = -1;

  /** The level text, holding the objectives after its "<o1" marker. */
  public static String obj;

  /** The map layer. */
  public static TiledLayer layer;

  /** The level tiles image. */
  public static Image tilesImage;

  /** The type of each cell, taken from its tile when the level loads. */
  public static byte types[];

  /** The marks that objects leave on cells, 0 where there is none. */
  public static int marks[];

  /** The level file, kept while a level is being built. */
  public static byte data[];

  /** The read position in the level file. */
  public static int pos;

  /** The level numbers in file order. */
  public static int numbers[];

  /** The object spawner. */
  public EntityManager spawner;

  public TileMap(GameScreen g, EntityManager e)
  {
    spawner = e;
  }

  /** Reads the whole level file unless it is already held. */
  private static void readFile() throws IOException
  {
    if(data != null)
      return;

    InputStream is = TileMap.class.getResourceAsStream("/level.map");
    if(is == null)
      throw new IOException("/level.map");

    byte buf[] = new byte[4096];
    int  len   = 0;
    int  n;

    while((n = is.read(buf, len, buf.length - len)) > 0)
    {
      len += n;
      if(len == buf.length)
      {
        byte bigger[] = new byte[len * 2];
        System.arraycopy(buf, 0, bigger, 0, len);
        buf = bigger;
      }
    }
    is.close();

    data = new byte[len];
    System.arraycopy(buf, 0, data, 0, len);
  }

  /** Reads the next number, skipping any words before it. */
  private static int nextInt()
  {
    while(pos < data.length && data[pos] != '-' && (data[pos] < '0' || data[pos] > '9'))
      pos++;

    boolean negative = false;
    if(pos < data.length && data[pos] == '-')
    {
      negative = true;
      pos++;
    }

    int value = 0;
    while(pos < data.length && data[pos] >= '0' && data[pos] <= '9')
      value = value * 10 + (data[pos++] - '0');

    return negative ? -value : value;
  }

  /** Moves to the record with the given index, just past its '@'.
   *  @return False if there is no such record.
   */
  private static boolean seekRecord(int index)
  {
    boolean quoted = false;

    for(pos = 0; pos < data.length; pos++)
    {
      // Level text is skipped, so it may hold any character but the quote.
      if(data[pos] == '"')
        quoted = !quoted;
      else if(data[pos] == '@' && !quoted && index-- == 0)
      {
        pos++;
        return true;
      }
    }
    return false;
  }

  /** Returns the index of the level with the given number, or -1. */
  public static int findLevelIndex(int number)
  {
    try
    {
      if(numbers == null)
      {
        readFile();

        int count = 0;
        while(seekRecord(count))
          count++;

        int found[] = new int[count];
        for(int i = 0; i < count; i++)
        {
          seekRecord(i);
          found[i] = nextInt();
        }
        numbers = found;
      }
    }
    catch(IOException e)
    {
      return -1;
    }

    for(int i = 0; i < numbers.length; i++)
    {
      if(numbers[i] == number)
        return i;
    }
    return -1;
  }

  /** A level can be played when the level file holds it. */
  public static boolean isLevelUnlocked(int number)
  {
    return findLevelIndex(number) >= 0;
  }

  /** Drops the level objects and the cell marks of the old level. */
  public final void clearLevel()
  {
    EntityManager.clearAll();
    marks = null;
    obj   = null;
  }

  /** Builds the map layer of the level with the given index. */
  public final void loadLevel(int index) throws IOException
  {
    readFile();

    if(!seekRecord(index))
      throw new IOException("level " + index);

    pos = 0;
    int count = nextInt();
    byte tileTypes[] = new byte[count];
    for(int i = 0; i < count; i++)
      tileTypes[i] = (byte)nextInt();

    seekRecord(index);
    currentLevel = nextInt();
    mapColumns   = nextInt();
    mapRows      = nextInt();

    if(tilesImage == null)
      tilesImage = Image.createImage("/tiles.png");

    layer = new TiledLayer(mapColumns, mapRows, tilesImage, tileWidth, tileHeight);
    types = new byte[mapColumns * mapRows];
    marks = new int[mapColumns * mapRows];

    for(int y = 0; y < mapRows; y++)
    {
      for(int x = 0; x < mapColumns; x++)
      {
        int tile = nextInt();
        layer.setCell(x, y, tile);
        if(tile < count)
          types[y * mapColumns + x] = tileTypes[tile];
      }
    }
  }

  /** Frees the level file once the map is built; spawnObjects reads it again. */
  public static void releaseTiles()
  {
    data = null;
  }

  /** Defines the tracks, spawns the objects and takes the text of the level with the given index. */
  public final void spawnObjects(int index) throws IOException
  {
    readFile();

    if(!seekRecord(index))
      throw new IOException("level " + index);

    for(int i = 3 + mapColumns * mapRows; i > 0; i--)
      nextInt();

    int count = nextInt();
    Sequencer.allocate(count);
    for(int t = 0; t < count; t++)
    {
      int buffer[] = new int[16];
      buffer[8] = nextInt();
      buffer[1] = nextInt();

      int points = nextInt();
      int px[] = new int[points];
      int py[] = new int[points];
      int bits[] = new int[points];
      for(int i = 0; i < points; i++)
      {
        px[i]   = nextInt() * tileWidth;
        py[i]   = nextInt() * tileHeight;
        bits[i] = nextInt();
      }

      Sequencer.defineTrack(points, t, buffer);

      // Each point steps toward the next one, the last toward the first, 256 a unit of speed.
      for(int i = 0; i < points; i++)
      {
        int next = (i + 1) % points;
        Sequencer.setKeyframe(t, i, px[i], py[i], bits[i], sign(px[next] - px[i]) << 8, sign(py[next] - py[i]) << 8);
      }
    }

    count = nextInt();
    for(int o = 0; o < count; o++)
    {
      int params[] = new int[16];
      int type = nextInt();
      int x    = nextInt() * tileWidth;
      int y    = nextInt() * tileHeight;
      params[15] = nextInt() << 8;
      params[15] |= nextInt();

      for(int i = nextInt(), k = 0; k < i; k++)
        params[k] = nextInt();

      spawner.spawn(-1, type, x, y, params);
    }

    while(pos < data.length && data[pos] != '"')
      pos++;

    int start = ++pos;
    while(pos < data.length && data[pos] != '"')
      pos++;

    obj = new String(data, start, pos - start);
  }

  private static int sign(int v)
  {
    return v > 0 ? 1 : (v < 0 ? -1 : 0);
  }

  public static TiledLayer getLayer()
  {
    return layer;
  }

  public static Image getLevelSprite()
  {
    return tilesImage;
  }

  private static boolean inside(int x, int y)
  {
    return marks != null && x >= 0 && y >= 0 && x < mapColumns && y < mapRows;
  }

  /** The type of the cell: 0 floor, 1 wall (also outside the map), 2 slippery, 3 deadly, 4 closed to chasers. */
  public static int tileType(int x, int y)
  {
    if(!inside(x, y))
      return 1;

    return types[y * mapColumns + x];
  }

  /** The mark on the cell, or 1 for a wall or outside the map, or 0. */
  public static int tileAt(int x, int y)
  {
    if(!inside(x, y))
      return 1;

    int mark = marks[y * mapColumns + x];
    if(mark == 0 && tileType(x, y) == 1)
      return 1;

    return mark;
  }

  /** True outside the map, on a wall and under a solid object's mark. A nest's mark (27) is not
   *  solid: its chasers are born on its tile, and a chaser whose tile reads blocked dies.
   */
  public static boolean isBlocked(int x, int y)
  {
    if(tileType(x, y) == 1)
      return true;

    switch(marks[y * mapColumns + x])
    {
      case 2:   // exploding block
      case 10:  // door
      case 11:  // chest
      case 14:  // breakable block
      case 15:  // push block
      case 104: // item being revealed
        return true;
    }
    return false;
  }

  /** Puts a mark on the cell, 0 clearing it. Marks are kept apart from the drawn cells, so the
   *  cell needs no redraw whether or not refresh is asked for.
   */
  public static void markTile(int x, int y, int value, boolean refresh)
  {
    if(inside(x, y))
      marks[y * mapColumns + x] = value;
  }

  /** True while a flame burns on the cell. */
  public static boolean isTrap(int x, int y)
  {
    if(!inside(x, y) || GameScreen.blastLayer == null)
      return false;

    int cell = GameScreen.blastLayer.getCell(x, y);
    return cell >= 1 && cell <= 54;
  }

  /** Draws a flame tile, 0 clearing it. */
  public static void setBlastTile(int x, int y, int tile)
  {
    if(inside(x, y) && GameScreen.blastLayer != null)
      GameScreen.blastLayer.setCell(x, y, tile);
  }
}
