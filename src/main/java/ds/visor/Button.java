/*
 * Draws a button with plain Graphics calls each time drawButton runs and detects clicks without
 * listeners: a press inside the bounds is remembered, and the first later call with the pointer
 * inside and released returns true; leaving the bounds or disabling forgets it.
 */
package ds.visor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class Button {
	Graphics canvas;
	FontMetrics metrics;

	boolean prevPressed = false;
	
	private void useFont(Font f){
		canvas.setFont(f);
		metrics = canvas.getFontMetrics();
	}

	public boolean drawButton(Graphics g, String text, int x, int y, int w, int h, boolean enabled, int mousex, int mousey, boolean mousepressed, boolean ignoreMouse){
		//true when the button is released after being pressed (a click)
		boolean res = false;
		
		canvas = g;
		metrics = canvas.getFontMetrics();
		
		useFont(new Font("Verdana", Font.PLAIN, 12));
		
		if(enabled){
			// Hit test covers x to x + w - 1 and y to y + h - 1; ignoreMouse makes it draw as not
			// hovered.
			if(mousex >= x && mousex < x + w && mousey >= y && mousey < y + h && !ignoreMouse){
				if(mousepressed){
					canvas.setColor(new Color(50, 50, 50));
					canvas.fillRect(x + 2, y + 2, w - 5, h - 5);
					
					canvas.setColor(new Color(30, 30, 30));
					canvas.fillRect(x + 2, y + 2, w - 5, 2);
					canvas.fillRect(x + 2, y + 2, 2, h - 5);
					
					prevPressed = true;
				}else{
					canvas.setColor(new Color(90, 90, 90));
					canvas.fillRect(x + 2, y + 2, w - 5, h - 5);
					
					if(prevPressed){
						res = true;
						prevPressed = false;
					}
				}
				
				canvas.setColor(new Color(74, 190, 247, 180));
				canvas.drawRect(x + 1, y + 1, w - 3, h - 3);
				canvas.setColor(new Color(74, 190, 247, 60));
				canvas.drawRect(x, y, w - 1, h - 1);
			}else{
				canvas.setColor(new Color(60, 60, 60));
				canvas.fillRect(x + 2, y + 2, w - 5, h - 5);
				
				prevPressed = false;
			}
		}else{
			canvas.setColor(new Color(130, 130, 130, 100));
			canvas.fillRect(x + 2, y + 2, w - 5, h - 5);
			
			prevPressed = false;
		}
		
		canvas.setColor(new Color(30, 30, 30));
		canvas.drawRect(x + 2, y + 2, w - 5, h - 5);
		canvas.setColor(new Color(250, 250, 250));
		// Centering example: x 10, w 100 and a 40-pixel string start at 10 + 50 - 20 - 1 = 39; the
		// baseline sits half the font size below the middle, less 2.
		canvas.drawString(text, (x + w / 2) - (metrics.stringWidth(text) / 2) - 1, (y + h / 2)
				+ (int)canvas.getFont().getSize2D() / 2 - 2);
		
		return res;
	}
}
