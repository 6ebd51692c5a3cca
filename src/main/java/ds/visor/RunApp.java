package ds.visor;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/*
 * Serves the frames to draw the visor, here is where the program starts
 */
public class RunApp {
	
	//The JFrame to draw the visor app
	static JFrame frame;
	/**
	 * Undecorated full-screen frame. The visor panel is moved between the two frames, because a
	 * component has only one parent.
	 */
	static JFrame bigframe;
	
	static Visor visor;
	
	static ArrayList<Image> winicons;
	
	static Rectangle frameBounds;
	
	static boolean onFullScreen = false;
	
	//The main method
	public static void main(String[] args){
		//Sets the look and feel of the controls
	    try {
	        // Uses the Windows look and feel when it is installed. Otherwise the default stays,
	        // and a failure is only logged.
	        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
	            if ("Windows".equals(info.getName())) {
	                UIManager.setLookAndFeel(info.getClassName());
	                break;
	            }
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
		
		//Creates the windowed and the full screen frames
		frame = new JFrame("DS Image Visor");
		bigframe = new JFrame("DS Image Visor");
		bigframe.setUndecorated(true);
	
		//Creates the visor object
		visor = new Visor();
		
		//Sets the close operation to DO_NOTHING_ON_CLOSE and checks the close event manually
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		bigframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		frame.setContentPane(visor);
		visor.requestFocusInWindow();
		frame.setMinimumSize(new Dimension(500, 350));
		frame.setIconImages(getWindowIcons());
		bigframe.setIconImages(getWindowIcons());
		frame.setLocationRelativeTo(null);
		
		// Closing either frame stops the visor, disposes both frames and exits.
		WindowAdapter closeop = new WindowAdapter(){
			public void windowClosing(WindowEvent evt){
				//Ends visor cyclic tasks
				visor.stop();
				
				//Disposes window box
				frame.dispose();
				bigframe.dispose();
				
				//Exits the visor
				System.exit(0);
			}
		};
		frame.addWindowListener(closeop);
		bigframe.addWindowListener(closeop);
		
		//Used for open an input file or dir from console arguments
		if(args.length >= 2){
			if(args[0].equals("-img")){
				visor.openImg(new File(args[1]));
			}
			if(args[0].equals("-fold")){
				visor.openDir(new File(args[1]));
			}
		}
		
		visor.start();
		frame.setVisible(true);
	}
	
	private static ArrayList<Image> getWindowIcons(){
		if(winicons == null){
			winicons = new ArrayList<Image>();
			// Loads icon1.png and icon2.png beside this class. The list is cached so both frames
			// share it.
			for(int i = 1; i <= 2; i++){
				ImageIcon icon = new ImageIcon(RunApp.class.getResource("icon" + i + ".png"));
				winicons.add(icon.getImage());
			}
		}
		
		return winicons;
	}
	
	public static void goFullScreen(){
		// onFullScreen prevents entering twice. It is set only once the switch has succeeded.
		if(!onFullScreen){
			try{
				frame.setVisible(false);
				
				bigframe.setContentPane(visor);
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				// Covers the whole default screen and stays above other windows.
				bigframe.setBounds(0, 0, screen.width, screen.height);
				bigframe.setAlwaysOnTop(true);
				bigframe.setVisible(true);
				
				onFullScreen = true;
			}catch(Exception ex){
				ex.printStackTrace(System.out);
			}
		}
	}
	public static void leaveFullScreen(){
		if(onFullScreen){
			bigframe.setVisible(false);
			// Takes the visor panel back from the full-screen frame.
			frame.setContentPane(visor);
			frame.setVisible(true);
			
			onFullScreen = false;
		}
	}
	public static void switchScreenMode(){
		if(onFullScreen){
			leaveFullScreen();
		}else{
			goFullScreen();
		}
	}
}
