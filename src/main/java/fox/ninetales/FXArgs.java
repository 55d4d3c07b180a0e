package fox.ninetales;

import org.json.JSONArray;

/**
 * The arguments of one bridge call, as the page passed them.
 */
public class FXArgs {

    private JSONArray args;

    public FXArgs(JSONArray args) {
        this.args = args;
    }

    public int length() {
        return args.length();
    }

    public Object opt(int index) {
        return args.opt(index);
    }

    public String optString(int index) {
        return args.optString(index);
    }
}
