/*
 * Deletes a batch of files, publishing 0-to-1 progress and reporting through the visor's dialogs;
 * on full success it rebuilds the image list from the input folder and shows page 0, or an error
 * state when no images remain.
 */
package ds.visor;

import java.io.File;

public class DeleteTask extends Task {

	File[] toDelete;
	
	public String getDesc(){
		return Visor.bundle.task_delete;
	}
	
	public DeleteTask(Visor visor, File[] files) {
		this.visor = visor;
		toDelete = files;
		progress = 0;
	}
	
	public void run() {
		visor.currentTask = this;
		
		int i = 0;
		try{
			while(i < toDelete.length){
				if(!toDelete[i].delete()){
					// File.delete only returns false, so the failure becomes an exception whose
					// message the catch block matches; earlier deletions are not undone.
					throw new Exception("Deleting failed");
				}
				
				progress = (float)(++i) / toDelete.length;
			}
			
			//Show success dialog
			visor.showMessage(Visor.bundle.dialog_success_title, Visor.bundle.dialog_delete_batch_success_msg);
			
			//Reload images
			visor.list = ImageList.obtainFor(visor, visor.inputDir);
			if(visor.list.getSize() > 0){
				visor.loadPage(0);
			}else{
				visor.errmsg = Visor.bundle.no_more_images;
				visor.view = 0;
				visor.loading = false;
				visor.fail = true;
			}
		}catch(Exception ex){
			if(ex instanceof SecurityException){
				//Show permissions error dialog
				visor.showMessage(Visor.bundle.dialog_access_error_title, Visor.bundle.dialog_permission_denied_msg);
			}else{
				if(ex.getMessage().indexOf("Deleting failed") != -1){
					//Show deleting error dialog
					visor.showMessage(Visor.bundle.dialog_delete_batch_unable_title, Visor.bundle.dialog_delete_batch_unable_msg);
				}else{
					visor.showMessage(Visor.bundle.dialog_delete_batch_error_title,
							Visor.bundle.dialog_error_msg + ex.getClass().getName());
				
					ex.printStackTrace();
				}
			}
		}
		
		// Set on success and on handled failure alike.
		progress = 1;
	}
	
}
