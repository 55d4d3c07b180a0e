/*
 * Keeps a local directory or file in step with a remote resource served through the
 * "publicity/fileService" route. Callers run resolve(), then check(), then update(). resolve asks
 * the server for the real path and whether it is a file or a directory. check compares a
 * version.json marker, then the server's per-file MD5 and size stamps against MD5s computed for
 * local files, and fills the download set and removal list. update fetches those files one at a
 * time or in batches, deletes the leftovers, and writes the new marker; the stamp map, download
 * set and removal list are the state that check and update share.
 */
package fox.core.version;

import fox.core.IProcess;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.resource.FileAccessor;
import fox.core.util.JsonHelper;
import fox.core.util.MD5Util;
import fox.core.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateTask implements IUpdateTask {
	
	private static Logger logger=LoggerFactory.getLogger(UpdateTask.class);
	
	/** 下载服务访问路由 */
	private static String FILE_SERVICE="publicity/fileService";
	
	/** 远程服务器地址 */
	private String address;
	/** 要更新的源 */
	private String requestPath;
	/**
	 * Set by resolve from the server's "path" field; check and update use its length to strip this
	 * prefix from the relative paths the server lists.
	 */
	private String realRequestPath;
	/**
	 * Set by resolve, defaulting to "directory" when the response has no type; check and update
	 * take the single-file branch only for "file" in any letter case.
	 */
	private String fileType;
	/** 保存下载文件的地址 */
	private File saveFile;
	/** 更新完需要重启 */
	private boolean updatedRestart = false;
	/** 是否需要更新 */
	private boolean necessary = true;
	/** 超时设置 */
	private int timeout = 180000;
	/** 下载资源时,以多大的单元下载, -1表示不打包下载 */
	private long downloadUnitSize=-1;
	/** 下载资源时,以文件个数的单元下载, -1表示不打包下载 */
	private int downloadUnitCount=-1;
	/** 下载资源时,以文件大小为多大时进行单个下载 */
	private long largeFileSize=5*1024*1024;
	/** 服务端最新资源集合 */
	private Map<String, Node> serverResourceStamps = new HashMap<String, Node>();
	/** 需要删除的文件清单 */
	private List<String> removeFileList = new ArrayList<String>();
	/** 需要下载的文件列表 */
	private Set<String> needDownloadSet=new HashSet<String>();
	
	/** 版本标志文件名 */
	private String markFileName="version.json";
	/** 待保存的远程版本 */
	private String version;
	
	/**
	 * Leaves address, request path and save location unset, so the setters must be called before
	 * resolve.
	 */
	public UpdateTask(){
		
	}
	
	/**
	 * Thresholds of -1 for unit count or size make every small file its own download, because any
	 * count or size is at least -1.
	 */
	public UpdateTask(String address,String requestPath, File saveFile,int timeout, int downloadUnitCount, long downloadUnitSize, long largeFileSize) {
		this.address=address;
		this.requestPath=requestPath;
		this.saveFile=saveFile;
		this.timeout=timeout;
		this.downloadUnitCount=downloadUnitCount;
		this.downloadUnitSize=downloadUnitSize;
		this.largeFileSize=largeFileSize;
	}

	/**
	 * Builds a map from each local file's path, relative to saveFile, to its MD5, by walking
	 * saveFile recursively.
	 */
	private Map<String,String> loadLocalCache(){
		long startTime = System.currentTimeMillis();
		if(logger.isDebugEnabled()){
			String path = saveFile.getAbsolutePath();
			logger.debug("遍历资源保存目录:"+path);
		}
		Map<String, String> localCache = new HashMap<String, String>();
		// saveFile is passed as both the start and the root so every key is relative to the save
		// directory.
		refreshFileList(saveFile, saveFile, localCache);
		if(logger.isDebugEnabled()){
			long consume = System.currentTimeMillis()-startTime;
			logger.debug("资源遍历耗时:"+consume+"毫秒");
		}
		return localCache;
	}
	
	/**
	 * 刷新本机存放的文件列表的MD5码
	 * @param f
	 *            文件
	 * @param parent
	 *            文件得父文件
	 * @param localCache
	 *            相对路径到MD5码的映射
	 */
	private void refreshFileList(File f, File parent, Map<String, String> localCache) {
		String relative;
		// Zero-length files are left out of the map, so they are never compared or scheduled for
		// removal, just as check skips server entries of size 0.
		if (f.isFile() && f.length() > 0) {
			relative = getFileName(f, parent);
			String md5code;
			try {
				md5code = MD5Util.digestMD5(f);
			} catch (Exception e) {
				logger.error("文件[" + relative + "]计算MD5码出错", e);
				// An empty MD5 stays in the map, so the file still counts as present, and in
				// directory mode it is downloaded again whenever the server MD5 is not empty.
				md5code = "";
			}
			localCache.put(relative, md5code);
		} else if (f.isDirectory()) {
			File[] ff = f.listFiles();
			// listFiles gives null when the directory cannot be read, and that subtree is then
			// skipped.
			if (ff == null) {
				return;
			}
			for (int i = 0; i < ff.length; i++) {
				refreshFileList(ff[i], parent, localCache);
			}
		}
	}
	
	/**
	 * Resolves both paths canonically, so ".." segments and links are followed before comparing. A
	 * separator is appended to the base so that "/data/save2/x" does not pass as inside
	 * "/data/save"; a resolution error counts as outside.
	 */
	private boolean isInsideSaveFile(String localRelativePath) {
		try {
			String base = saveFile.getCanonicalPath();
			String target = new File(saveFile, localRelativePath).getCanonicalPath();
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Removes the root path plus one separator and turns backslashes into slashes, e.g. root
	 * "/a/b" and file "/a/b/c/d.txt" give "c/d.txt". When saveFile is itself the file, the
	 * identity check returns just its name.
	 */
	private String getFileName(File src, File root) {
		try {
			if( src == root ) return src.getName();
			return src.getAbsolutePath().substring(root.getAbsolutePath().length() + 1).replace("\\", "/");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return "";
	}
	
	/**
	 * 获取远程版本
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getRemoteVersion() throws Exception{
		// The marker is looked up under requestPath, not the resolved realRequestPath.
		String path=requestPath+"/"+markFileName;
		// Checking first makes a missing marker return null instead of making the download fail.
		boolean exists=HttpRequester.isRemoteFileExists(address, FILE_SERVICE, path, -1);
		if(!exists){
			return null;
		}
		ByteArrayOutputStream output=new ByteArrayOutputStream();
		HttpRequester.download(address, FILE_SERVICE, path, output, timeout, false);
		// The whole marker text is returned and compared verbatim with the local copy.
		return output.toString("UTF-8");
	}
	
	/**
	 * 获取本地缓存的版本
	 * @return
	 * @throws Exception
	 */
	@Override
	public String getLocalVersion() throws Exception{
		// The local marker sits directly inside saveFile.
		String relative=saveFile.getAbsolutePath()+"/"+markFileName;
		FileAccessor accessor=FileAccessor.getInstance();
		File file=accessor.getFile(relative);
		if(file.exists()){
			InputStream input=null;
			try{
				ByteArrayOutputStream stream=new ByteArrayOutputStream();
				input=accessor.openRawInputStream(file);
				byte[] buffer=new byte[1024];
				int len=0;
				while( (len=input.read(buffer))!=-1){
					stream.write(buffer,0,len);
				}
				return stream.toString("UTF-8");
			}finally{
				if( input!=null ) try{ input.close(); }catch(Exception e){ }
			}
		}
		// No local marker gives null, which never equals a remote version, so check goes on to
		// compare files.
		return null;
	}
	
	/**
	 * 保存最新的远程版本
	 * @return
	 */
	private boolean saveVersion(){
		// version is set only when check found a remote marker that differs from the local one, so
		// null means there is nothing to write.
		if(version==null){
			return false;
		}
		
		String relative=saveFile.getAbsolutePath()+"/"+markFileName;
		FileAccessor accessor=FileAccessor.getInstance();
		File file=accessor.getFile(relative);
		OutputStream output=null;
		try{
			// Called only after check finds nothing to do or after update succeeds, so a failed
			// update keeps the old marker and the next check compares files again.
			output=accessor.openRawOutputStream(file);
			output.write(version.getBytes("UTF-8"));
			output.flush();
		}catch(Exception e){
			logger.error(e.getMessage(),e);
			return false;
		}finally{
			if( output!=null ){
				try{ output.close(); }catch(Exception e){ }
			}
		}
		return true;
	}

	/**
	 * 解析请求路径对应的真实路径和资源类型
	 * @return
	 */
	@Override
	public UpdateStatus resolve() {
		// Posts a form with app=resolvePath, the request path and the current VersionScope. On
		// HTTP 200 it reads path and type from the JSON reply; any other code gives NOT_CONNECT,
		// and an exception gives UPDATE_FAIL.
		if( logger.isDebugEnabled() ){
			logger.debug("解析资源 path:"+requestPath);
		}
		
		try{
			Map<String,String> headers=new HashMap();
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			Map<String,String> params=new HashMap();
			params.put("app", "resolvePath");
			params.put("path", requestPath);
			params.put("scope", VersionScope.get());
			
			HttpResponse resp=HttpRequester.post(address+"/"+FILE_SERVICE, headers, params, "UTF-8", -1, true);
			int code=resp.getCode();
			if(code==200){
				byte[] data=resp.getData();
				JSONObject json=JsonHelper.parser(new String(data, resp.getEncoding()));
				this.realRequestPath=JsonHelper.getValue(json, "path", "");
				this.fileType=JsonHelper.getValue(json, "type", "directory");
			}else{
				String message=String.format("resolve path fail code[%d]", code);
				logger.error(message);
				return new UpdateStatus(UpdateStatus.NOT_CONNECT, message);
			}
			return new UpdateStatus(UpdateStatus.SUCCESS,"");
		}catch(Exception e){
			logger.error(e.getMessage(),e);
			return new UpdateStatus(UpdateStatus.UPDATE_FAIL,e.getMessage());
		}
	}
	
	/**
	 * resolve must have run first, because realRequestPath and fileType drive every step here.
	 */
	@Override
	public UpdateStatus check(){
		if( logger.isDebugEnabled() ){
			logger.debug("检查资源,是否需要更新 path:"+this.realRequestPath);
		}
		
		// The version shortcut applies to directories only. When the server has no marker, version
		// stays null, every file is compared, and no marker is saved afterwards.
		if( "directory".equals(this.fileType) ){
			try {
				String remoteversion=getRemoteVersion();
				if( remoteversion==null ){
					//服务器没有版本标志文件
				}else{
					String localversion=getLocalVersion();
					if( remoteversion.equals(localversion) ){
						return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE,"the same version");
					}else{
						this.version=remoteversion;
					}
				}
			} catch (Exception e) {
				String message=e.getMessage();
				logger.error(message,e);
				return new UpdateStatus(UpdateStatus.UPDATE_FAIL,message);
			}
		}
		
		//从服务器申请返回所有资源相对路径和大小戳
		String[] serverStamps=null;
		try {
			// Each returned stamp is split on ITEM_SPLITOR into relative path, MD5 and size.
			serverStamps=HttpRequester.listRemoteFileStamps(address, FILE_SERVICE, this.realRequestPath, "relative", -1);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return new UpdateStatus(UpdateStatus.NOT_CONNECT,e.getMessage());
		}
		if( serverStamps==null || serverStamps.length==0 ){
			String message="服务器没有更新资源:"+this.realRequestPath;
			logger.warn(message);
			// An empty server listing still records the new marker, and no local files are
			// removed.
			saveVersion();
			return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE,message);
		}
		
		//解析请求返回的资源清单
		if( "file".equalsIgnoreCase(this.fileType) ){
			// In file mode only the first stamp is used.
			String[] fields=StringUtil.split(serverStamps[0],HttpRequester.ITEM_SPLITOR);
			String relative=fields[0];
			String md5=fields[1];
			long size=Long.parseLong(fields[2]);
			// A zero-size remote file ends the check without saving the marker.
			if(size==0){
				String message="服务器更新资源大小为0:"+this.realRequestPath;
				logger.warn(message);
				return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE,message);
			}
			Node node=new Node();
			node.md5=md5;
			node.size=size;
			serverResourceStamps.put(relative, node);
			
			if( logger.isDebugEnabled() ){
				int cachesize=serverResourceStamps.size();
				String serverCache=String.valueOf(serverResourceStamps);
				logger.debug("获得服务器缓存:"+cachesize+"条,缓存内容:"+serverCache);
			}
			
			//获得本地已缓存的资源版本
			Map<String, String> localCache=loadLocalCache();
			
			if( logger.isDebugEnabled() ){
				int cachesize=localCache.size();
				logger.debug("获得本地缓存:"+cachesize+"条,缓存内容:"+localCache);
			}
			
			needDownloadSet.clear();
			
			if( localCache.isEmpty() ){
				needDownloadSet.add(relative);
			}else{
				// Compares, ignoring case, with the MD5 of the first local entry; when saveFile is
				// the file itself, that is its only entry.
				String localMd5=localCache.entrySet().iterator().next().getValue();
				if(!node.md5.equalsIgnoreCase(localMd5) ){
					needDownloadSet.add(relative);
				}
			}
		}else{
			// Server paths start with realRequestPath plus a separator, e.g. "app/res" (length 7)
			// and "app/res/img/a.png" give substring(8) = "img/a.png".
			int prefix=this.realRequestPath.length();
			for(int i=0;i<serverStamps.length;i++){
				String[] fields=StringUtil.split(serverStamps[i],HttpRequester.ITEM_SPLITOR);
				String relative=fields[0];
				String md5=fields[1];
				long size=Long.parseLong(fields[2]);
				if(size==0){ //size为0则无需下载,跳过
					continue;
				}
				// Entries whose local path would fall outside saveFile, such as ones climbing with
				// "..", are never stored and so never downloaded.
				if(!isInsideSaveFile(relative.substring(prefix+1))){
					logger.warn("资源路径超出保存目录,跳过:"+relative);
					continue;
				}
				Node node=new Node();
				node.md5=md5;
				node.size=size;
				serverResourceStamps.put(relative, node);
			}
			
			if( logger.isDebugEnabled() ){
				int cachesize=serverResourceStamps.size();
				String serverCache=String.valueOf(serverResourceStamps);
				logger.debug("获得服务器缓存:"+cachesize+"条,缓存内容:"+serverCache);
			}
			
			//获得本地已缓存的资源版本
			Map<String, String> localCache=loadLocalCache();
			
			if( logger.isDebugEnabled() ){
				int cachesize=localCache.size();
				logger.debug("获得本地缓存:"+cachesize+"条,缓存内容:"+localCache);
			}
			
			needDownloadSet.clear();
			
			// Incremented so that substring(prefix) below gives the same local path as
			// substring(prefix+1) above.
			prefix++;
			for(String relative:serverResourceStamps.keySet()) {
				Node node=serverResourceStamps.get(relative);
				String subrelative=relative.substring(prefix);
				// Removing each matched entry leaves only local files that the server no longer
				// lists.
				String localMd5 = localCache.remove(subrelative);
				if(localMd5==null){
					//加入下载集合中
					needDownloadSet.add(relative);
					
					if(logger.isDebugEnabled()){
						logger.debug("文件["+relative+"]本地不存在,加入下载列表");
					}
				}else{
					// Unlike file mode, this comparison is case sensitive.
					if(!localMd5.equals(node.md5)){//文件已被改变,重新下载
						needDownloadSet.add(relative);
						
						if (logger.isDebugEnabled()) {
							String remoteMd5=node.md5;
							logger.debug("MD5比较不一致,文件[" + relative + "]本地MD5[" + localMd5 + "],服务端MD5[" + remoteMd5 + "]");
						}
					}
				}
			}
			
			//localCache剩余的内容需要删除
			Set<String> removeCache=localCache.keySet();
			// Entries are added to a list that update later reads to delete files under saveFile.
			removeFileList.addAll(removeCache);
		}
		
		String message="检查资源完成，需要更新资源个数 size:"+this.needDownloadSet.size();
		logger.debug(message);
		
		//确定需要删除的文件清单是否有,确定需要下载的文件是否存在
		if( removeFileList.size()==0 && needDownloadSet.size()==0 ){
			saveVersion();
			return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE,message);
		}
		
		return new UpdateStatus(UpdateStatus.NEED_UPDATE,message);
	}
	
	@Override
	public UpdateStatus update(IProcess processListener){
		processListener.work("开始更新",0);
		
		File localFile=null;
		// prefix is the path length plus one, the same stripping check uses, and downloadCfg
		// serves as the "1" in the single-file progress message.
		int index=this.realRequestPath.length();
		Integer downloadCfg=1;
		int prefix=index+downloadCfg;
		int needDownloadCount=this.getNeedDownloadCount();
		
		double unit;
		// Each file's share of the progress, e.g. 4 files gives 25.0 each; with nothing to
		// download the whole 100 is used.
		if( needDownloadCount>0){
			unit=100.0/needDownloadCount;
			if( unit==0 ) unit=1;
		}else{
			unit=100;
		}
		
		//批量下载文件
		List<String> relativeList=new ArrayList<String>();
		long storageSize=0;
		int storageCount=0;
		
		Iterator<String> iterator=needDownloadSet.iterator();
		// In file mode the single entry is written to saveFile itself, through breakpointDownload
		// when it reaches largeFileSize and plain download otherwise.
		if( "file".equalsIgnoreCase(this.fileType)){
			if(iterator.hasNext()){
				String serverRelativePath=iterator.next();
				Node node=serverResourceStamps.get(serverRelativePath);
				try {
					if(node.size>=largeFileSize){
						localFile=saveFile;
						String message=String.format("下载文件(%d/%d)",downloadCfg,needDownloadCount);
						logger.info(message);
						processListener.work(message, unit);
						boolean result=HttpRequester.breakpointDownload(address, FILE_SERVICE, serverRelativePath, localFile, timeout, -1, null);
						if( !result ){
							logger.error("文件下载失败:"+serverRelativePath);
							return new UpdateStatus(UpdateStatus.UPDATE_FAIL,"下载失败");
						}
					}else{
						localFile=saveFile;
						String message=String.format("下载文件(%d/%d)",downloadCfg,needDownloadCount);
						logger.info(message);
						processListener.work(message, unit);
						boolean result=HttpRequester.download(address, FILE_SERVICE, serverRelativePath, localFile, timeout, false);
						if( !result ){
							logger.error("文件下载失败:"+serverRelativePath);
							return new UpdateStatus(UpdateStatus.UPDATE_FAIL,"下载失败");
						}
					}
				} catch (Exception e) {
					String message="文件下载失败:"+serverRelativePath;
					logger.error(message,e);
					return new UpdateStatus(UpdateStatus.UPDATE_FAIL,e.getMessage());
				}
			}
		}else{
			int downloadIndex=0;
			//未下载的小文件个数,最后一个小文件时下载剩余的批量
			int smallFileCount=0;
			for(String relative:needDownloadSet){
				if( serverResourceStamps.get(relative).size<largeFileSize ) smallFileCount++;
			}
			while(iterator.hasNext()){
				String serverRelativePath=iterator.next();
				Node node=serverResourceStamps.get(serverRelativePath);
				String localRelativePath;
				
				downloadIndex++;
				
				//大文件独立下载
				if( node.size>=largeFileSize ){
					localRelativePath=serverRelativePath.substring(prefix);
					localFile=new File(saveFile,localRelativePath);
					try {
						String message=String.format("下载文件(%d/%d)",downloadIndex,needDownloadCount);
						logger.info(message);
						processListener.work(message, unit);
						boolean result=HttpRequester.breakpointDownload(address, FILE_SERVICE, serverRelativePath, localFile, timeout, -1, null);
						if( !result ){
							logger.error("文件下载失败:"+serverRelativePath);
							return new UpdateStatus(UpdateStatus.UPDATE_FAIL,"下载失败");
						}
					} catch (Exception e) {
						String message="文件下载失败:"+serverRelativePath;
						logger.error(message,e);
						return new UpdateStatus(UpdateStatus.UPDATE_FAIL,e.getMessage());
					}
				}else{
					relativeList.add(serverRelativePath);
					storageSize+=node.size;
					storageCount++;
					smallFileCount--;
					
					// A batch flushes on the count limit, the size limit or the last small file.
					// For example, a count limit of 3 with 7 small files gives batches of 3, 3 and
					// 1.
					if(	storageCount>=this.downloadUnitCount || 
						storageSize>=this.downloadUnitSize || 
						smallFileCount==0 ) {
						
						String message=String.format("下载文件(%d/%d)",downloadIndex,needDownloadCount);
						logger.info(message);
						// A batch of several files goes to batchDownload against realRequestPath
						// into saveFile, and progress moves by one unit per file only after it
						// succeeds.
						if( storageCount>1 ) {
							String[] files=relativeList.toArray(new String[0]);
							try {
								localFile=saveFile;
								HttpRequester.batchDownload(address, FILE_SERVICE, realRequestPath, files, localFile, true, timeout);
								processListener.work(message, unit*storageCount);
							} catch (Exception e) {
								logger.error(e.getMessage(),e);
								return new UpdateStatus(UpdateStatus.UPDATE_FAIL,e.getMessage());
							}
						}else{
							// With a count of 1 the list holds only the current file, so it is
							// downloaded alone to its own path.
							localRelativePath=serverRelativePath.substring(prefix);
							localFile=new File(this.saveFile,localRelativePath);
							try {
								processListener.work(message, unit);
								boolean result=HttpRequester.download(address, FILE_SERVICE, serverRelativePath, localFile, timeout, false);
								if( !result ){
									logger.error("文件下载失败:"+serverRelativePath);
									return new UpdateStatus(UpdateStatus.UPDATE_FAIL,"下载失败");
								}
							} catch (Exception e) {
								String errorMessage="文件下载失败:"+serverRelativePath;
								logger.error(errorMessage,e);
								return new UpdateStatus(UpdateStatus.UPDATE_FAIL,e.getMessage());
							}
						}
						
						// Reset after every flush so the next batch starts empty.
						relativeList.clear();
						storageSize=0;
						storageCount=0;
					}
				}
			}
		}
		
		int removeCount=removeFileList.size();
		String message="检查资源["+this.realRequestPath+"]中的多余文件，需要删除个数:"+removeCount;
		if (logger.isDebugEnabled()) {
			logger.debug(message);
		}
		
		int count=0;
		// Paths are relative to saveFile, as produced by loadLocalCache; only successful deletes
		// are counted.
		for (int i = 0; i < removeCount; i++) {
			String removerelative = removeFileList.get(i);
			File removefile = new File(saveFile, removerelative);

			if (removefile.delete()) {
				count++;
			}
		}
		
		if (logger.isDebugEnabled()) {
			message=String.format("删除多余文件完成,删除文件个数:%d",count);
			logger.debug(message);
		}
		
		// With no downloads there were no progress steps, so completion is reported here.
		if(needDownloadCount==0){
			processListener.work("更新完成", 100);
		}
		
		// Any failed delete returns DELETE_FAIL before saveVersion, so the old marker stays.
		if(count!=removeCount) {
			return new UpdateStatus(UpdateStatus.DELETE_FAIL, message);
		}
		
		UpdateStatus result;
		// A restart is requested only when the flag is set and at least one file was downloaded.
		if (isUpdatedRestart() && needDownloadCount>0) {
			result=new UpdateStatus(UpdateStatus.SUCCESS_AND_RESTART,message);
		}else{
			result=new UpdateStatus(UpdateStatus.SUCCESS,message);
		}
		saveVersion();
		return result;
	}
	
	@Override
	public int getNeedDownloadCount() {
		return needDownloadSet.size();
	}
	
	@Override
	public long getNeedDownloadSize() {
		long total=0;
		Iterator<String> iterator=needDownloadSet.iterator();
		while( iterator.hasNext() ){
			String relative=iterator.next();
			Node node=serverResourceStamps.get(relative);
			total+=node.size;
		}
		return total;
	}
	
	/**
	 * 服务端资源的MD5码和大小
	 */
	private class Node {
		/** 文件MD5码 */
		public String md5;
		/** 文件大小 */
		public long size;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String getRequestPath() {
		return requestPath;
	}

	@Override
	public void setRequestPath(String requestPath) {
		this.requestPath = requestPath;
	}

	@Override
	public File getSaveFile() {
		return saveFile;
	}

	@Override
	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Read by update to choose SUCCESS_AND_RESTART over SUCCESS.
	 */
	@Override
	public boolean isUpdatedRestart() {
		return this.updatedRestart;
	}

	@Override
	public void setUpdatedRestart(boolean updatedRestart) {
		this.updatedRestart=updatedRestart;
	}

	@Override
	public boolean getNecessary() {
		return necessary;
	}

	@Override
	public void setNecessary(boolean necessary) {
		this.necessary=necessary;
	}

	/**
	 * Compared with the running byte total of a batch; reaching it flushes the batch.
	 */
	@Override
	public void setDownloadUnitSize(long downloadUnitSize) {
		this.downloadUnitSize=downloadUnitSize;
	}

	@Override
	public long getDownloadUnitSize() {
		return this.downloadUnitSize;
	}

	/**
	 * Compared with the running file count of a batch; reaching it flushes the batch.
	 */
	@Override
	public void setDownloadUnitCount(int downloadUnitCount) {
		this.downloadUnitCount=downloadUnitCount;
	}

	@Override
	public int getDownloadUnitCount() {
		return this.downloadUnitCount;
	}

	/**
	 * Files whose size is at or above this value are downloaded individually, never in a batch.
	 */
	@Override
	public void setLargeFileSize(long largeFileSize) {
		this.largeFileSize=largeFileSize;
	}

	@Override
	public long getLargeFileSize() {
		return this.largeFileSize;
	}
}
