/*
 * On key release, arrow and Enter keys only ever set flags true for other code to read, while F5
 * toggles and Escape leaves full screen through RunApp.
 */
package ds.visor;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class Control extends KeyAdapter {
	//bool attribs for reaction with keys
	boolean left = false;
	boolean right = false;
	boolean enter = false;
	
	@Override
	public void keyReleased(KeyEvent evt){
		if(evt.getKeyCode() == KeyEvent.VK_LEFT){
			left = true;
		}
		if(evt.getKeyCode() == KeyEvent.VK_RIGHT){
			right = true;
		}
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			enter = true;
		}
		
		if(evt.getKeyCode() == KeyEvent.VK_F5){
			RunApp.switchScreenMode();
		}
		if(evt.getKeyCode() == KeyEvent.VK_ESCAPE){
			RunApp.leaveFullScreen();
		}
	}
}
