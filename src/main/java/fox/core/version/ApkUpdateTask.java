/*
 * Keeps a set of APKs in step with a file service. resolve posts the configured path to learn the
 * real path and its type, check compares a remote version.json with the local copy and lists the
 * remote APKs, and update downloads each queued APK and launches its installer. The calls must run
 * in that order, because check reads realRequestPath and fileType set by resolve, and update walks
 * the downloadApkInfoList that check fills. The version text fetched in check is written locally
 * only when check finds nothing to download, when the main APK's installer is launched, or when
 * update finishes its loop, so a run that returns early is detected again next time.
 */
package fox.core.version;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import fox.core.IProcess;
import fox.core.R;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;
import fox.core.util.AlertDialog;
import fox.core.util.JsonHelper;
import fox.core.util.MD5Util;
import fox.core.util.StringUtil;
import fox.ninetales.FXPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApkUpdateTask implements IUpdateTask {

	private static Logger logger = LoggerFactory.getLogger(ApkUpdateTask.class);

	/**
	 * Service path appended to address for every request; all remote paths below are relative to
	 * it.
	 */
	private static String FILE_SERVICE = "publicity/fileService";

	// 对话框按钮对应的动作
	private static final int ACTION_UPDATE = 0;

	private static final int ACTION_IGNORE = 1;

	private static final int ACTION_EXIT = 2;

	private String address;

	private String requestPath;

	private String realRequestPath;

	private String fileType;

	private File saveFile;

	private String version;

	private boolean updatedRestart = false;

	private boolean necessary = true;

	/**
	 * Defaults to three minutes in milliseconds, which is 180000.
	 */
	private int timeout = 3 * 60 * 1000;

	private long downloadUnitSize = -1;

	private int downloadUnitCount = -1;

	private long largeFileSize = 5 * 1024 * 1024;

	/**
	 * Filled by check with APKs newer than what is installed, then walked in order by update.
	 */
	private List<ApkInfo> downloadApkInfoList = new ArrayList<ApkInfo>();

	/**
	 * Marker file looked up under requestPath on the server and directly inside the save directory
	 * locally.
	 */
	private String markFileName = "version.json";

	public ApkUpdateTask() {

	}

	/**
	 * saveDir is the directory that receives downloaded APKs and the local version marker.
	 */
	public ApkUpdateTask(String address, String path, File saveDir, int timeout, int maxThread) {
		this.address = address;
		this.requestPath = path;
		this.saveFile = saveDir;
		this.timeout = timeout;

		FXPlatform platform = FXPlatform.getInstance();
		Context context = platform.getMainActivity();
		Resources resources = context.getResources();

		resources.getString(R.string.fox_core_version_mark_file);
	}

	/**
	 * Returns null when the package is not installed, because the lookup exception is logged and
	 * swallowed; check treats null as needing a download.
	 */
	private ApkInfo getApkInfo(Context context, String packageName) {
		ApkInfo apkInfo = null;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo packageInfo = manager.getPackageInfo(packageName, 0);

			apkInfo = new ApkInfo();
			apkInfo.packageName = packageName;
			apkInfo.versionCode = packageInfo.versionCode;
			apkInfo.versionName = packageInfo.versionName;
		} catch (Exception e) {
			logger.warn("查找apk信息失败 packageName:" + packageName + " ,cause:" + e.getMessage());
		}

		return apkInfo;
	}

	private UpdateStatus downloadAndInstall(Context context, ApkInfo apkInfo) {
		// The local file is named after the remote APK, so an earlier download can be reused.
		File saveFile = new File(this.saveFile, apkInfo.fileName);

		boolean success = false;
		try {
			boolean download;

			// A non-empty local file is reused when its MD5 matches the server's stamp, ignoring
			// case; a null digest or stamp makes the comparison fail and forces a new download.
			if (saveFile.isFile() && saveFile.length() > 0) {
				String remoteStamp = HttpRequester.getRemoteFileStamp(address, FILE_SERVICE, apkInfo.remotePath, timeout);
				String localStamp = MD5Util.digestMD5(saveFile);

				if (localStamp != null && localStamp.equalsIgnoreCase(remoteStamp)) {
					download = false;
				} else {
					download = true;
				}
			} else {
				download = true;
			}

			if (download) {
				success = HttpRequester.breakpointDownload(address, FILE_SERVICE, apkInfo.remotePath, saveFile, timeout, -1, null);
			} else {
				success = true;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		// Any exception while stamping or downloading leaves success false and also lands here.
		if (!success) {
			return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "下载失败");
		}

		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageArchiveInfo(saveFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		// The archive must parse and carry exactly the versionCode taken from its file name;
		// otherwise the caller gets UPDATE_FAIL_AND_TIP, which update shows to the user.
		if (packageInfo == null || packageInfo.versionCode != apkInfo.versionCode) {
			String message = "更新失败，APK版本信息不一致(" + apkInfo.packageName + ")";
			logger.warn(message);

			return new UpdateStatus(UpdateStatus.UPDATE_FAIL_AND_TIP, message);
		}

		// SUCCESS only means the system installer was launched on the downloaded file through the
		// platform interface; the method returns without waiting for the installation.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(saveFile), "application/vnd.android.package-archive");
		FXPlatform.getInstance().getInterface().invoke(intent);

		return new UpdateStatus(UpdateStatus.SUCCESS, "");
	}

	@Override
	public String getRemoteVersion() throws Exception {
		// Returns null when the marker is absent on the server, and otherwise the file's text
		// decoded as UTF-8.
		String remotePath = this.requestPath + "/" + markFileName;
		if (!HttpRequester.isRemoteFileExists(this.address, FILE_SERVICE, remotePath, -1)) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HttpRequester.download(this.address, FILE_SERVICE, remotePath, baos, this.timeout, false);

		return baos.toString("UTF-8");
	}

	@Override
	public String getLocalVersion() throws Exception {
		// Null when no marker has been saved yet, so any remote version differs from it.
		String filePath = this.saveFile.getAbsolutePath() + "/" + markFileName;
		FileAccessor fileAccessor = FileAccessor.getInstance();
		File versionFile = fileAccessor.getFile(filePath);
		if (!versionFile.exists()) {
			return null;
		}

		InputStream ins = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			ins = fileAccessor.openRawInputStream(versionFile);

			int read = -1;
			byte[] buffer = new byte[1024];
			while ((read = ins.read(buffer)) != -1) {
				baos.write(buffer, 0, read);
			}

			return baos.toString("UTF-8");
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private boolean saveVersion() {
		// version is set only by check when the remote marker differs from the local one; without
		// it nothing is written and false is returned.
		if (this.version == null) {
			return false;
		}

		String filePath = this.saveFile.getAbsolutePath() + "/" + markFileName;
		FileAccessor fileAccessor = FileAccessor.getInstance();
		File versionFile = fileAccessor.getFile(filePath);

		OutputStream os = null;
		try {
			os = fileAccessor.openRawOutputStream(versionFile);
			// Writes the remote text as the local marker, so the next check can find both equal
			// and stop early.
			os.write(this.version.getBytes("UTF-8"));
			os.flush();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e2) {
				}
			}
		}

		return true;
	}

	@Override
	public UpdateStatus resolve() {
		if (logger.isDebugEnabled()) {
			logger.debug("解析资源 path:" + this.requestPath);
		}

		try {
			Map<String, String> headerMap = new HashMap<String, String>();
			headerMap.put("Content-Type", "application/x-www-form-urlencoded");

			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("app", "resolvePath");
			paramMap.put("path", this.requestPath);
			paramMap.put("scope", VersionScope.get());

			// A 200 answer carries JSON whose path becomes realRequestPath and whose type becomes
			// fileType, defaulting to an empty path and "directory". Any other status gives
			// NOT_CONNECT, and an exception gives UPDATE_FAIL.
			HttpResponse httpResponse = HttpRequester.post(this.address + "/" + FILE_SERVICE, headerMap, paramMap, "UTF-8", -1, true);
			int statusCode = httpResponse.getCode();
			if (statusCode == 200) {
				byte[] data = httpResponse.getData();
				String encoding = httpResponse.getEncoding();
				JSONObject jsonResult = JsonHelper.parser(new String(data, encoding));

				this.realRequestPath = JsonHelper.getValue(jsonResult, "path", "");
				this.fileType = JsonHelper.getValue(jsonResult, "type", "directory");
			} else {
				String message = String.format("resolve path fail code[%d]", statusCode);
				logger.error(message);

				return new UpdateStatus(UpdateStatus.NOT_CONNECT, message);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return new UpdateStatus(UpdateStatus.UPDATE_FAIL, e.getMessage());
		}

		return new UpdateStatus(UpdateStatus.SUCCESS, "");
	}

	@Override
	public UpdateStatus check() {
		if (logger.isDebugEnabled()) {
			logger.debug("检查APK版本是否需要更新 path:" + this.requestPath);
		}

		// Only a directory is gated by version.json, and equal remote and local markers skip the
		// listing entirely. A missing remote marker leaves version null, so nothing is saved
		// later.
		if ("directory".equals(this.fileType)) {
			String remoteVersion = null;
			String localVersion = null;

			try {
				remoteVersion = getRemoteVersion();

				if (remoteVersion != null) {
					localVersion = getLocalVersion();
					if (remoteVersion.equals(localVersion)) {
						return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, "the same version");
					}

					this.version = remoteVersion;
				}
			} catch (Exception e) {
				String message = e.getMessage();
				logger.error(message, e);
				return new UpdateStatus(UpdateStatus.UPDATE_FAIL, message);
			}
		}

		String fileList[] = null;
		try {
			fileList = HttpRequester.listRemoteFile(this.address, FILE_SERVICE, this.realRequestPath, "relative", this.timeout);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return new UpdateStatus(UpdateStatus.UPDATE_FAIL, e.getMessage());
		}
		// An empty listing still saves the marker, so the same remote version is not listed again.
		if (fileList == null || fileList.length == 0) {
			StringBuilder builder = new StringBuilder();

			logger.warn("服务器没有APK");

			/*
			 * 保存版本
			 */
			saveVersion();

			return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, builder.toString());
		}

		// 文件去重，保留最高版本
		List<ApkInfo> apkList = new ArrayList<ApkInfo>();
		// Each listing line is tab-separated. Only lines whose first field is "-" are used, and
		// the last field is the remote path. A malformed entry throws, is logged and skipped, so
		// one bad name does not stop the rest.
		for (int i = 0; i < fileList.length; i++) {
			try {
				String line = fileList[i];
				String[] words = StringUtil.split(fileList[i], "\t");
				if (words.length == 0) {
					continue;
				}
				if (!"-".equals(words[0])) {
					continue;
				}

				ApkInfo apkFile = new ApkInfo();

				// [类型] ... 路径
				apkFile.remotePath = words[words.length - 1];

				String fileName = apkFile.remotePath;
				if (!fileName.endsWith(".apk")) {
					throw new Exception("apk文件名格式错误 fileName:" + fileName);
				}

				String str = null;
				int beginIndex = -1;
				int endIndex = -1;

				beginIndex = fileName.lastIndexOf("/");
				if (beginIndex == -1) {
					throw new Exception("apk文件名格式错误 fileName:" + fileName);
				}

				fileName = fileName.substring(beginIndex + 1);
				apkFile.fileName = fileName;

				endIndex = fileName.indexOf("-");
				if (endIndex == -1) {
					throw new Exception("apk文件名格式错误 fileName:" + fileName);
				}
				// Example: ".../app-v1.2.0-35.apk" gives fileName "app-v1.2.0-35.apk" and
				// packageName "app" up to the first dash. str is "1.2.0-35", taken between the
				// last "v" and the last dot, which yields versionName "1.2.0" and versionCode 35.
				String packageName = fileName.substring(0, endIndex);

				// v1-v0.0.7-124.apk
				endIndex = fileName.lastIndexOf(".");
				str = fileName.substring(fileName.lastIndexOf("v") + 1, endIndex);

				// 0.0.7-124
				endIndex = str.indexOf("-");
				String versionName = str.substring(0, endIndex);
				int versionCode = Integer.parseInt(str.substring(endIndex + 1));

				// packageName
				apkFile.packageName = packageName;
				// versionCode
				apkFile.versionCode = versionCode;
				// versionName
				apkFile.versionName = versionName;

				// indexOf relies on ApkInfo.equals, which matches by package name, so only one
				// entry per package survives. A higher versionCode replaces the kept entry, and on
				// equal codes a versionName later in String order replaces it. A replacement moves
				// that package to the end of the list.
				int index = apkList.indexOf(apkFile);
				if (index != -1) {
					ApkInfo oldApk = apkList.get(index);

					if (oldApk.versionCode < apkFile.versionCode) {
						apkList.remove(index);
						apkList.add(apkFile);
					} else if (oldApk.versionCode == apkFile.versionCode) {
						if (oldApk.versionName.compareTo(apkFile.versionName) < 0) {
							apkList.remove(index);
							apkList.add(apkFile);
						}
					}
				} else {
					apkList.add(apkFile);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		// An APK is skipped when the installed copy has a higher versionCode, or the same code and
		// a versionName not earlier in String order; a package that is not installed is always
		// queued.
		for (int i = 0, size = apkList.size(); i < size; i++) {
			ApkInfo apkInfo = apkList.get(i);
			String packageName = apkInfo.packageName;
			boolean uptodate = true;

			Activity activity = FXPlatform.getInstance().getMainActivity();
			ApkInfo installedApk = getApkInfo(activity, packageName);
			if (installedApk != null) {
				if (installedApk.versionCode > apkInfo.versionCode) {
					uptodate = true;
				} else if (installedApk.versionCode == apkInfo.versionCode) {
					if (installedApk.versionName.compareTo(apkInfo.versionName) >= 0) {
						uptodate = true;
					} else {
						uptodate = false;
					}
				} else {
					uptodate = false;
				}
			} else {
				uptodate = false;
			}
			if (uptodate) {
				logger.info("APK[" + packageName + "],已经是最新版本，不需要更新");
				continue;
			}

			downloadApkInfoList.add(apkInfo);
		}

		// Nothing to download counts as up to date, so the marker is saved here as well.
		if (downloadApkInfoList.size() > 0) {
			return new UpdateStatus(UpdateStatus.NEED_UPDATE, "");
		}

		/*
		 * 保存版本
		 */
		saveVersion();

		return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, "");
	}

	@Override
	public UpdateStatus update(IProcess process) {
		// 下载APK
		process.work("下载APK", 0);

		FXPlatform platform = FXPlatform.getInstance();
		Activity activity = platform.getMainActivity();

		ConfigPreference preference = ConfigPreference.getInstance();
		// The policy comes from the "version" section of ConfigPreference and defaults to force.
		// "quiet" updates without asking, "options" offers update, ignore and exit, and any other
		// value offers update and exit.
		String policy = preference.getString("version", "apkUpdatePolicy", "force");
		String packageName = activity.getPackageName();
		for (int i = 0, size = downloadApkInfoList.size(); i < size; i++) {
			ApkInfo apkInfo = downloadApkInfoList.get(i);

			int action = ACTION_UPDATE;

			// The main APK is the one whose package matches the running activity. Its failure
			// always aborts the run, and its success ends it.
			boolean mainApk = (packageName.equals(apkInfo.packageName));

			if (!policy.equals("quiet")) {
				String[] buttons;
				int[] buttonActionList;

				if (policy.equals("options")) {
					buttons = new String[] { "更新", "忽略", "退出" };
					buttonActionList = new int[] { ACTION_UPDATE, ACTION_IGNORE,
							ACTION_EXIT
					};
				} else {
					buttons = new String[] { "更新", "退出" };
					buttonActionList = new int[] { ACTION_UPDATE, ACTION_EXIT
					};
				}

				String msg = "检测到新版本，是否进行更新？";
				if (!mainApk) {
					msg = "检测到新版本，是否进行更新？(" + apkInfo.packageName + ")";
				}

				action = AlertDialog.show(activity, "提示", msg, buttons, buttonActionList);
			}

			// Each APK reports an equal share of 100, so with four queued APKs each step adds 25.
			process.work(String.format("APK更新(%s/%s)", i + 1, size), (100D / size));

			if (action == ACTION_UPDATE) {
				String msg = String.format("下载APK[%s]", apkInfo.packageName);
				logger.debug(msg);

				UpdateStatus updateStatus = downloadAndInstall(activity, apkInfo);
				int status = updateStatus.getCode();
				// A version mismatch is shown in a dialog first; for a secondary APK the run
				// continues only when the task is not marked necessary.
				if (status == UpdateStatus.UPDATE_FAIL_AND_TIP) {
					process.work("APK更新失败", 0);

					AlertDialog.show(activity, "提示", updateStatus.getMessage(), new String[] { "确定" }, new int[] { 0 });

					if (mainApk) {
						return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "");
					}
					if (this.getNecessary()) {
						return updateStatus;
					}
				} else if (status != UpdateStatus.SUCCESS) {
					if (this.getNecessary() || mainApk) {
						return updateStatus;
					}
				} else {
					// Once the main APK's installer is launched, the marker is saved and
					// SUCCESS_AND_EXIT returned, so APKs later in the list are not handled in this
					// run.
					if (mainApk) {
						process.work("APK更新完成", 0);

						/*
						 * 保存版本
						 */
						saveVersion();

						return new UpdateStatus(UpdateStatus.SUCCESS_AND_EXIT, "");
					}
				}
			} else if (action == ACTION_IGNORE) {
				String msg = String.format("APK[%s]忽略更新", apkInfo.packageName);
				logger.info(msg);
			} else if (action == ACTION_EXIT) {
				process.work("APK更新失败", 0);
				return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "");
			}
		}

		/*
		 * 保存版本
		 */
		saveVersion();

		// The loop also reaches its end when APKs were ignored or failed while not necessary, and
		// the marker is saved in those cases too.
		return new UpdateStatus(UpdateStatus.SUCCESS, "");
	}

	@Override
	public int getNeedDownloadCount() {
		return downloadApkInfoList.size();
	}

	/**
	 * Each pending APK counts as one unit whatever its file size, so three queued APKs report 3.
	 */
	@Override
	public long getNeedDownloadSize() {
		// 忽略apk的大小
		return 1 * downloadApkInfoList.size();
	}

	@Override
	public String getAddress() {
		return this.address;
	}

	@Override
	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String getRequestPath() {
		return this.requestPath;
	}

	@Override
	public void setRequestPath(String path) {
		this.requestPath = path;
	}

	@Override
	public File getSaveFile() {
		return this.saveFile;
	}

	@Override
	public void setSaveFile(File file) {
		this.saveFile = file;
	}

	@Override
	public int getTimeout() {
		return this.timeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public boolean isUpdatedRestart() {
		return updatedRestart;
	}

	@Override
	public void setUpdatedRestart(boolean updatedRestart) {
		this.updatedRestart = updatedRestart;
	}

	/**
	 * When true, a failed secondary APK ends update with its failure status instead of moving on
	 * to the next APK.
	 */
	@Override
	public boolean getNecessary() {
		return necessary;
	}

	@Override
	public void setNecessary(boolean necessary) {
		this.necessary = necessary;
	}

	@Override
	public void setDownloadUnitSize(long size) {
		this.downloadUnitSize = size;
	}

	@Override
	public long getDownloadUnitSize() {
		return this.downloadUnitSize;
	}

	@Override
	public void setDownloadUnitCount(int count) {
		this.downloadUnitCount = count;
	}

	@Override
	public int getDownloadUnitCount() {
		return this.downloadUnitCount;
	}

	@Override
	public void setLargeFileSize(long size) {
		this.largeFileSize = size;
	}

	@Override
	public long getLargeFileSize() {
		return this.largeFileSize;
	}

	/**
	 * One APK, as parsed from a remote file name or as read from an installed package.
	 */
	private class ApkInfo {

		public String packageName;

		public String versionName;

		public int versionCode;

		public String fileName;

		public String remotePath;

		/**
		 * Equality uses packageName alone, which is what lets the listing in check keep one entry
		 * per package.
		 */
		@Override
		public boolean equals(Object obj) {
			ApkInfo target = (ApkInfo) obj;
			if (packageName.equals(target.packageName)) {
				return true;
			} else {
				return false;
			}
		}
	}
}
