/*
 * Runs the app's update step at boot. It first releases the bundled version when VersionRelease
 * reports it modified. Then, unless "version"/"updateEnabled" is false, it loads the server list
 * and takes an address that answers. APK tasks from the "apkUpdateTasks" config run first, and
 * resource tasks from "updateTasks" run only if that pass returns SUCCESS or NOT_NEED_UPDATE. The
 * final status becomes exit, continue or restart, asking the user after a network or update
 * failure, and each path ends with one processContext.done call.
 */
package fox.core.version;

import android.app.Activity;
import android.content.res.Resources;

import fox.core.IProcess;
import fox.core.R;
import fox.core.SubProcess;
import fox.core.preference.ConfigPreference;
import fox.core.util.AlertDialog;
import fox.ninetales.FXBoot;
import fox.ninetales.FXInterface;
import fox.ninetales.FXProgressContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
  版本更新启动流程：先进行APK更新，再进行资源更新
 */
public class VersionReady extends FXBoot {

    private static Logger logger = LoggerFactory.getLogger(VersionReady.class);

    //检查并更新版本 若失败则结束，不会继续执行后续任务
    private UpdateStatus checkAndUpdate(String address, List<IUpdateTask> taskList, IProcess process){

        // Each task gets an equal share of this process, so with four tasks taskPercent is 25.
        // That share goes to work when no update is needed, or becomes the SubProcess budget when
        // one is. An empty list skips the loop and returns SUCCESS.
        int size = taskList.size();
        double taskPercent = (double)100 / size;

        UpdateStatus status;

        IUpdateTask iUpdateTask;
        if(taskPercent == 0){
            taskPercent  =1 ;
        }
        for(int i=0; i<size; i++){
            iUpdateTask = taskList.get(i);
            iUpdateTask.setAddress(address);

            // The whole run stops as soon as a task's resolve is not SUCCESS, before any progress
            // is reported for that task.
            status = iUpdateTask.resolve();
            if(status.getCode() != UpdateStatus.SUCCESS){
                return status;
            }

            status = iUpdateTask.check();

            if(status.getCode() == UpdateStatus.NOT_NEED_UPDATE){

                //版本已经是最新了，更新百分比
                process.work(null, taskPercent);

            }else if(status.getCode() == UpdateStatus.NEED_UPDATE){

                SubProcess subProcess = new SubProcess(process, taskPercent);

                status = iUpdateTask.update(subProcess);
                int code = status.getCode();
                // SUCCESS and IGNORE go on to the next task, while the restart and exit codes end
                // the loop so start can act on them. Any other update result ends the loop only
                // for a necessary task that returns NOT_CONNECT, UPDATE_FAIL or DELETE_FAIL;
                // otherwise the loop goes on to the next task.
                if(code == UpdateStatus.SUCCESS
                        || code == UpdateStatus.IGNORE){
                    //success
                }else if(code == UpdateStatus.SUCCESS_AND_RESTART
                        || code == UpdateStatus.SUCCESS_AND_EXIT){
                    return status;
                }else if(iUpdateTask.getNecessary()){
                    if(code == UpdateStatus.NOT_CONNECT
                            || code == UpdateStatus.UPDATE_FAIL
                            || code == UpdateStatus.DELETE_FAIL){
                        return status;
                    }
                }
            }else{
                //检查版本失败
                process.work(null, taskPercent);
                // A check result other than NEED_UPDATE or NOT_NEED_UPDATE still counts its share,
                // then ends the run with that status.
                return status;
            }
        }

        return new UpdateStatus(UpdateStatus.SUCCESS, "任务更新成功");
    }

