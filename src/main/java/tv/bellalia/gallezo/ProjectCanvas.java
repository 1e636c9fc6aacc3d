/*
 * Holds one canvas project's object list and keeps an undo/redo history over it. Undo looks up
 * each operation's "after" object in objectList, so an operation is expected to be applied to the
 * list already when it is pushed. undoOperation moves the newest operation to the redo stack and
 * reverses it on objectList, and redoOperation moves it back and applies it again. Both history
 * lists, hasUpdated and the thumbnail file are transient. Serialization therefore keeps only the
 * id, the objects and the canvas size, and the history starts empty after reading a project back.
 */
package tv.bellalia.gallezo;

import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import tv.bellalia.Global;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.view.CanvasImageRon;
import tv.bellalia.view.CanvasView;

public class ProjectCanvas implements Serializable, Cloneable {
	public final static String TAG = "ProjectCanvas";
	private static final long serialVersionUID = 4473736891213216936L;
	
	/**
	 * Undo stack, with the newest operation last. It is created lazily because transient fields
	 * come back null after deserialization.
	 */
	public transient ArrayList<CanvasView.Operation> operations;
	public transient ArrayList<CanvasView.Operation> operationsRedo;
	/**
	 * Set by the constructor and by every undo or redo that finds an operation; pushOperation
	 * leaves it unchanged.
	 */
	transient boolean hasUpdated = false;

	String id = null;
	
	public ArrayList<CanvasImageRon> objectList;
	
	public int width = 0;
	public int height = 0;
	
	private transient File thumbnailFile = null;
	
	public ProjectCanvas (ArrayList<CanvasImageRon> objectList) {
	    // The id is a formatted timestamp, a dash and four random characters. It also names the
	    // thumbnail, so an id always maps to the same thumbnail file name.
	    this.id = UtilsBellaLia.dateformatLong.format(new Date()) + "-" + UtilsBellaLia.getRandomString(4);
        this.objectList = objectList;
        hasUpdated = true;
	}
	
	public String getThumbnailFileName () {
        return this.id + ".jpg";
    }
	
	public File getThumbnailFile (Global global) {
        // Uses the cached file when one is set; otherwise it resolves <id>.jpg inside the global
        // temp project folder.
        return (thumbnailFile != null) ? thumbnailFile
                : new File(global.tempProjectFolder, this.getThumbnailFileName());
    }
	
	public void removeThumbnailFile (Global global) {
	    File thumbnailFile = this.getThumbnailFile(global);
        // The file is deleted only when it exists, and the result of delete is ignored.
        if (thumbnailFile.exists())
            thumbnailFile.delete();
	}
	   
	public void pushOperation (CanvasView.Operation operation) {
        if (this.operations == null)
            this.operations = new ArrayList<>();
        Log.i(TAG, "+++ pushOperation - " + operation.mode + ": " + 
                ((operation.before == null) ? "NA" : operation.before.objectIDonCanvas) + " ==> " + 
                ((operation.after == null) ? "NA" : operation.after.objectIDonCanvas));
        
        this.operations.add(operation);
        
        // A new edit discards the redo history, so redo can only replay operations undone since
        // the last push.
        if (this.operationsRedo != null)
        this.operationsRedo.clear();
    }
    
