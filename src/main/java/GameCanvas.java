/*
 * Full-screen MIDP canvas that renders the game into a fixed 176x204 off-screen image and drives
 * the frame loop. run() ticks the midlet, requests a repaint and re-queues itself with
 * callSerially, so ticks and paints alternate on the display thread. paint() asks the midlet to
 * draw through the shared graphics field, copies the buffer to the screen, then overlays optional
 * left and right control images. The drawing helpers all write to that same graphics object and
 * keep currentColor in step with it. Key events become small game codes before reaching the
 * midlet, and visibility changes pause or restart it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameCanvas extends Canvas
  implements Runnable
{

  private GameMidlet midlet;
  
  /**
   * Off-screen image that the helpers draw into when useBuffer is set; paint copies it to the
   * screen at 0,0.
   */
  private Image buffer;
  /**
   * Target of every drawing helper; in the unbuffered path it points at the paint Graphics only
   * while midlet.draw() runs.
   */
  private Graphics graphics;
  /**
   * Set by hideNotify so that showNotify restarts the midlet only after it was actually hidden.
   */
  private boolean paused;
  private boolean useBuffer;
  /**
   * Static flags, read during paint, that choose whether each control overlay appears.
   */
  public static boolean showLeft = false;
  public static boolean showRight = false;
  private Image leftImage = null;
  private Image rightImage = null;
  public boolean showControls = true;
  
  public int width;
  public int height;
  /**
   * Last color set through setCurrentColor or setColorRgb, kept so helpers can restore it after
   * drawing in another color.
   */
  public int currentColor;
  /**
   * Color used by clearScreen; the default 16777215 equals rgb(255,255,255), white.
   */
  public int clearColor;

  public GameCanvas(GameMidlet midlet)
  {
    setFullScreenMode(true);
    this.midlet = midlet;
    // The logical size is fixed here rather than read from the device screen, so the buffer and
    // getBounds always use 176x204.
    this.width = 176;
    this.height = 204;
    this.currentColor = 0;
    this.clearColor = 16777215;
    this.useBuffer = true;
    if(this.useBuffer)
    {
      this.buffer = Image.createImage(this.width, this.height);
      this.graphics = this.buffer.getGraphics();
    } else
    {
      this.graphics = null;
    }
    // Load overlay images
    try {
        // A failed load leaves the image null without stopping construction; both loads share one
        // try, so rightImage also stays null if left.png fails.
        leftImage = Image.createImage("/res/left.png");
        rightImage = Image.createImage("/res/right.png");
    } catch (Exception e) {
        // Images not found, continue without them
    }
  }

  public Graphics getGraphics()
  {
    return this.graphics;
  }

  public int getOffsetX()
  {
    // No horizontal offset, matching the buffer being drawn at x 0 in paint.
    return 0;
  }

  public int show()
  {
    Display.getDisplay(midlet).setCurrent(this);
    return 0;
  }

  public int getCanvasWidth()
  {
    return this.width;
  }

  public int getCanvasHeight()
  {
    return this.height;
  }

  public Rect getBounds()
  {
    Rect rect = new Rect(0, 0, this.width, this.height);
    return rect;
  }

  public void clearScreen()
  {
    // Saving and restoring currentColor keeps clearing from changing the color later helpers draw
    // with.
    int savedColor = this.currentColor;
    this.setCurrentColor(this.clearColor);
    this.fillRect(this.getBounds());
    this.setCurrentColor(savedColor);
  }

  public void drawTextLeft(String text, int x, int y, Font font, int color, int backColor)
  {
    this.graphics.setFont(font);
    this.graphics.setColor(backColor);
    // The background box is exactly as wide and tall as the text in this font, so text drawn here
    // earlier is covered first.
    this.graphics.fillRect(x, y, font.stringWidth(text), font.getHeight());
    this.graphics.setColor(color);
    graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
  }

  public void drawTextCentered(String text, int x, int y, Font font, int color, int backColor)
  {
    this.graphics.setFont(font);
    this.graphics.setColor(backColor);
    // The box starts half the text width left of x to match HCENTER; text 40 pixels wide at x 88
    // gets a box from 68 to 108.
    this.graphics.fillRect(x - font.stringWidth(text) / 2, y, font.stringWidth(text), font.getHeight());
    this.graphics.setColor(color);
    graphics.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
  }

  public void drawClippedSprite(Bitmap bitmap, Rect rect, Point point)
  {
    Rect visible = new Rect();
    // rect is the on-screen destination and point the source offset inside the bitmap; nothing is
    // drawn when rect misses the canvas bounds.
    if(rect.intersect(this.getBounds(), visible))
    {
      // Clip size is the smaller of what remains of the bitmap past point (by
      // getWidth2/getHeight2) and the visible part of rect.
      int clipW = Math.min(bitmap.getWidth2() - point.x, visible.getWidth());
      int clipH = Math.min(bitmap.getHeight2() - point.y, visible.getHeight());
      int oldClipX = graphics.getClipX();
      int oldClipY = graphics.getClipY();
      int oldClipWidth = graphics.getClipWidth();
      int oldClipHeight = graphics.getClipHeight();
      graphics.setClip(visible.topLeft.x, visible.topLeft.y, clipW, clipH);
      // Shifting by point puts the bitmap pixel at point onto rect's top-left corner; the clip
      // hides everything else.
      graphics.drawImage(bitmap.image, rect.topLeft.x - point.x, rect.topLeft.y - point.y, Graphics.TOP | Graphics.LEFT);
      // Restoring the earlier clip keeps later drawing from being cut to this sprite's area.
      graphics.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }
  }

  public void drawSprite(Bitmap bitmap, Point point)
  {
    graphics.drawImage(bitmap.image, point.x, point.y, Graphics.TOP | Graphics.LEFT);
  }

  public void drawImageCentered(Image image)
  {
    graphics.drawImage(image, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
  }

  public void fillRect(Rect rect)
  {
    graphics.fillRect(rect.topLeft.x, rect.topLeft.y, rect.getWidth(), rect.getHeight());
  }

  public static int rgb(int r, int g, int b)
  {
    // Each channel is masked to 8 bits and packed as 0xRRGGBB; rgb(255,128,0) gives 16711680 +
    // 32768 + 0 = 16744448.
    return (r & 255) << 16 | (g & 255) << 8 | b & 255;
  }

  public void setCurrentColor(int color)
  {
    this.currentColor = color;
    // graphics is updated at once so fillRect and the line helpers pick up the color.
    graphics.setColor(this.currentColor);
  }

  public void setColorRgb(int r, int g, int b)
  {
    this.currentColor = rgb(r, g, b);
    graphics.setColor(this.currentColor);
  }

  public void setClearColor(int color)
  {
    this.clearColor = color;
  }

  public void reset()
  {
  }

  public void drawVerticalLine(int x, int y, int length)
  {
    this.fillRect(new Rect(x, y, 1, length));
  }

  /**
   * Takes y before x, unlike drawVerticalLine; both lines are 1-pixel-thick filled rectangles.
   */
  public void drawHorizontalLine(int y, int x, int length)
  {
    this.fillRect(new Rect(x, y, length, 1));
  }

  public void drawRectBorder(Rect rect)
  {
    this.drawVerticalLine(rect.topLeft.x, rect.topLeft.y, rect.getHeight() - 1);
    this.drawVerticalLine(rect.bottomRight.x - 1, rect.topLeft.y, rect.getHeight() - 1);
    this.drawHorizontalLine(rect.topLeft.y, rect.topLeft.x, rect.getWidth() - 1);
    this.drawHorizontalLine(rect.bottomRight.y - 1, rect.topLeft.x, rect.getWidth());
  }

  public void drawBevelBox(Rect rect, int red, int green, int blue, boolean sunken)
  {
    // The fill is inset by one pixel on every side so the edge lines sit around it.
    Rect inner = new Rect(rect.topLeft.x + 1, rect.topLeft.y + 1, rect.getWidth() - 2, rect.getHeight() - 2);
    int savedColor = this.currentColor;
    // Light shades add half of each channel, capped at 255, and dark shades halve it; red 100
    // gives 150 and 50, red 200 gives 255 and 100.
    int lightRed = Math.min(255, red + (red >> 1));
    int lightGreen = Math.min(255, green + (green >> 1));
    int lightBlue = Math.min(255, blue + (blue >> 1));
    int darkRed = red >> 1;
    int darkGreen = green >> 1;
    int darkBlue = blue >> 1;
    this.setColorRgb(red, green, blue);
    this.fillRect(inner);
    // Sunken draws the dark edges top and left and the light edges bottom and right; raised swaps
    // them.
    if(sunken)
    {
      this.setColorRgb(darkRed, darkGreen, darkBlue);
      this.drawHorizontalLine(rect.topLeft.y, rect.topLeft.x, rect.getWidth());
      this.drawVerticalLine(rect.topLeft.x, rect.topLeft.y, rect.getHeight());
      this.setColorRgb(lightRed, lightGreen, lightBlue);
      this.drawHorizontalLine(rect.bottomRight.y - 1, rect.topLeft.x, rect.getWidth());
      this.drawVerticalLine(rect.bottomRight.x - 1, rect.topLeft.y, rect.getHeight());
    } else
    {
      this.setColorRgb(lightRed, lightGreen, lightBlue);
      this.drawHorizontalLine(rect.topLeft.y, rect.topLeft.x, rect.getWidth());
      this.drawVerticalLine(rect.topLeft.x, rect.topLeft.y, rect.getHeight());
      this.setColorRgb(darkRed, darkGreen, darkBlue);
      this.drawHorizontalLine(rect.bottomRight.y - 1, rect.topLeft.x, rect.getWidth());
      this.drawVerticalLine(rect.bottomRight.x - 1, rect.topLeft.y, rect.getHeight());
    }
    this.setCurrentColor(savedColor);
  }

public void run() {
    // Runs a garbage collection on every frame, before the game tick.
    System.gc();
    midlet.tick();
    repaint();
    // callSerially runs this again after the pending repaint cycle, which forms the game loop on
    // the event thread.
    Display.getDisplay(midlet).callSerially(this);
}

public void paint(Graphics g) {

    if (useBuffer) {
        // The midlet draws into buffer through graphics, then the whole buffer is copied to the
        // screen.
        midlet.draw();
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    } else {
        // Without a buffer, graphics points at the screen only while the midlet draws.
        graphics = g;
        midlet.draw();
        graphics = null;
    }

    if (showControls) {
        // Resets the clip to the full canvas so the overlays draw regardless of clips left by
        // earlier drawing.
        g.setClip(0, 0, width, height);

        if (GameCanvas.showLeft) {
            g.drawImage(leftImage,
                width - 12,
                height - 13,
                Graphics.LEFT | Graphics.TOP);
        }

        if (GameCanvas.showRight) {
            g.drawImage(rightImage,
                1,
                height - 13,
                Graphics.LEFT | Graphics.TOP);
        }
    }
}


  public void keyPressed(int keyCode)
  {
    // While the splash is up, a key press only dismisses it and is not passed to the midlet.
    if (PunApp.splashActive) {
      PunApp.splashActive = false;
      return;
    }
    midlet.onKeyRelease(this.mapKeyCode(keyCode));
    midlet.isKeyDown(this.mapKeyCode(keyCode));
  }

  public void keyReleased(int keyCode)
  {
    midlet.onKeyPress(this.mapKeyCode(keyCode));
  }

  public void hideNotify()
  {
    paused = true;
    midlet.pauseApp();
  }

  public void showNotify()
  {
    // startApp runs only after a hideNotify, so the first showing does not start the midlet again;
    // a refused state change is ignored.
    if(paused)
    {
      paused = false;
      try
      {
        midlet.startApp();
      } catch(MIDletStateChangeException e) { }
    }
  }

  /**
   * Digits 1-9 map to themselves, 0 to 10, pound to 11, star or '+' to 12, -21 to 14 and -22 to
   * 13; up, down, left and right map to 15-18, FIRE shares 5 with key 5, and anything else gives
   * 0.
   */
  private int mapKeyCode(int key) {
    switch (key) {
        case Canvas.KEY_NUM0: return 10;
        case Canvas.KEY_NUM1: return 1;
        case Canvas.KEY_NUM2: return 2;
        case Canvas.KEY_NUM3: return 3;
        case Canvas.KEY_NUM4: return 4;
        case Canvas.KEY_NUM5: return 5;
        case Canvas.KEY_NUM6: return 6;
        case Canvas.KEY_NUM7: return 7;
        case Canvas.KEY_NUM8: return 8;
        case Canvas.KEY_NUM9: return 9;

        case Canvas.KEY_STAR:
        case '+': return 12;
        case Canvas.KEY_POUND: return 11;	

        case -21: return 14;
        // Gives -9999 instead of 13 when gameState is 8 and neither a cutscene nor the ending is
        // showing.
        case -22: if (PunApp.gameState == 8 && !Stage.cutscene && !Stage.endingShown) return -9999; else return 13;
        default:
            // Only keys with no direct case reach getGameAction, so a digit key that is also a
            // game action keeps its digit code.
            switch (getGameAction(key)) {
                case Canvas.UP: return 15;
                case Canvas.DOWN: return 16;
                case Canvas.LEFT: return 17;
                case Canvas.RIGHT: return 18;
                case Canvas.FIRE: return 5;
                default: return 0;
            }
    }
}
}
