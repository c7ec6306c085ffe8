/*
 * Sorts layers into four LayerManagers picked by a numeric id and queues sprites sorted by
 * reference Y. init must run first, since every field starts null. paintAll moves the queued
 * sprites into worldLayers, empties the queue, and paints ground, fx, world and hud through the
 * same view window.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class SceneLayers
{

    public static Vector sprites;
    public static LayerManager hudLayers;
    public static LayerManager worldLayers;
    public static LayerManager fxLayers;
    public static LayerManager groundLayers;

    public static void init(int capacity)
    {
        sprites = new Vector(capacity);
        hudLayers = new LayerManager();
        worldLayers = new LayerManager();
        fxLayers = new LayerManager();
        groundLayers = new LayerManager();
    }

    /**
     * Ids 2 and 5, and any id without its own case, map to worldLayers, so after init the result
     * is never null.
     */
    private static LayerManager layerFor(int layerId)
    {
	LayerManager manager = null;
	switch (layerId)
	{
		case 1:
			manager = hudLayers;
			break;
		case 2:
		case 5:
			manager = worldLayers;
			break;
		case 3:
			manager = fxLayers;
			break;
		case 4:
			manager = groundLayers;
			break;
		default:
			manager = worldLayers;
	}

	return manager;
    }

    public static void addLayer(Layer layer, int layerId, int index)
    {
	if (layer == null) {}
	else
	{
		LayerManager manager;
		int size;
		// An index past the end is clamped to the size, so the layer is placed behind the others
		// in that manager.
		if (index > (size = (manager = layerFor(layerId)).getSize()))
		{
			index = size;
		}
		
		manager.insert(layer, index);
	}
    }

    public static void removeLayer(Layer layer, int layerId)
    {
	layerFor(layerId).remove(layer);
    }

    public static void removeFromAllLayers(Layer layer)
    {
		// Ids 1 to 4 reach all four managers; id 5 would only repeat worldLayers.
		removeLayer(layer, 1);
		removeLayer(layer, 2);
		removeLayer(layer, 3);
		removeLayer(layer, 4);
    }

    // Keeps queued sprites ordered by their reference Y position.
    public static void addSprite(Sprite sprite)
    {
	if (sprite == null) {}
	else
	{
		int size;
		// The capacity given to init acts as a limit: once the queue is full, further sprites are
		// dropped.
		if ((size = sprites.size()) >= sprites.capacity())
		{
			return;
		}
		else
		{
			int refY = sprite.getRefPixelY();

			for (int i = 0; i < size; ++i)
			{
				// Inserts before the first sprite with a larger refY, so equal values keep their
				// arrival order. refY 20 added to 10, 30 lands at index 1.
				if (refY < ((Sprite)sprites.elementAt(i)).getRefPixelY())
				{
					sprites.insertElementAt(sprite, i);
					return;
				}
			}
			
			sprites.addElement(sprite);
		}
	}
    }

    public static void paintAll(Graphics g, int x, int y, int width, int height)
    {
		int size = sprites.size();

		int i;
		Sprite sprite;
		for (i = 0; i < size; ++i)
		{
			sprite = (Sprite)sprites.elementAt(i);
			worldLayers.remove(sprite);
			// Sprites go to index 0 in ascending Y order, so queue 10, 20, 30 leaves 30 frontmost
			// and lower sprites drawn over higher ones.
			worldLayers.insert(sprite, 0);
		}

		sprites.removeAllElements();
		hudLayers.setViewWindow(x, y, width, height);
		worldLayers.setViewWindow(x, y, width, height);
		fxLayers.setViewWindow(x, y, width, height);
		groundLayers.setViewWindow(x, y, width, height);

		// Each manager paints over the one before it, so hudLayers ends up above everything else
		// and groundLayers beneath.
		groundLayers.paint(g, 0, 0);
		fxLayers.paint(g, 0, 0);
		worldLayers.paint(g, 0, 0);
		hudLayers.paint(g, 0, 0);
    }
}
