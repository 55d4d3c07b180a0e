/*
 * Declares an update task: readers of the remote and local versions; resolve, check and update,
 * each answering an UpdateStatus, with update taking an IProcess; the count and size still to
 * download; and the settings a caller gives, from address, request path, save file and timeout to
 * restart, necessity, download unit size and count, and large-file size.
 */
package fox.core.version;

import fox.core.IProcess;

import java.io.File;

/**
 * 更新任务：从版本服务的请求路径更新到本地保存路径
 * resolve, check, then update when check answers 10 (UpdateStatus).
 */
public interface IUpdateTask {

	String getRemoteVersion() throws Exception;

	String getLocalVersion() throws Exception;

	UpdateStatus resolve();

	UpdateStatus check();

	UpdateStatus update(IProcess process);

	int getNeedDownloadCount();

	long getNeedDownloadSize();

	String getAddress();

	void setAddress(String address);

	String getRequestPath();

	void setRequestPath(String requestPath);

	File getSaveFile();

	void setSaveFile(File saveFile);

	int getTimeout();

	void setTimeout(int timeout);

	boolean isUpdatedRestart();

	void setUpdatedRestart(boolean updatedRestart);

	boolean getNecessary();

	void setNecessary(boolean necessary);

	void setDownloadUnitSize(long downloadUnitSize);

	long getDownloadUnitSize();

	void setDownloadUnitCount(int downloadUnitCount);

	int getDownloadUnitCount();

	void setLargeFileSize(long largeFileSize);

	long getLargeFileSize();
}
