/*
 * Describes one segment of a video being assembled: either a single source video file, with trim
 * points, speed and a thumbnail, or a list of still images. It also holds the segment's output
 * file and duration, plus flags for whether its neighbours are videos and whether it is last.
 * Which constructor was used decides whether video or images is set. hasTitleFrame is transient,
 * so it is not serialized and reads back as false.
 */
package tv.bellalia.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class VideoSection implements Serializable{
    	private static final long serialVersionUID = 7764533287083365012L;
    	public int id;
    	public File video = null;
    	public boolean nextSectionIsVideo = false;
    	public boolean previousSectionIsVideo = false;
    	public File videoThumbnailFile = null;
    	public int videoTrimStart = 0;
    	public int videoTrimEnd = 0;
    	public String videoSpeed = null;
    	public boolean isLastSection = false;
    	public transient boolean hasTitleFrame = false;
    	
    	public ArrayList<File> images = null;
    	public File outputVideoFile = null;
    	
    	public String duration = null;
    	public double durationDouble;
    	
    	/**
    	 * Leaves images null, so toString takes the video branch.
    	 */
    	public VideoSection(int id, File videoFile){
    		this.id = id;
    		video =videoFile;
    	}
    	
    	/**
    	 * Leaves video null, so toString lists each image file.
    	 */
    	public VideoSection(int id, ArrayList<File> imageFiles){
    		this.id = id;
    		images = imageFiles;
    	}
    	
    	/**
    	 * duration keeps the raw text and durationDouble the parsed value: "12.5" gives 12.5. Text
    	 * that is not a number throws NumberFormatException after duration has already been
    	 * assigned.
    	 */
    	public void setDurationString(String str){
    		duration = str;
    		durationDouble = Double.parseDouble(str);
    	}
    	
    	/**
    	 * A non-null video selects the one-line form. Otherwise one line is written per image,
    	 * followed by the duration.
    	 */
    	public String toString(){
    		if(video !=null){
    			return "video - " + video.getAbsolutePath() + " || duration = " + duration + " seconds \n";
    		}else{
    			StringBuffer sb = new StringBuffer();
    			Iterator<File> ite = images.iterator();
    			while(ite.hasNext()){
    				sb.append("image - " + ite.next().getAbsolutePath() + "\n");
    			}
    			sb.append("duration = " + duration + " seconds\n");
    			return sb.toString();
    		}
    	}
    }