    @Override
    public void start(FXInterface fX, FXProgressContext processContext) {

        processContext.setName("初始化");
        Activity activity = fX.getActivity();
        VersionRelease versionRelease = VersionRelease.getInstance();

        // This runs before the updateEnabled check, so the bundled version is released even when
        // updates are switched off.
        if(versionRelease.isVersionModified(activity)) {
            versionRelease.release(activity);
        }
        processContext.work(10.0);
        processContext.setName("初始化完成");

        logger.debug("初始化完成");

        ConfigPreference config = ConfigPreference.getInstance();
        if(!config.getBoolean("version", "updateEnabled", true)){
            logger.warn("自动更新功能已经关闭");
            // With updates off, the 10 already reported plus this 90 finish the bar, and the step
            // succeeds without using the network.
            processContext.work(90);
            processContext.done(FXProgressContext.Status.SUCCESS);
            return;
        }

        processContext.setName("检查网络状态");
        logger.debug("检查网络状态");
        VersionAddress versionAddress = VersionAddress.getInstance();
        versionAddress.init();
        String address = versionAddress.checkAndGet();
        UpdateStatus updateStatus;
        IProcess innerProcess;
        double innerPercent;

        if(address == null){
            logger.warn("无法连接版本服务器");
            processContext.setName("无法连接版本服务器");
            processContext.work(90);
            updateStatus = new UpdateStatus(UpdateStatus.NOT_CONNECT, "无法连接版本服务器");
        }else{

            processContext.work(10.0);
            processContext.setName("检查网络状态完成");
            logger.debug("检查网络状态完成");

            //每个步骤的百分比
            innerPercent = 20;
            processContext.setName("APK更新");
            // On this path the progress amounts add up to 100: 10 for setup, 10 for the address,
            // 20 for the APK tasks and 60 for the resource tasks. When no address answers, the
            // single 90 above takes the place of the last three.
            innerProcess = new fox.core.Process(processContext, innerPercent);

            Resources resources = activity.getResources();
            String fromStr = resources.getString(R.string.fox_core_version_apk_updateTasks);
            List<IUpdateTask> releaseTasks = UpdateTaskParser.parseUpdateTask(config.getString("version", "apkUpdateTasks",fromStr), ApkUpdateTask.class);
            updateStatus = checkAndUpdate(address, releaseTasks, innerProcess);

            processContext.setName("APK更新完成");
            logger.debug("检查网络状态完成");

            int code = updateStatus.getCode();
            if(code == UpdateStatus.NOT_NEED_UPDATE || code == UpdateStatus.SUCCESS){
                //每个步骤的百分比
                innerPercent = 60;
                innerProcess = new fox.core.Process(processContext, innerPercent);
                processContext.setName("资源更新");
                logger.debug("资源更新");

                fromStr = resources.getString(R.string.fox_core_version_updateTasks);
                releaseTasks = UpdateTaskParser.parseUpdateTask(config.getString("version", "updateTasks",fromStr), UpdateTask.class);

                updateStatus = checkAndUpdate(address, releaseTasks, innerProcess);

                processContext.setName("资源更新完成");
                logger.debug("资源更新完成");

            }else{
                processContext.setName("APK更新失败");
                logger.debug("APK更新失败");
            }
        }

        int choice;
        final String policy = config.getString("version", "updatePolicy","options");

        // With updatePolicy "options" (the default), the failure dialog offers exit, ignore and
        // retry, mapped to 0, 1 and 2; any other policy leaves out ignore. Retry maps to 2, which
        // ends the step as SUCCESS_RESTART. The exit codes map to 0, SUCCESS_AND_RESTART maps to
        // 2, and every other status maps to 1.
        final int code = updateStatus.getCode();
        if(code == UpdateStatus.NOT_CONNECT){
            choice = AlertDialog.show(activity, "提示", "更新失败,网络错误", policy.equals("options") ? new String[]{"退出", "忽略", "重试"} : new String[]{"退出", "重试"}, policy.equals("options") ? new int[]{0, 1, 2} : new int[]{0, 2});
        }else if(code == UpdateStatus.UPDATE_FAIL){
            choice = AlertDialog.show(activity, "提示", "更新失败," + updateStatus.getMessage(), policy.equals("options") ? new String[]{"退出", "忽略", "重试"} : new String[]{"退出", "重试"}, policy.equals("options") ? new int[]{0, 1, 2} : new int[]{0, 2});
        }else if(code == UpdateStatus.UPDATE_FAIL_AND_EXIT
                || code == UpdateStatus.SUCCESS_AND_EXIT){
            choice = 0;
        }else if(code == UpdateStatus.SUCCESS_AND_RESTART){
            choice = 2;
        }else{
            choice = 1;
        }

        if(choice == 0){
            // 退出
            logger.debug("更新结果:退出");
            processContext.done(FXProgressContext.Status.FAIL);
        }else if(choice == 1){
            // 忽略，更新成功，不需要更新
            logger.debug("更新结果:忽略更新、更新成功、不需要更新");
            processContext.done(FXProgressContext.Status.SUCCESS);
        }else if(choice == 2){
            // 重新启动
            logger.debug("更新结果:重新启动");
            processContext.done(FXProgressContext.Status.SUCCESS_RESTART);
        }else{
            logger.debug("更新结果:其它");
            processContext.done(FXProgressContext.Status.SUCCESS);
        }
    }

    @Override
    public void stop(FXInterface iFX) {
    }

}
