/*
 * Paints a paged scroll bar with Graphics and turns mouse state into a page choice. Each draw call
 * fills the track and then does one of two things: while the mouse is pressed over the bar, it
 * highlights the segment under the pointer and shows a page label bubble; otherwise it marks the
 * current page. A page is picked on release. Because prevpressed carries the previous call's
 * mousedown, draw must be called once per frame on the same instance.
 */
package ds.visor;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;

public class ScrollBar {
    /**
     * Holds the mousedown value from the last draw call. A press followed by a release over the
     * bar picks a page.
     */
    boolean prevpressed = false;
    boolean mouseover = false;
    
    public ScrollBar() {
        prevpressed = false;
        mouseover = false;
    }
    
    // Draws the bar and returns the page released on, or -1 if none was picked.
    public int draw(Graphics rd, int x, int y, int w, int h, int pages,
            int current, int mx, int my, boolean mousedown, boolean focusused) {
        int pos = -1;
        // These give the segment width and the hovered index. For example, w=200 and pages=4 give
        // bw=50, and mx=x+120 gives cursor 2, labelled "3/4".
        float bw = (float)w / pages;
        int cursor = (int)((mx - x) / bw);
        mouseover = mx >= x && mx <= x + w && my >= y && my <= y + h;
        
        rd.setColor(new Color(20, 20, 20, 100));
        rd.fillRoundRect(x, y, w, h, 3, 3);
        rd.setColor(new Color(250, 250, 250, (mouseover && !focusused) ? 150 : 50));
        rd.drawRoundRect(x, y, w - 1, h - 1, 3, 3);
        
        // When focusused is true, the press highlight, the brighter outline and selection are all
        // turned off.
        if (mouseover && (mousedown || prevpressed) && !focusused) {
            rd.setColor(new Color(0x4ABEF7));
            rd.fillRoundRect(x + (int)(bw * cursor) + 1, y + 1, (int)bw - 1,
                    h - 2, 3, 3);
            
            rd.setColor(new Color(20, 20, 20, 100));
            String str = (cursor + 1) + "/" + pages;
            FontMetrics ftm = rd.getFontMetrics();
            int msgw = 10 + ftm.stringWidth(str);
            int msgpos = x + (int)(bw * cursor) + 1 + (int)(bw / 2.0f);
            Polygon pol = new Polygon();
            pol.addPoint(msgpos, y - 1);
            pol.addPoint(msgpos - 3, y - 5);
            pol.addPoint(msgpos + 3, y - 5);
            rd.fillPolygon(pol);
            // The arrow is added before clamping so it still points at the hovered segment. The
            // bubble is then clamped to stay within the bar's horizontal span.
            if (msgpos < x + msgw / 2)
                msgpos = x + msgw / 2;
            if (msgpos > x + w - msgw / 2)
                msgpos = x + w - msgw / 2;
            rd.fillRoundRect(msgpos - msgw / 2, y - 29, msgw, 24, 8, 8);
            rd.setColor(new Color(250, 250, 250));
            rd.drawString(str, msgpos - (msgw - 10) / 2, y - 12);
        } else {
            rd.setColor(new Color(250, 250, 250, (mouseover && !focusused) ? 250 : 50));
            rd.fillRoundRect(x + (int)(bw * current) + 1, y + 1, (int)bw - 1,
                    h - 2, 3, 3);
        }
        
        // A page is chosen only on the frame where the button goes from pressed to released while
        // the pointer is over the bar.
        if (mouseover && prevpressed && !mousedown && !focusused) {
            pos = cursor;
        }
        
        prevpressed = mousedown;
        
        return pos;
    }
}
