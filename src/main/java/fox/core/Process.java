/*
 * Moves the main progress context forward by each step scaled to this process's share, reporting
 * the last name given.
 */
package fox.core;

import fox.ninetales.FXProgressContext;

/**
 * 总进度
 * <p>
 */
public class Process implements IProcess {
    private String name;
    private double scale; // 进度占总进度的百分比
    private FXProgressContext mainProcessContext; // 主进度的上下文

    /**
     * 构造函数
     */
    public Process(FXProgressContext mainProcessContext, double percent) {
        this.scale = percent / 100D;
        this.mainProcessContext = mainProcessContext;
    }

    /**
     * 前移相应的进度
     *
     * @param name     当前的name
     * @param progress 相对总进度的百分比
     */
    public void work(String name, double progress) {
        if (name != null) {
            this.name = name;
        }

        // A percent of 40 gives scale 0.4, so a step of 50 advances the whole by 20.
        progress *= scale;
        mainProcessContext.setName(this.name);
        mainProcessContext.work(progress);
    }

}
