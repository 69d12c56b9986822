import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager {

    private String text;
    private char[] chars = null;
    public Rect bounds;
    private TextRenderer fontMetrics = null;

    public int borderColor;
    public int alpha;
    public int scrollOffset = 0;
    public int topLine = 0;
    public static int scrollRange = 0;
    public int width;
    private int maxTop = 0;
    private int charWidth;
    public int padding;
    /**
     * Static, so every pager shares one list; wrapText empties it first.
     */
    public static Vector lines = new Vector();
    
    private int lineTotal = 0;
    private int firstVisible = 0;

    // create a list, wrapping each line so its in the boundary
    public TextPager() {
        bounds = new Rect(0, 0, 0, 0);
        alpha = 0;
        padding = 5;
        borderColor = 0x808080;
        width = 0;
    }
    
    //initialize wrapping text
    public int init(String unformattedText, TextRenderer metrics) {
        text = null;
        chars = null;
        fontMetrics = metrics;
        charWidth = fontMetrics.textWidth("ABCWabcw.'0123") / 14;
        text = unformattedText;
        chars = text.toCharArray();
        
        return 0;
    }
    
    //Wraps Text to a Vector; every character is counted 12 pixels wide, a '\\' starts a new line
    public int wrapText(String untwrapt, Font font, int width) {
        String temp = "";
        int x_offset = 12; // width counted per character
        
        // Clear Vector containing wrapped lines
        if (lines.size() > 0) {
            lines.removeAllElements();
        }
        
        int linesStored = 0;
        width -= 8;
        while (untwrapt.length() > 0) {
            int x_space = 0;
            int offset = 0;
            int lenth = untwrapt.length();
            
            while (x_space < width) {   
                if (offset == lenth)
                	break;
                if (untwrapt.charAt(offset) == '\\')
                    break;
                offset++;
                x_space += x_offset;
            }
            // the rest fits: it is the last line
            if (offset == lenth) {
                lines.addElement(untwrapt);
                linesStored++;
                return linesStored;
            }

            int full = offset;
            // step back to a space or line break
            while (offset > 0) {
                char cha = untwrapt.charAt(offset);
                if (cha == ' ' || cha == '\\') {
                    break;
                } else {
                    offset--;
                }
            }

            // A run with no space or break mark is cut where the line is full, and nothing is skipped.
            int skip = 1;
            if (offset == 0 && full > 0) {
                offset = full;
                skip = 0;
            }

            if (offset != 0) {
                String str = untwrapt.substring(0, offset);
                lines.addElement(str);
            }
            linesStored++;
            // The skip of 1 passes over the space or '\\' at the break.
            untwrapt = untwrapt.substring(offset + skip);
        }
        return linesStored;
    }
    // draw the text in the boundary
    public void draw(GameCanvas canvas, Font fnt) {
        int x = bounds.topLeft.x;
        int y = bounds.topLeft.y;
        int availableWidth = bounds.getWidth() - padding - 1;
        if (padding % 2 != 0) { padding--; }
                
        //clip rectangle
        Graphics g = canvas.getGraphics();
        // Clips to the text area below the 19 px panel Stage draws.
        g.setClip(2, 19, 176, 204);

        String text = "";
        
        // drawing
        for (int i = 0; i < lines.size(); i++) {
        	text = "";
            text += lines.elementAt(i);
            // The 18 px line pitch matches the scroll step in handleKey.
            fontMetrics.drawTextShadow(canvas, text, canvas.width / 2, y+i*18 + 19 -scrollOffset , Menu.plainFont,
                    0xffffff, 0);
        }
        g.setClip(0, 0, 176, 204);
        drawScrollbar(canvas);
    }

    public boolean isPersistent() {
        return true;
    }

    public boolean handleKey(int key) {
        switch (key) {
        case 2:
        case 15:
            // Scrolls back one line only if one has been scrolled, and gives the line back to
            // scrollRange.
            if (scrollOffset >= 18) {
            	scrollOffset -= 18;
            	if (topLine > 0){
            		topLine--;
            	}
            	scrollRange++;
            }
            
            if (firstVisible > 0) { firstVisible--; }
            return true;
        case 8:
        case 16:
            // Scrolls only while lines remain below the view; scrollRange starts at lineCount -
            // 10.
            if (scrollRange > 0) {
            	topLine++;
            	scrollOffset += 18;
            	scrollRange--;
            }

            if ((lineTotal - firstVisible) > maxTop) { firstVisible++; }
            return true;
        default:
            return false;
        }
    }

    // move back to the start
    public void reset() {
        firstVisible = 0;
    }

    private void drawScrollbar(GameCanvas cnv) {
    	if (Stage.lineCount > 10){
    		Graphics g = cnv.getGraphics();
    		g.setColor(0xffffff);
    		g.fillRect(170, 17, 1, 190);
    		g.setColor(0x808080);
    		// With 20 lines the thumb is 188 * 10 / 20 = 94 px and moves (188 - 94) / 10 = 9 px
    		// per line. The lineCount > 10 test keeps the divisor above 0.
    		int scroll_size = 188*10/Stage.lineCount;
    		int y_inc = (188 - scroll_size) / (Stage.lineCount-10);
    		// at the bottom the thumb sits at the end of the track
    		if (scrollRange == 0 && topLine > 0){
    			// With 20 lines, stepping would put the last thumb at 17 + 90 = 107; pinning puts
    			// it at 114.
    			g.fillRect(171, 208 - scroll_size, 4, scroll_size);
    		}else {
    			g.fillRect(171, 17 + y_inc * topLine, 4, scroll_size);
    		}
    	}
    }

}
