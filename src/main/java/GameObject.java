/*
 * Base for grid-based game objects. Positions are kept in pixels, 16 per tile, and tile
 * coordinates are recovered by shifting. The hooks init, onStart, onStop, update and updateFrozen
 * do nothing by default beyond returning true or 0. release takes the sprite out of every scene
 * layer and drops the image reference. The static helpers build sprites of three frame sizes
 * anchored to a tile position.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public class GameObject {
   public int state;
   public int direction;
   public int frameCount;
   public int frameIndex;
   public int type;
   public int pixelX;
   public int pixelY;
   public int velocityX;
   public int velocityY;
   public int speed;
   public int timer;
   public int lifeTime;
   public int kind;
   public int owner;
   public Sprite sprite;
   public Image image;

   /**
    * Takes tile coordinates, e.g. tile 3 becomes pixel 48; kind starts at -1.
    */
   public GameObject(int owner, int tileX, int tileY) {
      this.owner = owner;
      this.pixelX = tileX << 4;
      this.pixelY = tileY << 4;
      this.state = 0;
      this.kind = -1;
   }

   public GameObject() {
   }

   public boolean init(int[] params) {
      return true;
   }

   public void release() {
      if (this.sprite != null) {
         SceneLayers.removeFromAllLayers((Layer)this.sprite);
         this.sprite = null;
      }

      this.image = null;
   }

   public void onStart() {
   }

   public void onStop() {
   }

   public int update() {
      return 0;
   }

   public int updateFrozen() {
      return 0;
   }

   public int getTileX() {
      return this.pixelX >> 4;
   }

   public int getTileY() {
      return this.pixelY >> 4;
   }

   /**
    * Reference pixel (7,7) at pixel+7 puts the 16x16 frame exactly on the tile.
    */
   public static Sprite createSprite16(Image image, int pixelX, int pixelY, int[] frames) {
      Sprite s = new Sprite(image, 16, 16);
      s.defineReferencePixel(7, 7);
      s.setRefPixelPosition(pixelX + 7, pixelY + 7);
      s.setFrameSequence(frames);
      return s;
   }

   /**
    * The frame top sits 7 pixels above the tile, so the 24-pixel frame overhangs it by 7 pixels
    * above and 1 below.
    */
   public static Sprite createSprite16x24(Image image, int pixelX, int pixelY, int[] frames) {
      Sprite s = new Sprite(image, 16, 24);
      s.defineReferencePixel(7, 14);
      s.setRefPixelPosition(pixelX + 7, pixelY + 7);
      s.setFrameSequence(frames);
      return s;
   }

   /**
    * The frame's top-left lands at pixelX - 9 and pixelY - 13, framing the 16-pixel tile.
    */
   public static Sprite createSprite32(Image image, int pixelX, int pixelY, int[] frames) {
      Sprite s = new Sprite(image, 32, 32);
      s.defineReferencePixel(16, 20);
      s.setRefPixelPosition(pixelX + 7, pixelY + 7);
      s.setFrameSequence(frames);
      return s;
   }
}
