/*
 * Contract for text drawers that measure strings, draw them plain or shadowed onto a GameCanvas,
 * and report line count and height.
 */
import javax.microedition.lcdui.Font;

public interface TextRenderer
{

  public abstract int textWidth(String text);

  public abstract int drawText(GameCanvas canvas, String text, int x, int y, Font font, int color, int backColor);

  public abstract int drawTextShadow(GameCanvas canvas, String text, int x, int y, Font font, int color, int backColor);

    public abstract int getLineCount();
    public abstract int getLineHeight();
  
}
