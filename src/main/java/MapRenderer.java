/*
 * Draws a horizontally scrolling tile map into an offscreen image used as a ring of 12-pixel
 * columns, then copies it to the screen shifted by the scroll position. loadLevel loads the map
 * and images, flags a full redraw and must run before paintView or drawBuffer, since it creates
 * the buffer. paintView refills the buffer when needsRedraw is set, then has drawTileColumn add
 * the next column a few rows per call. All scroll state (mapOffset, mapSubOffset, mapColumn,
 * scrollSpeed, mapWrap, cameraY) is read from the shared GameCanvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {
    private GameCanvas game;
    public boolean needsRedraw;
    public boolean fullRedraw;
    /**
     * -1 means no level loaded, which forces loadLevel to reload map and tiles; releaseBuffer
     * resets it.
     */
    int lastLevel = -1;
    Image backgroundImage;
    Image tileImage;
    Image extraTileImage;
    /**
     * A tile index picks a 12x12 sheet cell: tile 35 is column 3, row 1, so sheet offset (36, 12).
     */
    final int tilesPerRow = 32;
    Image offscreen;
    Graphics bufferGraphics;
    public MapRenderer(GameCanvas game) {
        this.game = game;
    }
    public void loadLevel() {
        if (this.game.backgroundMode == 2) {
            this.backgroundImage = this.game.loadImageFromDat("/b.dat", this.game.levelNumber - 1);
        }

        // Map and tiles reload only on a level change, but the buffer is recreated every time.
        if (this.lastLevel != this.game.levelNumber) {
            this.game.mapTiles = this.game.loadMap(this.game.levelNumber, false);
            this.loadTiles();
        }

        this.lastLevel = this.game.levelNumber;
        this.needsRedraw = true;
        this.fullRedraw = true;
        this.createBuffer();
    }
    public void createBuffer() {
        // 204x180 holds 17 columns by 15 rows of 12-pixel tiles.
        this.offscreen = Image.createImage(204, 180);
        this.bufferGraphics = this.offscreen.getGraphics();
    }
    public void loadTiles() {
        this.tileImage = this.game.loadImageFromDat("/t.dat", this.game.levelNumber - 1);
        // Extra sheets exist only for levels 1, 2 and 7, at index 7 + level - 1 in the same file.
        if (this.game.levelNumber == 1 && this.game.levelUnlocked[0] || this.game.levelNumber == 2 && this.game.levelUnlocked[1] || this.game.levelNumber == 7 && this.game.levelUnlocked[6]) {
            this.extraTileImage = this.game.loadImageFromDat("/t.dat", 7 + this.game.levelNumber - 1);
        }

    }
    public void releaseBuffer() {
        this.offscreen = null;
        this.bufferGraphics = null;
        this.lastLevel = -1;
    }
    public void drawBuffer(Graphics graphics) {
        graphics.drawImage(this.offscreen, 0 - (this.game.mapOffset * 12 + this.game.mapSubOffset), 0 - this.game.cameraY, 0 | 16 | 4);
        // The buffer is used as a ring; draw the wrapped-around part a second time.
        int wrapX = -((this.game.mapOffset - 2) * 12 + this.game.mapSubOffset) + 180;
        if (180 - wrapX > 0) {
            graphics.drawImage(this.offscreen, 0 + wrapX, 0 - this.game.cameraY, 0 | 16 | 4);
        }

    }
    public void paintView() {
        if (this.needsRedraw) {
            if (this.game.levelNumber == 3) {
                this.game.mapTiles = this.game.loadMap(this.game.levelNumber, false);
            }

            int x = 0;

            // A full redraw fills 16 columns of 15 rows from buffer x 0, taking map columns from
            // mapColumn on.
            for (int column = 0; column < 16; ++column) {
                for (int row = 0; row < 15; ++row) {
                    this.bufferGraphics.setClip(x, 12 * row, 12, 12);

                    // On level 1 the background shows only while mapColumn + 15 lies in [112,
                    // 216); elsewhere cells are black.
                    if (this.game.backgroundMode != 0 && (this.game.levelNumber != 1 || this.game.mapColumn + 15 >= 112 && this.game.mapColumn + 15 < 216)) {
                        // Taking the column modulo the background's width in tiles repeats the
                        // image across the buffer.
                        int backgroundX = column % (this.backgroundImage.getWidth() / 12) * 12;
                        int backgroundY = row % (this.backgroundImage.getHeight() / 12) * 12;
                        this.bufferGraphics.drawImage(this.backgroundImage, x - backgroundX, 12 * row - backgroundY, 0 | 16 | 4);
                    } else {
                        this.bufferGraphics.setColor(0, 0, 0);
                        this.bufferGraphics.fillRect(x, 12 * row, 12, 12);
                    }

                    int tile = this.game.mapTiles[column + this.game.mapColumn][row];
                    int tileX = tile % tilesPerRow * 12;
                    int tileY = tile / tilesPerRow * 12;
                    // Tile 0 is empty, leaving the background or black showing.
                    if (tile != 0) {
                        this.bufferGraphics.drawImage(this.tileImage, x - tileX, 12 * row - tileY, 0 | 16 | 4);
                    }
                }

                x += 12;
            }

            this.needsRedraw = false;
        }

        // The incremental column draw runs on every call, also after a full redraw.
        this.drawTileColumn(0, 0, 0, false);
    }
    public void drawTileColumn(int xFixed, int yFixed, int tile, boolean singleTile) {
        if (!singleTile) {
            // Spread the drawing of the new column over the scroll steps of one tile.
            int rowsPerStep = 150 / (12 / this.game.scrollSpeed);
            if (rowsPerStep % 10 > 0) {
                rowsPerStep = rowsPerStep - rowsPerStep % 10 + 10;
            }

            int rowCount = rowsPerStep / 10;
            int firstRow = this.game.mapSubOffset / this.game.scrollSpeed * rowCount;
            // Right after loadLevel all 15 rows of the column are drawn at once, a single time.
            if (this.fullRedraw) {
                firstRow = 0;
                rowCount = 15;
                this.fullRedraw = false;
            }

            for (int row = firstRow; row < firstRow + rowCount; ++row) {
                if (row < 15) {
                    // With mapOffset 0 the write goes to column mapWrap - 1.
                    int bufferColumn = this.game.mapOffset - 1;
                    // Wrap the write position so the buffer behaves as a ring of mapWrap columns.
                    if (bufferColumn < 0) {
                        bufferColumn += this.game.mapWrap;
                    }

                    this.bufferGraphics.setClip(12 * bufferColumn, row * 12, 12, 12);
                    if (this.game.backgroundMode != 0 && (this.game.levelNumber != 1 || this.game.mapColumn + 15 >= 112 && this.game.mapColumn + 15 < 216)) {
                        int backgroundX = this.game.mapColumn % (this.backgroundImage.getWidth() / 12) * 12;
                        int backgroundY = row % (this.backgroundImage.getHeight() / 12) * 12;
                        this.bufferGraphics.drawImage(this.backgroundImage, 12 * bufferColumn - backgroundX, 12 * row - backgroundY, 0 | 16 | 4);
                        // On level 1 the background fades in and out with a black band at the edges of its range.
                        if (this.game.levelNumber == 1 && (this.game.mapColumn + 15 >= 112 && this.game.mapColumn + 15 < 124 || this.game.mapColumn + 15 >= 204 && this.game.mapColumn + 15 < 216)) {
                            int bandHeight;
                            if (this.game.mapColumn + 15 < 124) {
                                bandHeight = 124 - (this.game.mapColumn + 15);
                            } else {
                                bandHeight = 12 - (216 - (this.game.mapColumn + 15));
                            }

                            this.bufferGraphics.setColor(0, 0, 0);
                            this.bufferGraphics.fillRect(12 * bufferColumn, 12 * row + (6 - bandHeight / 2), 12, bandHeight);
                        }
                    } else {
                        this.bufferGraphics.setColor(0, 0, 0);
                        this.bufferGraphics.fillRect(12 * bufferColumn, 12 * row, 12, 12);
                    }

                    // The new column is map column mapColumn + 16, just right of the 16 drawn by
                    // paintView.
                    int tileIndex = this.game.mapTiles[this.game.mapColumn + 1 + 15][row];
                    Image tileSet;
                    // Indices at or above the level's bonus base come from the extra sheet,
                    // rebased to start at 0.
                    if (tileIndex < this.game.levelBonusBase[this.game.levelNumber - 1]) {
                        tileSet = this.tileImage;
                    } else {
                        tileSet = this.extraTileImage;
                        tileIndex -= this.game.levelBonusBase[this.game.levelNumber - 1];
                    }

                    int tileX = tileIndex % tilesPerRow * 12;
                    int tileY = tileIndex / tilesPerRow * 12;
                    if (tileIndex > 0) {
                        this.bufferGraphics.drawImage(tileSet, 12 * bufferColumn - tileX, row * 12 - tileY, 0 | 16 | 4);
                    }
                }
            }
            return;
        }

        System.out.println("Single tile");
        // Coordinates come in fixed point, scaled by 1000.
        int x = xFixed / 1000;
        int y = yFixed / 1000;
        // Example: x 30 with sub-offset 4 gives 34/12 = 2, so tileLeft = 36.
        int tileLeft = ((x + this.game.mapSubOffset) / 12 + 1) * 12;
        int tileTop = y / 12 * 12;
        int bufferColumn = this.game.mapOffset - 1;
        if (bufferColumn < 0) {
            bufferColumn += this.game.mapWrap;
        }

        int bufferX = tileLeft + 12 * bufferColumn;
        // Positions past the 204-pixel buffer wrap back to its start.
        if (bufferX >= this.offscreen.getWidth()) {
            bufferX -= this.offscreen.getWidth();
        }

        this.bufferGraphics.setClip(bufferX, tileTop, 12, 12);
        int tileX = tile % tilesPerRow * 12;
        int tileY = tile / tilesPerRow * 12;
        if (tile == 0) {
            this.bufferGraphics.setColor(0, 0, 0);
            this.bufferGraphics.fillRect(bufferX, tileTop, 12, 12);
        } else {
            this.bufferGraphics.drawImage(this.tileImage, bufferX - tileX, tileTop - tileY, 0 | 16 | 4);
        }
    }
}
