package fox.app.zyjkly;

import fox.ninetales.FXBoot;
import fox.ninetales.FXInterface;
import fox.ninetales.FXProgressContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A boot the tests register: it reports the status they set and logs its start and stop.
 */
public class ProbeBoot extends FXBoot {

    public static final List<String> log = new ArrayList<String>();

    public static FXProgressContext.Status status = FXProgressContext.Status.SUCCESS;

    @Override
    public void start(FXInterface fxi, FXProgressContext context) {
        log.add("start " + getClass().getSimpleName());
        context.done(status);
    }

    @Override
    public void stop(FXInterface fxi) {
        log.add("stop " + getClass().getSimpleName());
    }

    public static class Second extends ProbeBoot {
    }
}