    public void undoOperation () {
        if (this.operations == null || this.operations.size() == 0) return; // no operations found
        this.hasUpdated = true;
        
        // Takes the newest operation off the stack. Putting it on the redo stack lets
        // redoOperation reapply exactly this one.
        CanvasView.Operation operation = this.operations.remove(this.operations.size() - 1);
        if (this.operationsRedo == null) 
            this.operationsRedo = new ArrayList<>();
        this.operationsRedo.add(operation);
        
        Log.i(TAG, "--- undoOperation - " + operation.mode + ": " + 
                ((operation.before == null) ? "NA" : operation.before.objectIDonCanvas) + " ==> " + 
                ((operation.after == null) ? "NA" : operation.after.objectIDonCanvas));
        
        // mode: add/duplicate: delete "after"
        if (operation.mode == CanvasView.OperationMode.add) {
            this.objectList.remove(operation.after);
            
        // mode: delete: add "before"
        } else if (operation.mode == CanvasView.OperationMode.delete) {
            // Puts the deleted object back at its old index to restore list order; for example,
            // indexBefore 2 makes it the third item again.
            this.objectList.add(operation.indexBefore, operation.before);
            
        // mode: top: remove "after", and add "before"
        } else if (operation.mode == CanvasView.OperationMode.top) {
            this.objectList.remove(operation.after);
            this.objectList.add(operation.indexBefore, operation.before);
            
        // mode: down: remove "after", and add "before"
        } else if (operation.mode == CanvasView.OperationMode.down) {
            this.objectList.remove(operation.after);
            this.objectList.add(operation.indexBefore, operation.before);
          
            
        // mode: change: change "after" back to "before"
        } else if (operation.mode == CanvasView.OperationMode.change) {
            // The swap uses set at the found index rather than remove and add, so the restored
            // object keeps the same position in the list.
            int index = this.objectList.indexOf(operation.after);
            this.objectList.set(index, operation.before);
           
            // The "after" bitmap is recycled only when the two paths differ and that bitmap is
            // still live. When the paths are equal, the bitmap is left untouched.
            if (operation.before.path != null && !operation.before.path.equals(operation.after.path) && 
                    operation.after.bitmap != null && ! operation.after.bitmap.isRecycled())
                operation.after.bitmap.recycle();
            
        // other modes of before and after, just simply replace
        } else {
            int index = this.objectList.indexOf(operation.after);
            this.objectList.set(index, operation.before);
        }
    }
    
    public void redoOperation () {
        if (this.operationsRedo == null || this.operationsRedo.size() == 0) return; // no operations found
        this.hasUpdated = true;
        
        CanvasView.Operation operation = this.operationsRedo.remove(this.operationsRedo.size() - 1);
        // The redone operation goes back on the undo stack, so it can be undone again.
        this.operations.add(operation);
        
        Log.i(TAG, "--- redoOperation - " + operation.mode + ": " + 
                ((operation.before == null) ? "NA" : operation.before.objectIDonCanvas) + " ==> " + 
                ((operation.after == null) ? "NA" : operation.after.objectIDonCanvas));
        
        // mode: add/duplicate: add "after"
        if (operation.mode == CanvasView.OperationMode.add) {
            this.objectList.add(operation.after);
            
        // mode: delete: remove "before" 
        } else if (operation.mode == CanvasView.OperationMode.delete) {
            this.objectList.remove(operation.before);
            
        // mode: top: remove "before", and add "after"
        } else if (operation.mode == CanvasView.OperationMode.top) {
            this.objectList.remove(operation.before);
            // Redo appends "after" to the end of the list instead of inserting it at a recorded
            // index.
            this.objectList.add(operation.after);
            
        // mode: down: remove "after", and add it again at its new index
        } else if (operation.mode == CanvasView.OperationMode.down) {
            this.objectList.remove(operation.after);
            // Reinserts the moved object at indexAfter, the position recorded for it after the
            // move.
            this.objectList.add(operation.indexAfter, operation.after);
            
        // mode: change: change "before" to "after"
        } else if (operation.mode == CanvasView.OperationMode.change) {
            int index = this.objectList.indexOf(operation.before);
            this.objectList.set(index, operation.after);
            
            // Mirrors undo: when the path changed, this step recycles the bitmap of the replaced
            // "before" object.
            if (operation.before.path != null && !operation.before.path.equals(operation.after.path) && 
                    operation.before.bitmap != null && ! operation.before.bitmap.isRecycled())
                operation.before.bitmap.recycle();
            
        // other modes of before and after, just simply replace
        } else {
            int index = this.objectList.indexOf(operation.before);
            this.objectList.set(index, operation.after);
        }
    }
}
