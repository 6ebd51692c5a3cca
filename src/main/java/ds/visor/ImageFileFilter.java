package ds.visor;

import java.io.File;
import java.io.FileFilter;

//Accepts only the files whose extension, in any case, is one of the given formats
class ImageFileFilter implements FileFilter {
	String[] exts;
	
	/**
	 * The formats are matched against a lowercased name, so any format given with capitals never
	 * matches.
	 */
	protected ImageFileFilter(final String[] exts) {
		this.exts = exts;
	}
	
	public boolean accept(File file) {
		if(!file.isFile()){
			return false;
		}
		String name = file.getName().toLowerCase();
		for(String ext : exts){
			if(name.endsWith("." + ext)){
				return true;
			}
		}
		return false;
	}
}
