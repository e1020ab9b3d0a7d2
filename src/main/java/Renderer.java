import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the stage's tile map. A map file (/stage/N.map) holds the stage type, the number of
 * layers, and for each layer its column count, its row count and its tile indexes row by row,
 * top row first. Index 0 is open sky; any other index draws the stage's tile.
 */
class Renderer {

    static final int TILE = 16;

    int width = Battle.WIDTH;

    int height = Battle.HEIGHT;

    byte[][] layerMaps;

    int[] layerSizes;

    int[] layerColumns;

    // 1 for the stages whose ship sprite banks while it moves sideways.
    int stageType;

    int scrollPosition;

    int scrollStep;

    Image tile;

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void loadImages(int level) {
        try {
            tile = Image.createImage("/stage/" + level + ".png");
        } catch (Exception e) {
        }
    }

    public void loadMap(int level) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/stage/" + level + ".map"));
            stageType = in.readByte();
            int layers = in.readByte();
            layerMaps = new byte[layers][];
            layerSizes = new int[layers];
            layerColumns = new int[layers];
            for (int i = 0; i < layers; i++) {
                layerColumns[i] = in.readByte();
                layerSizes[i] = in.readShort();
                layerMaps[i] = new byte[layerColumns[i] * layerSizes[i]];
                in.readFully(layerMaps[i]);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Every layer scrolls together: the screen shows the rows that lie scrollPosition pixels above
     * the view at the map's bottom.
     */
    public void draw(Graphics g) {
        g.setColor(0x101828);
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < layerMaps.length; i++) {
            int columns = layerColumns[i];
            int top = layerSizes[i] * TILE - height - scrollPosition;
            for (int row = top / TILE; row * TILE < top + height && row < layerSizes[i]; row++) {
                for (int column = 0; column < columns; column++) {
                    if (layerMaps[i][row * columns + column] != 0) {
                        g.drawImage(tile, column * TILE, row * TILE - top, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
    }
}
