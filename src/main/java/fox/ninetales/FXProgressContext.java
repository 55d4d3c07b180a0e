package fox.ninetales;

/**
 * Progress of a boot: a name for the step at work, progress in the range 0 to 100 and its end.
 */
public interface FXProgressContext {

    enum Status {
        SUCCESS,
        FAIL,
        SUCCESS_RESTART,
        FAIL_RESTART
    }

    void setName(String name);

    void work(double rate);

    void done(Status status);

    void success();

    void cancel();
}
