/*
 * Stores, through the default Realm, a group of library files whose names sit in `list` as one
 * comma-separated string. getAllFiles splits that string, keeps only entries containing ".png" and
 * resolves them against Global's tempLibraryFolder. getObjects turns those files into
 * LibraryObject values numbered from 1 in list order. save gives the group a random id on first
 * use and upserts it. delete upserts and then removes the stored row, and getAll reads every
 * stored group.
 */
package tv.bellalia.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.bellalia.Global;
import tv.bellalia.UtilsBellaLia;

public class LibraryGroup extends RealmObject{

    /**
     * Primary key for copyToRealmOrUpdate; save fills it when null, so new groups can be built
     * without one.
     */
    @PrimaryKey
    public String id;
    public String list;


    public LibraryGroup() {
    }

    public LibraryGroup(String _list) {
        this.list = _list;
    }

    /**
     * split is called on `list` directly, so `list` must be set. An entry counts if ".png" appears
     * anywhere in it: "a.png,b.txt,c.png" yields two files, a.png and c.png.
     */
    public ArrayList <File> getAllFiles(Global globalVariable){
        String [] filenames = list.split(",");
        ArrayList <File> filesList = new ArrayList<>();
        for (String filename : filenames){
            if (filename != null && filename.contains(".png")){
                filesList.add(new File(globalVariable.tempLibraryFolder,filename));
            }
        }
        return filesList;
    }

    public int count() {
        return UtilsBellaLia.countSubString(list, ".png");
    }

    /**
     * Each object's order is its 1-based position among the kept .png entries, so for
     * "a.png,b.png" a.png gets 1 and b.png gets 2.
     */
    public ArrayList<LibraryObject> getObjects(Global globalVariable){
        ArrayList<LibraryObject> libraryObjectArrayList = new ArrayList<>();
        ArrayList <File> files = getAllFiles(globalVariable);
        int size = files.size();
        for (int i = 0; i < size; i++){
            File file = files.get(i);
            if ( i%2 == 0 ){
                libraryObjectArrayList.add(new LibraryObject(file.getName(), i+1));
            }else{
                libraryObjectArrayList.add(new LibraryObject(file.getName(),i + 1));
            }

        }
        return libraryObjectArrayList;

    }

    /**
     * Takes the text before the first comma. With no comma, indexOf returns -1 and substring
     * throws StringIndexOutOfBoundsException, so the list must hold at least one comma.
     */
    public String getFirstObjectName(){
        return list.substring(0,list.indexOf(","));
    }

    public boolean isRoot(String _objectName){
        return getFirstObjectName().equals(_objectName);
    }

    /**
     * Matches on substrings of the whole string, not on whole entries, and rejects any name that
     * the string starts with.
     */
    public boolean containsButNotRoot(String _objectName){
        return (list.contains(_objectName) && !list.startsWith(_objectName));
    }

    public static void deleteAll(){

    }

    /**
     * The results come from a default Realm instance that is not closed here, so they stay live
     * and tied to that instance.
     */
    public static List<LibraryGroup> getAll() {
        return Realm.getDefaultInstance().where(LibraryGroup.class).findAll();
    }

    public void delete() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // the stored group of this id, also when this one is the unmanaged copy that save kept
        realm.copyToRealmOrUpdate(this).deleteFromRealm();
        realm.commitTransaction();
    }

    public String getId() {
        return id;
    }

    /**
     * The id is set once, before the transaction, so later saves of the same object update the
     * same row instead of adding one.
     */
    public void save() {
        if (id == null) {
            id = UtilsBellaLia.getRandomString(8);
        }
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(this);
        realm.commitTransaction();
    }
}
