/*
 * Boot hook: start reports SUCCESS at once; stop does nothing.
 */
package fox.ninetales;

public class FXBoot {
  public void start(FXInterface fxi, FXProgressContext context) {
    context.done(FXProgressContext.Status.SUCCESS);
  }

  public void stop(FXInterface fxi) {

  }
}
