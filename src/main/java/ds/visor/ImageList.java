package ds.visor;

import com.kitfox.svg.SVGDiagram;
import com.kitfox.svg.SVGUniverse;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Iterator;

import java2s.image.GifDecoder;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Sorted image files of one directory. Single images are reached through pos and thumbnails in
 * pages of nine through page. Both wrap around at the ends.
 */
class ImageList {
	/*
	 * a formats list, used for filtering the images that the application
	 * can open
	 */
	static final String[] exts = {"jpg", "png", "bmp", "gif", "svg", "svgz"};
	
	Visor visor;
	
	File root; // the root dir
	File[] imgs; // array with image files
	
	// image list size
	int size;
	
	// "virtual" pos attrib, used for define the actual image
	int pos;
	
	// "virtual" page attrib, used for define the actual page
	int page;
	
	// nr of pages
	int pages;
	/**
	 * Page length and the number of thumbnails done in the current loadPage call.
	 */
	int toload = 1;
	int loaded = 0;
	
	int[] pageformats;

	// basic constructor
	protected ImageList(final Visor visor) {
		root = null;
		imgs = null;
		size = 0;
		pages = 0;
		pos = 0;
		page = 0;
		this.visor  = visor;
	}

	// secondary constructor
	protected ImageList(final Visor visor, File path, File[] files) {
		this(visor);
		root = path;
		imgs = files;
		
		size = files.length;
		if(size > 0){
			// Rounds up to whole pages: 9 files give 1 page, 10 give 2 and 18 give 2.
			pages = ((size - 1) / 9) + 1;
		}else{
			pages = 0;
		}
		pos = 0;
		page = 0;
	}

	public static ImageList obtainFor(final Visor visor, File path){
		ImageList list;
		
		if(path.isDirectory()){
			//for image filtering at filelisting to filter the input dir
			ImageFileFilter filter = new ImageFileFilter(exts);
			
			File[] files = path.listFiles(filter);
			//listFiles gives no set order: sorted, so focus can search the list
			Arrays.sort(files);
			list = new ImageList(visor, path, files);
		}else{
			// A path that is not a directory gives an empty list whose imgs is null.
			list = new ImageList(visor);
		}
		
		return list;
	}

	// moves the cursor to the given file
	public void focus(File in) {
		// Needs imgs sorted. A file not in the list makes pos negative.
		pos = Arrays.binarySearch(imgs, in);
		
	}

	public Image getFirst() {
		Image img = null;

		// if the list has not any image on it return null
		if (size > 0) {

			// else focus the pos to the image 0
			pos = 0;

			img = obtainImage(pos);
		}

		return img;
	}
	
	public File firstFile(){
		File img = null;

		// if the list has not any image on it return null
		if (size > 0) {

			// else focus the pos to the image 0
			pos = 0;

			img = imgs[0];
		}

		return img;
	}
	
	public Image[] firstPage(){
		return loadPage(0);
	}

	// allows to use the images as a
	// cyclic list
	public Image getNext() {

		if (pos >= size - 1) {
			// if cursor are over list size set it to first position
			pos = 0;
		} else {
			// else sum one
			pos++;
		}
		// return the image at selected pos
		return obtainImage(pos);
	}
	
	public File nextFile(){
		if (pos >= size - 1) {
			// if cursor are over list size set it to first position
			pos = 0;
		} else {
			// else sum one
			pos++;
		}
		// return the image at selected pos
		return imgs[pos];
	}
	
	public Image[] nextPage(){
		if (page >= pages - 1) {
			// if cursor are over list size set it to first position
			page = 0;
		} else {
			// else sum one
			page++;
		}

		return loadPage(page);
	}

	// allows use the list as cyclic
	public Image getPrev() {

		if (pos <= 0) {
			// if cursor are at the start set it to last position
			pos = size - 1;
		} else {
			// else subtract one
			pos--;
		}
		return obtainImage(pos);
	}
	
