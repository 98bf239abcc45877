/*
 * Checks how the game fills its TileSet: tile sizes in the key sprite set, how a grid is cut and
 * where a full set stops, and how a zero-size tile keeps its index. It also checks how .pak
 * entries are listed and loaded through ResourceLoader's one-pak cache. Game classes and fields
 * are reached by name through GameHost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AssetRulesTest {
    private static Class<?> tileSet() {
        return GameHost.gameClass("TileSet");
    }

    private static void assertTileSize(Object tiles, int index, int width, int height) {
        assertEquals("tile " + index, width, GameHost.invoke(tileSet(), tiles, "tileWidth", index));
        assertEquals("tile " + index, height, GameHost.invoke(tileSet(), tiles, "tileHeight", index));
    }

    /**
     * Reads one ARGB pixel, used to tell which part of the source a tile was copied from.
     */
    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void tilesFollowLoadOrderAndStopAtCapacity() throws ReflectiveOperationException {
        GameHost.toMenu();
        // The game's key sprites: the grids, then particle.pak, MainText.pak and KeyText.pak.
        Object keys = GameHost.get("RhythmGameScreen", "keySprites");
        assertTileSize(keys, 2, 13, 161);
        assertTileSize(keys, 6, 12, 21);
        assertTileSize(keys, 30, 13, 3);
        assertTileSize(keys, 31, 16, 16);
        assertTileSize(keys, 41, 7, 10);
        assertTileSize(keys, 74, 12, 12);

        // A grid goes row by row, leaves out partial tiles and stops once the set is full.
        Image source = (Image) GameHost.call("ResourceLoader", "loadImage", "/KeySpr.png");
        // A set with room for only three tiles.
        Object tiles = tileSet().getConstructor(Image.class, int.class).newInstance(source, 3);
        // The assertions show 13x21 tiles taken at (0,0), (13,0) and (0,21). A 30x50 area holds
        // two whole columns (26 px) and two whole rows (42 px), so row by row the fourth tile
        // would be (13,21), but by then the set is full.
        GameHost.invoke(tileSet(), tiles, "addTileGrid", 0, 0, 30, 50, 13, 21);
        Image[] images = (Image[]) GameHost.fieldOf(tiles, "tiles");
        assertEquals(pixel(source, 0, 0), pixel(images[0], 0, 0));
        assertEquals(pixel(source, 13, 0), pixel(images[1], 0, 0));
        assertEquals(pixel(source, 0, 21), pixel(images[2], 0, 0));
        // Once full, the set is expected to drop its reference to the source image.
        assertNull(GameHost.fieldOf(tiles, "sourceImage"));
        GameHost.invoke(tileSet(), tiles, "loadTiles", "/KeyText.pak");
        // Loading a pak into the full set adds nothing, and addSourceTile reports false.
        assertEquals(3, GameHost.fieldOf(tiles, "loadedCount"));
        assertFalse((Boolean) GameHost.invoke(tileSet(), tiles, "addSourceTile"));

        // A tile of no size is kept as 1x1, so the indexes after it stay in place.
        Object sized = tileSet().getConstructor(Image.class, int.class).newInstance(source, 2);
        // Width 0 with height 5 still takes index 0 as a 1x1 tile, so the 13x3 tile lands at index
        // 1.
        GameHost.invoke(tileSet(), sized, "addTile", 0, 0, 0, 5);
        GameHost.invoke(tileSet(), sized, "addTile", 0, 0, 13, 3);
        assertTileSize(sized, 0, 1, 1);
        assertTileSize(sized, 1, 13, 3);
    }

    @Test
    public void pakEntriesListInOrderAndLoadFromTheirOwnPak() {
        GameHost.toMenu();
        String[] names = (String[]) GameHost.call("ResourceLoader", "listEntries", "/MainText.pak");
        assertEquals(18, names.length);
        assertEquals("0.png", names[0]);
        assertEquals("17.png", names[17]);
        GameHost.call("ResourceLoader", "listEntries", "/KeyText.pak");
        // Listing KeyText.pak replaced the cache, yet naming MainText.pak reloads it, so 4.png
        // gives each pak's own image.
        Image digit = (Image) GameHost.call("ResourceLoader", "loadEntry", "/MainText.pak", "4.png");
        assertEquals(7, digit.getWidth());
        Image label = (Image) GameHost.call("ResourceLoader", "loadEntry", "/KeyText.pak", "4.png");
        assertEquals(12, label.getWidth());
        GameHost.call("ResourceLoader", "clearCache");
        Image flash = (Image) GameHost.call("ResourceLoader", "loadEntry", "/particle.pak", "0.png");
        assertEquals(16, flash.getHeight());
        // A name that is not in the pak returns null.
        assertNull(GameHost.call("ResourceLoader", "loadEntry", "/particle.pak", "6.png"));
    }
}
