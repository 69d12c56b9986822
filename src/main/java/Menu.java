import javax.microedition.lcdui.Font;

/**
 * A list of items, each drawn with its bottom left at its point, and the icon beside the selected
 * one. handleKey moves on 15 (up) and 16 (down) and returns the selected item's id on 5 or 13.
 */
public class Menu
{
  public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public Bitmap icon;
  public boolean wrap;
  public int selected;
  private String[] texts;
  private Point[] points;
  private int[] ids;
  private int count;
  private TextRenderer font;

  public void setup(int size, TextRenderer font)
  {
    this.texts = new String[size];
    this.points = new Point[size];
    this.ids = new int[size];
    this.count = 0;
    this.selected = 0;
    this.font = font;
  }

  public void addItem(String text, Point point, int id)
  {
    this.texts[this.count] = text;
    this.points[this.count] = point;
    this.ids[this.count] = id;
    this.count++;
  }

  public void paint(GameCanvas canvas)
  {
    int height = plainFont.getHeight();
    for (int i = 0; i < this.count; i++)
    {
      Point p = this.points[i];
      this.font.drawText(canvas, this.texts[i], p.x, p.y - height, plainFont, 0xffffff, 0);
      if (i == this.selected) {
        canvas.drawSprite(this.icon, new Point(p.x - this.icon.getWidth2() - 1, p.y - (height + this.icon.getHeight2()) / 2));
      }
    }
  }

  // Returns the selected item's id on select, else -1.
  public int handleKey(int key)
  {
    switch (key)
    {
      case 15:
        if (this.selected > 0) {
          this.selected--;
        } else if (this.wrap) {
          this.selected = this.count - 1;
        }
        break;
      case 16:
        if (this.selected < this.count - 1) {
          this.selected++;
        } else if (this.wrap) {
          this.selected = 0;
        }
        break;
      case 5:
      case 13:
        return this.ids[this.selected];
      default:
        break;
    }
    return -1;
  }
}
