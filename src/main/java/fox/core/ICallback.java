package fox.core;

/**
 * Answers an asynchronous call: SUCCESS, CANCEL or ERROR with a value.
 */
public interface ICallback {

    int SUCCESS = 0;

    int CANCEL = 1;

    int ERROR = 2;

    void callback(int errCode, Object retValue);
}
