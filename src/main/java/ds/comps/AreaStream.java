/*
 * Redirects text written to it into a Swing text area, clearing the area on the first array write
 * and tracking through a flag whether output arrived since markAsSeen.
 */
package ds.comps;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JTextArea;

public class AreaStream extends OutputStream {
	boolean initialized = false;
	boolean lastCR = false;
	
	private JTextArea area;
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if(!initialized){
			area.setText("");
			initialized = true;
		}
		
		String str = new String(b, off, len);
		StringBuffer buf = new StringBuffer(len);
		while(str != null && str.length() > 0){
			if(lastCR && str.charAt(0) == '\n'){
				str = str.substring(1);
			}
			lastCR = false;
			
			//Converts all \r char into \n
			int cRIndex = str.indexOf('\r');
			// Each '\r' becomes '\n' and a '\n' directly after it is skipped, so "a\r\nb" becomes
			// "a\nb"; lastCR carries this across calls.
			if (cRIndex >= 0) {
                buf.append(str.substring(0, cRIndex));
                buf.append("\n");
                str = str.substring(cRIndex + 1);
                lastCR = true;
            }else{
            	buf.append(str);
            	str = null;
            }
		}
		area.append(buf.toString());
		
		seen = false;
	}
	@Override
	public void flush(){
		
	}
	@Override
	public void close(){
		
	}
	
	public AreaStream(JTextArea area){
		this.area = area;
	}
	
	@Override
	public void write(int b) throws IOException {
		area.append(new String(Character.toChars(b)));
		
		seen = false;
	}

	
	
	/**
	 * False after any write, and true again only from the constructor value or markAsSeen.
	 */
	boolean seen = true;
	public boolean isSeen(){
		return seen;
	}
	public void markAsSeen(){
		seen = true;
	}
}