	public File prevFile(){
		if (pos <= 0) {
			// if cursor are at the start set it to last position
			pos = size - 1;
		} else {
			// else subtract one
			pos--;
		}
		return imgs[pos];
	}
	
	public Image[] prevPage(){
		if (page <= 0) {
			// if cursor are at the start set it to last position
			page = pages - 1;
		} else {
			// else subtract one
			page--;
		}
		
		return loadPage(page);
	}
	
	public File getFile(int pos){
		return imgs[pos];
	}
	
	public File[] getSubList(final int startpos, final int endpos){
		// Both bounds are inclusive, so 2 to 4 gives 3 files.
		File[] array = new File[endpos - startpos + 1];
		System.arraycopy(imgs, startpos, array, 0, array.length);
		return array;
	}

	public int getSize() {

		return size;
	}
	public int getPages(){
		return pages;
	}
	
	public boolean isEmpty(){
		return (size == 0);
	}
	
	/**
	 * pos indexes the current page, not the whole list.
	 */
	public String getFormatFor(final int pos){
		return exts[pageformats[pos]];
	}
	
	// loads the image at the given position, or returns null if its file
	// no longer exists
	protected Image obtainImage(int pos) {
		// only load the image if the file still exists
		if (imgs[pos].exists()) {
			Image img;
			
			String lowerName = imgs[pos].getName().toLowerCase();
			// SVG is rendered at its declared size. On any failure it falls back to the Toolkit
			// loader.
			if(lowerName.endsWith(".svg") || lowerName.endsWith(".svgz")){
				try{
					SVGUniverse univ = new SVGUniverse();
					final URI svgUri = univ.loadSVG(new FileInputStream(imgs[pos]), imgs[pos].getName());

					final SVGDiagram diagram = univ.getDiagram(svgUri);
					final BufferedImage buf = new BufferedImage((int)diagram.getWidth(), (int)diagram.getHeight(), BufferedImage.TYPE_INT_ARGB);
					final Graphics2D graphics = buf.createGraphics();
					graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					
					diagram.render(graphics);

					return buf;
				}catch(Exception ex){
					img = Toolkit.getDefaultToolkit().getImage(imgs[pos].getAbsolutePath());
				}
			}else{
				if(lowerName.endsWith(".bmp")){
					try{
						img = ImageIO.read(imgs[pos]);
					}catch(Exception ex){
						ex.printStackTrace();
						img = null;
					}
				}else{
					img = Toolkit.getDefaultToolkit().getImage(
							imgs[pos].getAbsolutePath());
				}
			}
			
			// Toolkit images load asynchronously. This blocks until the pixels are ready, so the
			// width and height are known.
			img = load(img);
			
			return img;
		}else{
			return null;
		}
	}
	
	private Image load(final Image img){
		// MediaTracker needs a component, so a throwaway one is used. An interrupt is ignored and
		// the image is returned as it is.
		MediaTracker tracker = new MediaTracker(new JComponent(){});
		tracker.addImage(img, 0);
		try{
			tracker.waitForID(0);
		}catch(Exception ex){
		}
		
		return img;
	}
	
