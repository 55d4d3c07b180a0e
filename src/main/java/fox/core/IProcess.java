package fox.core;

/**
 * Moves a progress on by a share of its own range, naming the step at work.
 */
public interface IProcess {

    void work(String name, double progress);
}
