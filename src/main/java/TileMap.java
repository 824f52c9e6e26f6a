/*
 * Holds a tile-based level: a grid of tile indices for drawing, a coarser collision grid for tests
 * such as tileAt, and a view rectangle kept inside the map. The constructor reads both grids from
 * a SpriteReader and cuts the tileset image into one image per tile. renderView draws the view
 * through an off-screen buffer. It reuses the buffer while the view is still, shifts it and
 * redraws only the uncovered strip for small moves along one axis, and refreshes it once the view
 * stops moving.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
  private int tileWidth;
  private int tileHeight;
  private int tileCount;
  private Image[] tiles;
  private int mapWidthTiles;
  private int mapHeightTiles;
  private int[][] tileIndices;
  private int cellWidth;
  private int cellHeight;
  private int cellCols;
  private int cellRows;
  private int[][] collisionGrid;
  private int viewX;
  private int viewY;
  private int viewWidth;
  private int viewHeight;
  private Image frameBuffer;
  private Graphics bufferGraphics;
  private boolean bufferValid;
  private int savedX;
  private int savedY;
  private int lastX;
  private int lastY;

  public TileMap(SpriteReader r, String tilesetPath, int viewWidth, int viewHeight) throws Exception {
    try {
      mapWidthTiles = r.readUnsignedByte();
      mapHeightTiles = r.readUnsignedByte();
      tileWidth = r.readUnsignedByte();
      tileHeight = r.readUnsignedByte();
      tileCount = r.readUnsignedByte();
      // Indices are read row by row but stored as [x][y].
      tileIndices = new int[mapWidthTiles][mapHeightTiles];
      for (int y = 0; y < mapHeightTiles; ++y) {
        for (int x = 0; x < mapWidthTiles; ++x) {
          tileIndices[x][y] = r.readUnsignedByte();
        }
      }
      cellCols = r.readUnsignedByte();
      cellRows = r.readUnsignedByte();
      // Collision cells divide the map's pixel size evenly: 40 tiles of 16 pixels over 20 columns
      // give cells 32 pixels wide.
      cellWidth = (tileWidth * mapWidthTiles) / cellCols;
      cellHeight = (tileHeight * mapHeightTiles) / cellRows;
      collisionGrid = new int[cellCols][cellRows];
      for (int y = 0; y < cellRows; ++y) {
        for (int x = 0; x < cellCols; ++x) {
          collisionGrid[x][y] = r.readUnsignedByte();
        }
      }
      Image sheet = Image.createImage(tilesetPath);
      int cols = sheet.getWidth()  / tileWidth;
      int rows = sheet.getHeight() / tileHeight;
      tiles = new Image[tileCount];
      // Tiles are cut in reading order, and any position whose index reaches tileCount is skipped.
      for (int y = 0; y < rows; ++y) {
        for (int x = 0; x < cols; ++x) {
          int i = y * cols + x;
          if (i >= tileCount) {
            break;
          }
          tiles[i] = Image.createImage(tileWidth, tileHeight);
          Graphics g = tiles[i].getGraphics();
          g.drawImage(sheet, -x * tileWidth, -y * tileHeight, Graphics.TOP | Graphics.LEFT);
        }
      }
      viewX = 0;
      viewY = 0;
      this.viewWidth = viewWidth;
      this.viewHeight = viewHeight;
      frameBuffer = Image.createImage(this.viewWidth, this.viewHeight);
      bufferGraphics = frameBuffer.getGraphics();
      bufferValid = false;
    } catch (Exception ex) {
      throw ex;
    }
  }

  public final void setPosition(int x, int y) {
    viewX = x;
    viewY = y;
    clampView();
  }

  public final void scroll(int dx, int dy) {
    viewX = viewX + dx;
    viewY = viewY + dy;
    clampView();
  }

  public final int getX() {
    return viewX;
  }

  public final int getY() {
    return viewY;
  }

  private void clampView() {
    if (viewX < 0) {
      viewX = 0;
    } else {
      // The view stops one pixel short of the map edge: a 640-pixel map seen through 176 pixels
      // allows x up to 463.
      int maxX = mapWidthTiles * tileWidth - viewWidth;
      if (viewX >= maxX) {
        viewX = maxX - 1;
      }
    }
    if (viewY < 0) {
      viewY = 0;
      return;
    }
    int maxY = mapHeightTiles * tileHeight - viewHeight;
    if (viewY >= maxY) {
      viewY = maxY - 1;
    }
  }

  public final int tileAt(int x, int y) {
    // Integer division truncates toward zero, so x -5 would land in cell 0; the sign check makes
    // such points return 1, like points past the grid.
    int cx = x / cellWidth;
    int cy = y / cellHeight;
    if ((x < 0 || y < 0 || cx >= collisionGrid.length || cy >= collisionGrid[0].length)) {
      return 1;
    }
    return collisionGrid[cx][cy];
  }

  public final int snapToCellY(int y) {
    // Top of the containing cell: y 45 with 32-pixel cells gives 32.
    return (y / cellHeight) * cellHeight;
  }

  public final int cellCenterX(int x) {
    // Centre of the containing cell: x 45 with 32-pixel cells gives 48.
    return (x / cellWidth) * cellWidth + cellWidth / 2;
  }

  private void cacheBuffer() {
    drawTiles(bufferGraphics, 0, 0, viewWidth, viewHeight);
    // Records which view position the buffer shows; renderView uses it to work out the offset.
    bufferValid = true;
    savedX      = viewX;
    savedY      = viewY;
  }

  private void drawTiles(Graphics g, int offX, int offY, int regionW, int regionH) {
    g.setClip(0, 0, viewWidth, viewHeight);
    int worldX = viewX + offX;
    int worldY = viewY + offY;
    // The end index is inclusive, so tiles cut by the region's edge are still drawn; with viewX 20
    // and 16-pixel tiles, drawing starts at tile 1 shifted 4 pixels left.
    int tx0 = worldX / tileWidth;
    int ty0 = worldY / tileHeight;
    int tx1 = (worldX + regionW) / tileWidth;
    int ty1 = (worldY + regionH) / tileHeight;
    int startDx = -(worldX % tileWidth)  + offX;
    int startDy = -(worldY % tileHeight) + offY;
    int dy = startDy;
    for (int ty = ty0; ty <= ty1; ty++) {
      int dx = startDx;
      for (int tx = tx0; tx <= tx1; tx++) {
        g.drawImage(tiles[tileIndices[tx][ty]], dx, dy, Graphics.TOP | Graphics.LEFT);
        dx += tileWidth;
      }
      dy += tileHeight;
    }
  }

  public final void renderView(Graphics g) {
    // How far the buffered image lies from the current view; a nonzero value means the buffer is
    // out of date.
    int deltaX = savedX - viewX;
    int deltaY = savedY - viewY;
    // The buffer is rebuilt when it is missing, or when the view has held still since the last
    // call but differs from the buffer, so it catches up only after scrolling stops.
    if (lastX == viewX && lastY == viewY && (deltaX != 0 || deltaY != 0) || !bufferValid) {
      cacheBuffer();
      deltaX = 0;
      deltaY = 0;
    }
    lastX = viewX;
    lastY = viewY;
    if (deltaX == 0 && deltaY == 0) {
      g.drawImage(frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      return;
    }
    int sx = 0;
    int sy = 0;
    int sw = viewWidth;
    int sh = viewHeight;
    // A move along both axes is drawn tile by tile without using the buffer.
    if (deltaX != 0 && deltaY != 0) {
      drawTiles(g, 0, 0, viewWidth, viewHeight);
      return;
    }
    if (deltaX != 0) {
      // For a move of less than half the view width, the buffer is copied shifted and only the
      // uncovered strip is redrawn: savedX 100 and viewX 110 give deltaX -10, which redraws a
      // strip 10 pixels wide at the right edge.
      if (Math.abs(deltaX) < viewWidth / 2) {
        g.drawImage(frameBuffer, deltaX, 0, Graphics.TOP | Graphics.LEFT);
        if (deltaX < 0) {
          sx = viewWidth + deltaX;
          sw = -deltaX;
        } else {
          sw = deltaX;
        }
      } else {
        drawTiles(g, 0, 0, viewWidth, viewHeight);
        return;
      }
    } else if (Math.abs(deltaY) < viewHeight / 2) {
      g.drawImage(frameBuffer, 0, deltaY, Graphics.TOP | Graphics.LEFT);
      if (deltaY < 0) {
        sy = viewHeight + deltaY;
        sh = -deltaY;
      } else {
        sh = deltaY;
      }
    } else {
      drawTiles(g, 0, 0, viewWidth, viewHeight);
      return;
    }
    drawTiles(g, sx, sy, sw, sh);
  }
}