	protected Image[] loadPage(int index){
		
		if(index > getPages()){
			throw new ArrayIndexOutOfBoundsException("Page index over the limits!");
		}
		
		// Nine per page, with the last page holding the rest. For 20 files, page 2 gets 2 images.
		toload = size - (index * 9);
		toload = (toload > 9) ? 9 : toload;
		
		visor.thumbs = new Image[toload];
		pageformats = new int[toload];
		
		loaded = 0;
		while(loaded < toload){
			if(loaded > toload){
				loaded = 0;
			}
			
			String path = imgs[(index * 9) + loaded].getAbsolutePath();
			String name = imgs[(index * 9) + loaded].getName().toLowerCase();
			
			Image img = null, tmp;
			
			// The GIF decoder's preview reads the first frame only.
			if(name.endsWith(".gif")){
				//Try to load the image from GIF thumbnail loader
				try{
					final GifDecoder decoder = new GifDecoder();
					decoder.readPreview(path);
					tmp = decoder.getFrame(0);
				}catch(Exception ex){
					tmp = null;
				}
			}else if(name.endsWith(".svg") || name.endsWith(".svgz")){
				//Try to load the image as SVG image
				try{
					SVGUniverse univ = new SVGUniverse();
					final URI svgUri = univ.loadSVG(new FileInputStream(imgs[(index * 9) + loaded]), imgs[(index * 9) + loaded].getName());
					
					final SVGDiagram diagram = univ.getDiagram(svgUri);
					int imgw = (int)diagram.getWidth();
					int imgh = (int)diagram.getHeight();
					
					int pw, ph;
					// The longer side becomes 400 and the other keeps the aspect ratio, so 800x600
					// gives 400x300.
					if(imgw > imgh){
						pw = 400;
						ph = (int)(imgh * ((float)pw / imgw));
					}else{
						ph = 400;
						pw = (int)(imgw * ((float)ph / imgh));
					}
					
					
					final BufferedImage buf = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);

					final Graphics2D graphics = buf.createGraphics();
					graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					
					final float[] prop = new float[]{
						(float)pw / ph,
						(float)imgw / imgh
					};
					final float scale;
					// Fits by width when the source is wider than the target, else by height, so
					// the drawing stays inside buf.
					if(prop[1] > prop[0]){
						scale = (float)pw / imgw;
					}else{
						scale = (float)ph / imgh;
					}
					graphics.scale(scale, scale);
					
					diagram.render(graphics);
					
					img = buf;
				}catch(Exception ex){
					ex.printStackTrace();
					
					img = null;
				}
				
				// Keeps the SVG out of the raster rescaling below.
				tmp = null;
			}else{
				if(name.endsWith(".bmp")){
					try{
						tmp = ImageIO.read(imgs[(index * 9) + loaded]);
					}catch(Exception ex){
						ex.printStackTrace();
						tmp = null;
					}
				}else if(visor.cacheEnabled){
					// With the cache on, the full image is loaded through ImageIcon.
					tmp = new ImageIcon(path).getImage();
				}else{
					/*
					 * Try to load only the main frame image (useful for multi-frames 
					 * images like GIF or albums)
					 */
					tmp = null;
					try{
						ImageInputStream iis = ImageIO.createImageInputStream(imgs[(index * 9) + loaded]);
				
						Iterator iter = ImageIO.getImageReaders(iis);
						
						boolean done = false;
						while(iter.hasNext() && !done){
							try{
								ImageReader reader = (ImageReader)iter.next();
								// Forward-only seeking, with metadata kept.
								reader.setInput(iis, true, false);
								
								int maxDimension = 250;
								int width = reader.getWidth(0);
								int height = reader.getHeight(0);
								
								ImageReadParam param = null;
								if(width > maxDimension || height > maxDimension){

									// Takes every sub-th pixel. For a 3000 px side, sub =
									// ceil(3000/250/3) = 4, which decodes 750 px. For 600 px, sub
									// is 1 and no subsampling is done.
									int sub =  (int)(Math.ceil((double)Math.max(width, height) / maxDimension / 3)); //Subsample so the decoded image stays within three times the max dimension
									if(sub > 1){
										param = reader.getDefaultReadParam();
										param.setSourceSubsampling(sub, sub, 0, 0);
									}
								}
								
								// Goes straight into img while tmp stays null, so this image skips
								// the 400 px rescale below and keeps its decoded size.
								img = reader.read(0, param);
								
								reader.dispose();
								
								done = true;
							}catch(Exception ex){
								// A reader that fails lets the next reader for the stream try.
								ex.printStackTrace();
							}
						}	
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
			
			// Same 400 px fit as for SVG, so 1024x768 gives 400x300.
			if(tmp != null){
				//Scale the loaded image down to a thumbnail
				final int imgw = tmp.getWidth(null);
				final int imgh = tmp.getHeight(null);
				
				int pw, ph;
				if(imgw > imgh){
					pw = 400;
					ph = (int)(imgh * ((float)pw / imgw));
				}else{
					ph = 400;
					pw = (int)(imgw * ((float)ph / imgh));
				}
				
				final BufferedImage buf = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_ARGB);
				final Graphics2D graphics = buf.createGraphics();
				graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				graphics.drawImage(tmp, 0, 0, pw, ph, null);
				
				img = buf;
				
				// Frees the decoded pixels. This is skipped with the cache on, so the cached image
				// stays usable.
				if(!visor.cacheEnabled) tmp.flush();
			}
			
			visor.thumbs[loaded] = img;
			
			// The suffixes are tested without the dot. "svgz" does not end in "svg", so the order
			// holds. jpg falls through to 0.
			if(name.endsWith("png")){
				pageformats[loaded] = 1;
			}else if(name.endsWith("bmp")){
				pageformats[loaded] = 2;
			}else if(name.endsWith("gif")){
				pageformats[loaded] = 3;
			}else if(name.endsWith("svg")){
				pageformats[loaded] = 4;
			}else if(name.endsWith("svgz")){
				pageformats[loaded] = 5;
			}else{
				pageformats[loaded] = 0;
			}
			loaded++;
		}
		// Asks for a collection after many large temporary images.
		System.gc();
		return visor.thumbs;
	}
	
	public void copy(int pos, File targetpath) throws Exception{
		File sourceFile = new File(imgs[pos].getAbsolutePath());
		if(!sourceFile.exists()){
			throw new FileNotFoundException();
		}
		File destFile = new File(targetpath.getAbsolutePath() + "/" + sourceFile.getName());
		
		FileInputStream in = null;
		FileOutputStream out = null;
		
		// Never overwrites. An existing target raises an exception before anything is opened.
		if(!destFile.exists()){
			destFile.createNewFile();
		
			try{
				in = new FileInputStream(sourceFile);
				out = new FileOutputStream(destFile);
				byte[] buffer = new byte[0x8000];
				int b;
				while((b = in.read(buffer)) != -1){
					out.write(buffer, 0, b);
				}
			}finally{
				if(in != null) in.close();
				if(out != null) out.close();
			}
		}else{
			throw new Exception("File already exists");
		}
	}
	
	public void renameImage(int pos, String newname) throws Exception{
		// Keeps the old extension, lowercased.
		newname += imgs[pos].getName().substring(imgs[pos].getName().lastIndexOf('.')).toLowerCase();
		
		File targetFile = new File(imgs[pos].getAbsolutePath());
		if(!targetFile.exists()){
			throw new FileNotFoundException();
		}
		File newFile = new File(imgs[pos].getParent() + "/" + newname);
		
		if(!newFile.exists()){
			if(!targetFile.renameTo(newFile)){
				throw new Exception("Renaming failed");
			}
			
			// Replaced in place without re-sorting, while focus relies on sorted order.
			imgs[pos] = new File(newFile.getAbsolutePath());
		}else{
			throw new Exception("Dest file already exists");
		}
	}
	
	public void deleteImage(int pos) throws Exception{
		File targetFile = new File(imgs[pos].getAbsolutePath());
		if(!targetFile.exists()){
			throw new FileNotFoundException();
		}
		
		if(targetFile.delete()){
			// Re-lists from disk after the delete. page is clamped to the last remaining page, but
			// never below 0, and pos goes back to the first image.
			ImageList newlist = ImageList.obtainFor(visor, root);
			this.imgs = newlist.imgs;
			this.pages = newlist.pages;
			this.size = newlist.size;
			
			if(this.page >= newlist.pages){
				this.page = newlist.pages - 1;
				if(this.page < 0) this.page = 0;
			}
			this.pos = 0;
		}else{
			throw new Exception("Deleting failed");
		}
	}
}
