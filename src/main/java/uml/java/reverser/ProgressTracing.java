/*
 * Callback interface through which a reversal reports its progress steps and messages.
 */
package uml.java.reverser;

public interface ProgressTracing {
  public void begin(String title, int totalWork);

  public void step(int worked);
  
  public void outMessage(String message);
  
  public void done();
}
