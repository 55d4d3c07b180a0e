/*
 * Runs one version check, and if asked the update too, for a single named app, using a task built
 * by UpdateTaskParser.parseTaskForName. Both methods first take an address from
 * VersionAddress.checkAndGet. That gives NOT_CONNECT unless the address list was initialised and
 * one server answers. They then set the address on the task, resolve it and check it, reporting
 * progress to the IProcess at 0, 20 and 80.
 */
package fox.core.version;

import fox.core.IProcess;
import fox.core.SubProcess;
import fox.ninetales.engine.FXAppType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionLoader {

    private static VersionLoader instance = new VersionLoader();
    private static Logger logger = LoggerFactory.getLogger(VersionLoader.class);

    public static VersionLoader getInstance() {
        return instance;
    }

    //只检查版本，不更新
    public UpdateStatus checkOnly(String appName, FXAppType appType, IProcess process){

        String versionTag = "获取版本服务地址";
        process.work(versionTag, 0);

        VersionAddress versionAddress = VersionAddress.getInstance();
        String address = versionAddress.checkAndGet();
        if(address == null){
            process.work("无有效版本服务地址", 100);
            return new UpdateStatus(UpdateStatus.NOT_CONNECT, "无有效版本服务地址");
        }

        versionTag = "检查版本";
        process.work(versionTag, 20);

        IUpdateTask releaseTask;

        // The task's request path and save path come from the app name only when appType is
        // H5_APP.
        releaseTask = UpdateTaskParser.parseTaskForName(appName, appType);

        releaseTask.setAddress(address);
        releaseTask.resolve();

        UpdateStatus updateStatus = releaseTask.check();
        // On NEED_UPDATE it returns a new status that carries only the file count and total size,
        // under the keys needDownloadCount and needDownloadSize. Any other check result is
        // returned unchanged.
        if(updateStatus.getCode() == UpdateStatus.NEED_UPDATE){

            versionTag = "检查版本完成";
            process.work(versionTag, 80);

            //有新版本
            int needDownloadCount = releaseTask.getNeedDownloadCount();
            long needDownloadSize = releaseTask.getNeedDownloadSize();

            UpdateStatus status = new UpdateStatus(UpdateStatus.NEED_UPDATE, "");
            status.setData("needDownloadCount", needDownloadCount);
            status.setData("needDownloadSize", needDownloadSize);
            return status;
        }else{
            versionTag = "检查版本完成";
            process.work(versionTag, 80);
            return updateStatus;
        }
    }

    //检查版本更新，并自动更新
    public UpdateStatus update(String appName, FXAppType appType, IProcess process){

        String versionTag = "获取版本服务地址";
        process.work(versionTag, 0);
        VersionAddress versionAddress = VersionAddress.getInstance();
        String address = versionAddress.checkAndGet();
        if(address == null){
            process.work("无有效版本服务地址", 100);
            return new UpdateStatus(UpdateStatus.NOT_CONNECT, "无有效版本服务地址");
        }

        versionTag = "检查版本";
        process.work(versionTag, 20);

        IUpdateTask releaseTask;

        releaseTask = UpdateTaskParser.parseTaskForName(appName, appType);

        releaseTask.setAddress(address);
        releaseTask.resolve();

        UpdateStatus updateStatus = releaseTask.check();

        // The download reports its progress through a SubProcess built over process with 80, and
        // its status is returned as it is.
        if(updateStatus.getCode() == UpdateStatus.NEED_UPDATE){
            SubProcess subProcess = new SubProcess(process, 80);
            updateStatus = releaseTask.update(subProcess);
            return updateStatus;
        }else{
            process.work("更新完成", 80);
            return updateStatus;
        }
    }
}
