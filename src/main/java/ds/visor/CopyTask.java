/*
 * Copies a batch of files into one folder, publishing a 0-to-1 progress value and reporting the
 * outcome through the visor's message dialog. Copying stops at the first failure; files already
 * copied stay in place.
 */
package ds.visor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.AccessDeniedException;

public class CopyTask extends Task {

	File[] toCopy;
	File outputDir;
	
	public String getDesc(){
		return Visor.bundle.task_copy;
	}
	
	public CopyTask(Visor visor, File[] files, File dir) {
		this.visor = visor;
		toCopy = files;
		outputDir = dir;
		progress = 0;
	}
	
	public void run(){
		visor.currentTask = this;
		
		try{
			if(outputDir.exists()){
				int i = 0;
				while(i < toCopy.length){
					copyFile(toCopy[i], outputDir);

					// Progress after each file: with 4 files, the second one completed gives 2 / 4
					// = 0.5.
					progress = (float)(++i) / toCopy.length;
				}
				
				//Show success dialog
				visor.showMessage(Visor.bundle.dialog_success_title, Visor.bundle.dialog_copy_batch_success_msg);
			}else{
				visor.showMessage(Visor.bundle.dialog_copy_batch_unable_title, Visor.bundle.dialog_folder_not_found_msg);
			}
		}catch(Exception ex){
			if(ex instanceof FileNotFoundException){
				//Show file access error dialog
				visor.showMessage(Visor.bundle.dialog_access_error_title, Visor.bundle.dialog_file_not_found_msg);
				
				//Remove the missing files from selection
				for(File file : toCopy){
					// Drops from the selection only the files that no longer exist on disk.
					if(!file.exists()){
						visor.selectedFiles.remove(file);
					}
				}
			}else if(ex instanceof SecurityException || ex instanceof AccessDeniedException){
				//Show permissions error dialog
				visor.showMessage(Visor.bundle.dialog_access_error_title, Visor.bundle.dialog_permission_denied_msg);
			}else{
				visor.showMessage(Visor.bundle.dialog_copy_batch_error_title,
						Visor.bundle.dialog_error_msg + ex.getClass().getName());
			
				ex.printStackTrace();
			}
		}
		
		// Reached on success and on each handled failure, so progress ends at completion either
		// way.
		progress = 1;
	}
	
	private void copyFile(File file, File target) throws Exception{
		FileInputStream in = null;
		FileOutputStream out = null;
		
		boolean hasInput = false;
		try{
			in= new FileInputStream(file);
			hasInput = true;
			
			// Target is the folder plus the source's name; an existing file there is overwritten.
			out = new FileOutputStream(target.getAbsolutePath() + "/" + file.getName());
			byte[] buffer = new byte[0x8000];
			int b;
			while((b = in.read(buffer)) != -1){
				out.write(buffer, 0, b);
			}
		}catch(FileNotFoundException ex){
			/*
			 * If the source was opened but the destination could not be,
			 * report it as a permission problem
			 */
			if(hasInput){
				// run routes this type to the permission-denied dialog rather than the
				// file-not-found one.
				throw new AccessDeniedException(Visor.bundle.dialog_permission_denied_msg);
			}else{
				throw ex;
			}
		}finally{
			if(in != null){
				in.close();
			}
			if(out != null){
				out.close();
			}
		}
	}
}
