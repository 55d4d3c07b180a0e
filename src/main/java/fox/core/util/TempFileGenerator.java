/*
 * Creates temporary files through the shared FileAccessor, under tmpDir, an entry of pathList or a
 * given prefix. Names come from a rotating counter, the current time in milliseconds, or the
 * prefix itself. The counter is the only changing state, and a synchronized method advances it.
 */
package fox.core.util;

import fox.core.resource.FileAccessor;

import java.io.File;
import java.io.IOException;

public class TempFileGenerator {
	private int count = 0;
	private int maxCircleCount = 100;
	private String tmpDir;
	private String[] pathList;
	
	public TempFileGenerator(String tmpDir,int maxCircleCount) {
		this.tmpDir = tmpDir;
		this.maxCircleCount = maxCircleCount;
	}
	public TempFileGenerator(String tmpDir,int maxCircleCount,String[] pathList) {
		this.tmpDir = tmpDir;
		this.maxCircleCount = maxCircleCount;
		this.pathList = pathList;
	}
	/**
	 * Increments before returning, so with maxCircleCount 3 the indexes run 1, 2, 0, 1, 2, 0.
	 * Circular names therefore repeat, giving at most maxCircleCount distinct files per prefix.
	 */
	private synchronized int getCircleIndex() {
		count ++;
		if(count>=maxCircleCount) {
			count = 0;
		}
		return count;
	}
	
	public File getRoot() {
		
		return FileAccessor.getInstance().getFile(tmpDir);
	}
	
	public File createTmpFile(String fileName) throws IOException {
		return FileAccessor.getInstance().createNewFile(fileName);
	}
	public File createCircleTmpFile(String ext) throws IOException {
		
		return createCircleTmpFile(tmpDir, ext);
	}
	public File createCircleTmpFile(String prefix,String ext) throws IOException {
		String path = prefix;
		
		path = formatPrefix(path);
		int idx = getCircleIndex();
		
		String tmpFileName = path +"/"+idx + "." +ext;
		return createTmpFile(tmpFileName);
	}
	/**
	 * Uses the first pathList entry as the folder when there is one, otherwise tmpDir.
	 */
	public File createTimeStampTmpFile(String ext) throws IOException {
		if(pathList!=null&&pathList.length>0) {
			return createTimeStampTmpFile(this.pathList[0], ext);
		}
		return createTimeStampTmpFile(this.tmpDir, ext);
	}
	/**
	 * With a pathList, entry i is taken as the whole file name and ext is not used. Without one, a
	 * timestamped file in tmpDir is made instead.
	 */
	public File createTmpFile(int i,String ext) throws IOException {
		if(pathList!=null&&pathList.length>0) {
			return createTmpFile(this.pathList[i]);
		}
		return createTimeStampTmpFile(this.tmpDir, ext);
	}
	/**
	 * Keeps retrying with the current time until that name is not on disk, so two calls in one
	 * millisecond spin until the clock moves on. The File returned comes from getFile.
	 */
	public File createTimeStampTmpFile(String prefix,String ext) throws IOException {
		File file = null;
		FileAccessor fileAccessor = FileAccessor.getInstance();
		
		prefix = formatPrefix(prefix);
		do {
			String tmpFileName = prefix +"/"+System.currentTimeMillis() + "." +ext;
			
			file = fileAccessor.getFile(tmpFileName);
			if(!file.exists()) {
				fileAccessor.createNewFile(tmpFileName);
				break;
			}
		}while(true);
		return file;
	}
	/**
	 * Builds prefix.ext and creates it only when absent; an existing file is returned as it is.
	 */
	public File createTmpFile(String prefix,String ext) throws IOException {
		
		File file = null;
		FileAccessor fileAccessor = FileAccessor.getInstance();
		prefix = formatPrefix(prefix);
		String tmpFileName = prefix + "." +ext;
		file = fileAccessor.getFile(tmpFileName);
		if(!file.exists()) {
			fileAccessor.createNewFile(tmpFileName);
		}
		return file;
	}
	// formatPath drops a leading "/", which an absolute folder keeps.
	private static String formatPrefix(String prefix) {
		return (prefix.startsWith("/") ? "/" : "") + FileAccessor.getInstance().formatPath(prefix);
	}
	
	
}
