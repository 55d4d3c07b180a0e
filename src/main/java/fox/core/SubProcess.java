package fox.core;

/**
 * 一个功能点的进度
 * <p>
 */
public class SubProcess implements IProcess {
    private IProcess mainProcess; // 总进度
    private double scale; // 进度占总进度的百分比

    /**
     * 构造函数
     */
    public SubProcess(IProcess mainProcess, double percent) {
        this.mainProcess = mainProcess;
        this.scale = percent / 100D;
    }

    /**
     * 前移相应的进度
     *
     * @param name     当前的name
     * @param progress 相对总进度的百分比
     */
    public void work(String name, double progress) {
        // Scaling happens again here. At 50 percent inside a 40 percent Process, progress 10
        // becomes 2.
        progress *= scale;
        mainProcess.work(name, progress);
    }

}
