/*
 * Stand-in for FM Software's GifDecoder (java2s.image.GifDecoder), which no
 * registry serves under this package. It keeps only the members that
 * ImageList calls and hands the decoding on to the same decoder as served
 * by com.madgag:animated-gif-lib (com.madgag.gif.fmsware.GifDecoder).
 */
package java2s.image;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifDecoder {
	private final com.madgag.gif.fmsware.GifDecoder decoder = new com.madgag.gif.fmsware.GifDecoder();
	
	//Reads the GIF file at the given path, as given (the decoder buffers the stream), and returns its status
	public int readPreview(String path) throws IOException {
		try(InputStream in = new FileInputStream(path)){
			return decoder.read(in);
		}
	}
	
	//Returns the frame at the given index, or null if there is none
	public BufferedImage getFrame(int n) {
		return decoder.getFrame(n);
	}
}
