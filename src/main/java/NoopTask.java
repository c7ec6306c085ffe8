/**
 * Runnable whose run does nothing; isDisabled always returns false.
 */
public final class NoopTask implements Runnable {
 
  public final void run() {
  }
  
  public static boolean isDisabled() {
    return false;
  }
}
